/*
 * Bridges block entity persistence, item-carried data and client sync to the BlockEntityHooks
 * methods. Loading runs loadData on every tag, and runs loadCarried only when carries() is true
 * and the tag holds the CARRIED marker. Saving runs saveData. m_187476_ builds a tag from
 * saveCarried plus the marker and hands it to BlockItem.m_186338_. The sync tag and packet depend
 * on syncsToClient().
 */
package telretra.compat.base;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

import telretra.compat.data.Data;
import telretra.compat.data.DataIn;
import telretra.compat.data.DataOut;

/** Block entity shell. Extend to implement. */
public abstract class TelretraBlockEntity extends BlockEntity implements BlockEntityHooks {

  /**
   * Marker key written beside carried data, so that loading can tell a tag built by m_187476_ from
   * an ordinary save.
   */
  private static final String CARRIED = "telretra_carried";

  /** Creates the shell. */
  protected TelretraBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
    super(type, pos, state);
  }

  /** Loads persistent data. */
  @Override
  public final void m_142466_(CompoundTag tag) {
    super.m_142466_(tag);
    DataIn data = Data.in(tag);
    loadData(data);
    // loadData and loadCarried receive the same wrapped tag, so when the marker is present both
    // run and their keys share one namespace.
    if (carries() && data.has(CARRIED)) {
      loadCarried(data);
    }
  }

  /** Saves persistent data. */
  @Override
  protected final void m_183515_(CompoundTag tag) {
    super.m_183515_(tag);
    saveData(Data.out(tag));
  }

  /** Carries data to drops. */
  @Override
  public final void m_187476_(ItemStack stack) {
    if (carries()) {
      CompoundTag tag =
          Data.toTag(
              data -> {
                saveCarried(data);
                // The marker is written after saveCarried, so a subclass key with the same name
                // would be overwritten.
                data.putByte(CARRIED, (byte) 1);
              });
      BlockItem.m_186338_(stack, m_58903_(), tag);
    } else {
      super.m_187476_(stack);
    }
  }

  /** Syncs when requested. */
  @Override
  public final CompoundTag m_5995_() {
    return syncsToClient() ? m_187482_() : super.m_5995_();
  }

  /** Syncs when requested. */
  @Override
  public final @Nullable Packet<ClientGamePacketListener> m_58483_() {
    // When not syncing, null is returned instead of a packet.
    return syncsToClient()
        ? ClientboundBlockEntityDataPacket.m_195640_(this)
        : null;
  }
}
