/*
 * Presents one arena as its own small world in arena-local coordinates, on top of a level-wide
 * world, entity port and inventory port. Positions passed in are shifted by `origin` before they
 * reach the wrapped ports, and positions coming back are shifted back. Anything outside the
 * `local` region is hidden or refused: block reads give AIR, writes and inventory calls give false
 * or empty, and spawning throws. Calls that take an entity id first look the entity up through
 * `entity(id)`, so an entity standing outside the arena is treated as absent.
 */
package telretra.common.arena;

import java.util.List;
import java.util.Optional;

import telretra.common.automaton.LevelWorldAccess;
import telretra.content.ContentId;
import telretra.content.model.Arena;
import telretra.content.world.BlockPos;
import telretra.content.world.BlockState;
import telretra.content.world.Direction;
import telretra.content.world.EntityAccess;
import telretra.content.world.EntityState;
import telretra.content.world.Inventory;
import telretra.content.world.InventoryAccess;
import telretra.content.world.ItemStack;
import telretra.content.world.Region;
import telretra.content.world.WorldAccess;

/**
 * `origin` is in level coordinates, while `local` and every position this view takes or returns
 * are in arena coordinates; the three ports may be one object, as `of` shows.
 */
public record ArenaView(
    WorldAccess world, EntityAccess entityPort, InventoryAccess inventories, BlockPos origin, Region local
) implements WorldAccess, EntityAccess, InventoryAccess {
  public static ArenaView of(
      LevelWorldAccess level,
      net.minecraft.core.BlockPos origin,
      Arena arena) {
    // The level serves as all three ports, and the Minecraft origin is copied component by
    // component into the content `BlockPos`.
    return new ArenaView(
        level,
        level,
        level,
        new BlockPos(origin.m_123341_(), origin.m_123342_(), origin.m_123343_()),
        arena.bounds());
  }

  /**
   * Adds the origin: with origin (256, 64, 0), local (1, 2, 3) maps to level (257, 66, 3).
   */
  public BlockPos toLevel(BlockPos pos) {
    return pos.plus(origin);
  }

  /**
   * Inverse of `toLevel`: it subtracts each origin component, so level (257, 66, 3) with that
   * origin gives back (1, 2, 3).
   */
  public BlockPos toLocal(BlockPos pos) {
    return pos.offset(-origin.x(), -origin.y(), -origin.z());
  }

  private EntityState toLocal(EntityState entity) {
    return entity.at(toLocal(entity.position()));
  }

  /**
   * Takes an entity in level coordinates; `entities` and `entity` filter with it before mapping,
   * because after `toLocal` the test would shift the position twice.
   */
  private boolean inside(EntityState levelEntity) {
    return local.contains(toLocal(levelEntity.position()));
  }

  @Override
  public Region bounds() {
    return local;
  }

  @Override
  public BlockState blockAt(BlockPos pos) {
    // A position outside the region reads as AIR without touching the wrapped world.
    return local.contains(pos) ? world.blockAt(toLevel(pos)) : BlockState.AIR;
  }

  @Override
  public boolean setBlock(BlockPos pos, BlockState state) {
    // The `&&` short-circuits, so an out-of-region write never reaches the world and returns
    // false.
    return local.contains(pos) && world.setBlock(toLevel(pos), state);
  }

  @Override
  public boolean setBlock(long actor, BlockPos pos, BlockState state) {
    return local.contains(pos) && world.setBlock(actor, toLevel(pos), state);
  }

  @Override
  public List<EntityState> entities() {
    return entityPort.entities().stream().filter(this::inside).map(this::toLocal).toList();
  }

  @Override
  public Optional<EntityState> entity(long id) {
    return entityPort.entity(id).filter(this::inside).map(this::toLocal);
  }

  @Override
  public EntityState spawn(ContentId type, BlockPos position, Direction facing) {
    // Unlike the other calls, spawn must return an entity, so an out-of-region position throws
    // instead of returning false.
    if (!local.contains(position)) {
      throw new IllegalArgumentException(position + " is outside the arena " + local);
    }
    return toLocal(entityPort.spawn(type, toLevel(position), facing));
  }

  @Override
  public boolean remove(long id) {
    // The id must name an entity that is currently inside the arena before the wrapped port sees
    // the call.
    return entity(id).isPresent() && entityPort.remove(id);
  }

  @Override
  public boolean moveEntity(long id, BlockPos destination) {
    // Both the destination and the entity's current position must lie in the region.
    return local.contains(destination)
        && entity(id).isPresent()
        && entityPort.moveEntity(id, toLevel(destination));
  }

  @Override
  public boolean turnEntity(long id, Direction facing) {
    // Facing passes through unchanged because the view only translates positions and never rotates
    // them.
    return entity(id).isPresent() && entityPort.turnEntity(id, facing);
  }

  @Override
  public Optional<Inventory> inventoryOf(long entityId) {
    // An entity outside the arena has no visible inventory, even if the wrapped port has one.
    return entity(entityId).isPresent()
        ? inventories.inventoryOf(entityId)
        : Optional.empty();
  }

  @Override
  public Optional<Inventory> containerAt(BlockPos pos) {
    // Position-based container calls here and below are clipped to the region and then translated
    // to level coordinates.
    return local.contains(pos) ? inventories.containerAt(toLevel(pos)) : Optional.empty();
  }

  @Override
  public boolean give(long entityId, ItemStack stack) {
    return entity(entityId).isPresent() && inventories.give(entityId, stack);
  }

  @Override
  public boolean take(long entityId, ItemStack stack) {
    return entity(entityId).isPresent() && inventories.take(entityId, stack);
  }

  @Override
  public boolean store(BlockPos pos, ItemStack stack) {
    return local.contains(pos) && inventories.store(toLevel(pos), stack);
  }

  @Override
  public boolean withdraw(BlockPos pos, ItemStack stack) {
    return local.contains(pos) && inventories.withdraw(toLevel(pos), stack);
  }

  @Override
  public boolean store(long actor, BlockPos pos, ItemStack stack) {
    return local.contains(pos) && inventories.store(actor, toLevel(pos), stack);
  }

  @Override
  public boolean withdraw(long actor, BlockPos pos, ItemStack stack) {
    return local.contains(pos) && inventories.withdraw(actor, toLevel(pos), stack);
  }
}
