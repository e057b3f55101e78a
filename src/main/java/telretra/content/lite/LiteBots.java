/*
 * Tracks the bots a lite world spawned, and the inventories they carry, in sorted maps keyed by
 * bot id. Spawning, moving and turning each store the bot's new state first and then report it to
 * the listener. Spawning and moving are limited to the region, and a move also needs an air block
 * in the wrapped world. Inventory edits go through one helper that stores the result only when the
 * edit returns an inventory, and block containers are absent.
 */
package telretra.content.lite;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Function;

import telretra.content.ContentId;
import telretra.content.world.BlockPos;
import telretra.content.world.Direction;
import telretra.content.world.EntityAccess;
import telretra.content.world.EntityState;
import telretra.content.world.Inventory;
import telretra.content.world.InventoryAccess;
import telretra.content.world.ItemStack;
import telretra.content.world.Region;
import telretra.content.world.WorldAccess;

/**
 * The bots a {@link LiteWorld} spawned and the inventories they carry: the part of a world that
 * has identities of its own to give.
 */
final class LiteBots implements EntityAccess, InventoryAccess {

  private final WorldAccess blocks;
  private final LiteWorld.BotListener listener;
  private final Region area;
  /**
   * TreeMap keeps entities() in ascending id order.
   */
  private final Map<Long, EntityState> entities = new TreeMap<>();
  /**
   * Only bots spawned with a carried inventory have an entry here, so give and take return false
   * for any other bot.
   */
  private final Map<Long, Inventory> inventories = new TreeMap<>();
  /**
   * Ids start at 1 and rise by one per spawn, so no id is handed out twice within one instance.
   */
  private long nextId = 1L;

  LiteBots(
      final WorldAccess blocks, final LiteWorld.BotListener listener, final Region area) {
    this.blocks = blocks;
    this.listener = listener;
    this.area = area;
  }

  /** Spawns a bot carrying the given inventory. */
  EntityState spawn(
      final ContentId type, final BlockPos at, final Direction facing, final Inventory carried) {
    // The listener hears about the bot before its inventory is attached, so a lookup made inside
    // spawned finds no inventory.
    EntityState bot = spawn(type, at, facing);
    inventories.put(bot.id(), carried);
    return bot;
  }

  @Override
  public List<EntityState> entities() {
    return new ArrayList<>(entities.values());
  }

  @Override
  public Optional<EntityState> entity(final long id) {
    return Optional.ofNullable(entities.get(id));
  }

  @Override
  public EntityState spawn(final ContentId type, final BlockPos at, final Direction facing) {
    // The check runs before nextId is drawn, so a rejected spawn uses up no id.
    if (!area.contains(at)) {
      throw new IllegalArgumentException("Spawn position " + at + " is outside " + area);
    }
    EntityState bot = new EntityState(nextId++, type, at, facing);
    entities.put(bot.id(), bot);
    listener.spawned(bot);
    return bot;
  }

  @Override
  public boolean remove(final long id) {
    // The inventory is dropped even when no entity exists, but the listener hears only of a real
    // removal.
    inventories.remove(id);
    boolean existed = entities.remove(id) != null;
    if (existed) {
      listener.removed(id);
    }
    return existed;
  }

  @Override
  public boolean moveEntity(final long id, final BlockPos to) {
    EntityState bot = entities.get(id);
    // Unknown ids, targets outside the region and non-air blocks are refused, and nothing checks
    // that the target is next to the bot.
    if (bot == null || !area.contains(to) || !blocks.blockAt(to).isAir()) {
      return false;
    }
    return update(bot.at(to));
  }

  @Override
  public boolean turnEntity(final long id, final Direction facing) {
    EntityState bot = entities.get(id);
    // The short-circuit runs update only for a known bot, and turning to the facing it already has
    // still notifies the listener.
    return bot != null && update(bot.facing(facing));
  }

  /**
   * Always returns true, so moveEntity and turnEntity can return its result directly.
   */
  private boolean update(final EntityState next) {
    entities.put(next.id(), next);
    listener.changed(next);
    return true;
  }

  @Override
  public Optional<Inventory> inventoryOf(final long entityId) {
    return Optional.ofNullable(inventories.get(entityId));
  }

  @Override
  public Optional<Inventory> containerAt(final BlockPos at) {
    // A lite world has no containers.
    return Optional.empty();
  }

  @Override
  public boolean give(final long entityId, final ItemStack items) {
    return change(entityId, inventory -> inventory.insert(items));
  }

  @Override
  public boolean take(final long entityId, final ItemStack items) {
    return change(entityId, inventory -> inventory.remove(items));
  }

  @Override
  public boolean store(final BlockPos at, final ItemStack items) {
    return false;
  }

  @Override
  public boolean withdraw(final BlockPos at, final ItemStack items) {
    return false;
  }

  private boolean change(
      final long entityId, final Function<Inventory, Optional<Inventory>> edit) {
    Inventory inventory = inventories.get(entityId);
    // A missing inventory and an edit returning empty both yield false and leave the map
    // unchanged.
    Optional<Inventory> next = inventory == null ? Optional.empty() : edit.apply(inventory);
    next.ifPresent(value -> inventories.put(entityId, value));
    return next.isPresent();
  }
}
