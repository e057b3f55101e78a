package telretra.compat.base;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import telretra.compat.data.Data;
import telretra.compat.world.Reach;

/** Entity shell. Extend to implement. */
public abstract class TelretraEntity extends Entity implements EntityHooks {

  /**
   * Built in the constructor after super returns, with the length clamped to at least 1.
   */
  private final Glide glide;

  /** Creates the shell with interpolation length. */
  protected TelretraEntity(EntityType<?> type, Level level, int glideTicks) {
    super(type, level);
    this.glide = new Glide(this, glideTicks);
  }

  /** Gets the entity interpolator. */
  protected final Glider glider() {
    return glide;
  }

  /** Tests whether the player can reach this entity. */
  public final boolean reaches(Player player, double range) {
    // Reach.entity is not consulted when m_213877_() is true.
    return !m_213877_() && Reach.entity(player, m_20191_(), range);
  }

  /** Snaps to a position and rotation. */
  public final void snapTo(double x, double y, double z, float yaw, float pitch) {
    m_7678_(x, y, z, yaw, pitch);
  }

  /** Defines synced data. */
  @Override
  protected final void m_8097_() {
    defineData(
        new SyncedData() {
          @Override
          public <T> void define(EntityDataAccessor<T> accessor, T initial) {
            // Each define goes straight to f_19804_ with nothing buffered, so every accessor must
            // be defined inside defineData.
            TelretraEntity.this.f_19804_.m_135372_(accessor, initial);
          }
        });
  }

  /** Loads persistent data. */
  @Override
  protected final void m_7378_(CompoundTag tag) {
    loadData(Data.in(tag));
  }

  /** Saves persistent data. */
  @Override
  protected final void m_7380_(CompoundTag tag) {
    saveData(Data.out(tag));
  }

  /** Delegates damage handling to damaged. */
  @Override
  public final boolean m_6469_(DamageSource source, float amount) {
    // No superclass call: the hook's result is the whole damage handling.
    return damaged(source, amount);
  }

  /** Handles interaction. Non-PASS results prevent default behavior. */
  @Override
  public final InteractionResult m_6096_(Player player, InteractionHand hand) {
    InteractionResult result = interacted(player, hand);
    // Only PASS reaches the superclass handler.
    return result.equals(InteractionResult.PASS) ? super.m_6096_(player, hand) : result;
  }

  /** Marks the target position for interpolation. */
  @Override
  public final void m_6453_(
      double x, double y, double z, float yaw, float pitch, int steps, boolean teleport) {
    // steps and teleport are ignored; the glide length from the constructor or glider().setLength
    // decides the run.
    glide.moveTo(x, y, z, yaw, pitch);
  }

  /** Builds the spawn packet. */
  public final ClientboundAddEntityPacket getAddEntityPacket() {
    return new ClientboundAddEntityPacket(this);
  }

  /** Gets the entity UUID. */
  public final UUID uuid() {
    return m_20148_();
  }

  /** Gets the entity ID. */
  public final int entityId() {
    return m_19879_();
  }

  /** Gets the block position. */
  public final BlockPos blockPos() {
    return m_20183_();
  }

  /** Builds the spawn packet required by game. */
  @Override
  public Packet m_5654_() {
    // Delegates so that both methods build the same packet.
    return getAddEntityPacket();
  }
}
