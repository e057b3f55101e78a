/*
 * Adapts a ServerLevel to the content module's world, entity and inventory interfaces, converting
 * positions, ids, blockstates and item stacks between the two type systems at this boundary. Block
 * reads pass through an identity cache of canonical states. Block writes go through the plain
 * setBlock, which the actor-taking overloads wrap with area and construction-zone checks, then
 * effects and block events. Automatons are resolved from their entity id on each call rather than
 * held. Inventory transfers are all-or-nothing: a first pass totals room or stock, and items move
 * only if the whole amount fits.
 */
package telretra.common.automaton;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import org.jspecify.annotations.Nullable;

import telretra.common.TelretraContent;
import telretra.common.TelretraMod;
import telretra.compat.stack.StackData;
import telretra.compat.world.BlockEvent;
import telretra.compat.world.Compat;
import telretra.content.ContentId;
import telretra.content.world.Direction;
import telretra.content.world.EntityAccess;
import telretra.content.world.EntityState;
import telretra.content.world.Inventory;
import telretra.content.world.InventoryAccess;
import telretra.content.world.ItemStack;
import telretra.content.world.Region;
import telretra.content.world.WorldAccess;

/**
 * {@link WorldAccess}, {@link EntityAccess} and {@link InventoryAccess} over a
 * {@link ServerLevel}. Positions, blockstates and items are exchanged as the
 * content module's own values, and conversion happens here.
 */
public final class LevelWorldAccess implements WorldAccess, EntityAccess, InventoryAccess {

  /** Minecraft's horizontal coordinate limit; vertical bounds come from the dimension. */
  private static final int HORIZONTAL_LIMIT = 30_000_000;

  /**
   * Every lookup and mutation goes to this level, and each automaton id is resolved against it
   * afresh on every call.
   */
  private final ServerLevel level;

  /** Positions refused by {@link #inZone}, the first per automaton, until taken. */
  private final Map<Long, BlockPos> zoneRefusals = new LinkedHashMap<>();

  /** Canonicalised blockstates, cached by identity. */
  private final IdentityHashMap<BlockState, telretra.content.world.BlockState> states =
      new IdentityHashMap<>();

  public LevelWorldAccess(ServerLevel level) {
    this.level = level;
  }

  // --- Conversion: the only place the two coordinate/identifier types meet ---

  static BlockPos toLevel(telretra.content.world.BlockPos pos) {
    // No range check happens here; setBlock and moveEntity test bounds() themselves before using
    // the converted position.
    return new BlockPos(pos.x(), pos.y(), pos.z());
  }

  static telretra.content.world.BlockPos fromLevel(BlockPos pos) {
    return new telretra.content.world.BlockPos(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
  }

  static ContentId idOf(ResourceLocation id) {
    // Inverse of toIdentifier: the first accessor fills the namespace and the second the path, so
    // converting one way and back keeps the id.
    return new ContentId(id.m_135827_(), id.m_135815_());
  }

  private static ResourceLocation toIdentifier(ContentId id) {
    return new ResourceLocation(id.namespace(), id.path());
  }

  // --- WorldAccess ------------------------------------------------------------

  static Inventory inventoryOf(Container container) {
    // One entry per slot, empty slots included, so list indices match container slots; a 27-slot
    // chest with 3 filled slots yields 27 entries, 24 of them EMPTY. Only the item id and count
    // are carried over.
    List<ItemStack> slots = new ArrayList<>();
    for (var slot = 0; slot < container.m_6643_(); slot++) {
      var stack = container.m_8020_(slot);
      slots.add(stack.m_41619_()
          ? ItemStack.EMPTY
          : new ItemStack(
              idOf(BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_())), stack.m_41613_()));
    }
    return new Inventory(slots);
  }

  @Override
  public Region bounds() {
    // Horizontal range is ±30,000,000 inclusive, and vertical runs from the dimension's minimum Y
    // to minimum plus height minus one; with a minimum of -64 and a height of 384 that is -64
    // through 319.
    var dimension = level.m_6042_();
    var minY = dimension.f_156647_();
    return new Region(
        new telretra.content.world.BlockPos(-HORIZONTAL_LIMIT, minY, -HORIZONTAL_LIMIT),
        new telretra.content.world.BlockPos(
            HORIZONTAL_LIMIT, minY + dimension.f_156648_() - 1, HORIZONTAL_LIMIT));
  }

  @Override
  public telretra.content.world.BlockState blockAt(telretra.content.world.BlockPos pos) {
    // Keyed by object identity, so each distinct vanilla state object is converted once; the cache
    // gains at most one entry per state seen and is never cleared.
    return states.computeIfAbsent(level.m_8055_(toLevel(pos)), LevelWorldAccess::canonical);
  }

  /**
   * Project a vanilla blockstate onto the content module's shape: the id, plus
   * only the properties that differ from the default state.
   */
  static telretra.content.world.BlockState canonical(BlockState state) {
    // Air of any kind collapses to the shared AIR value before any registry lookup.
    if (state.m_60795_()) return telretra.content.world.BlockState.AIR;
    var id = idOf(BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()));
    var initial = state.m_60734_().m_49966_();
    // A default state carries the id alone, with an empty property map.
    if (state.equals(initial)) return new telretra.content.world.BlockState(id);
    // A sorted map makes two equal states produce equal maps whatever order the properties are
    // iterated in; a state differing from its default in one property yields a one-entry map.
    var properties = new TreeMap<String, String>();
    for (Property<?> property : state.m_61147_()) {
      if (!state.m_61143_(property).equals(initial.m_61143_(property))) {
        properties.put(property.m_61708_(), valueName(property, state));
      }
    }
    return new telretra.content.world.BlockState(id, properties);
  }

  /**
   * The type parameter ties the property to its own value type so its naming function accepts the
   * value without an unchecked cast.
   */
  private static <T extends Comparable<T>> String valueName(
      Property<T> property, BlockState state) {
    return property.m_6940_(state.m_61143_(property));
  }

  @Override
  public boolean setBlock(telretra.content.world.BlockPos pos, telretra.content.world.BlockState state) {
    var at = toLevel(pos);
    // Out-of-bounds or unloaded targets are refused before the current state is read.
    if (!bounds().contains(pos) || !level.m_46749_(at)) return false;
    var current = level.m_8055_(at);

    if (state.isAir()) {
      // Clearing a block that is already air reports false, so callers see that nothing changed.
      if (current.m_60795_()) return false;
      // Unbreakable blocks and the mod's own blocks are never removed.
      if (current.m_60800_(level, at) < 0) return false;
      // Removal only proceeds for blocks outside the "telretra" namespace; the mod's own blocks
      // fall through to false.
      if (!BuiltInRegistries.f_256975_.m_7981_(current.m_60734_()).m_135827_().equals("telretra"))
        return level.m_7731_(at, Blocks.f_50016_.m_49966_(), 3);
      return false;
    }

    // Placement needs the requested state to convert fully and the current block to be
    // replaceable; either failing returns false with the level untouched.
    return toLevel(state)
        .filter(next -> Compat.replaceable(current))
        .map(next -> level.m_7731_(at, next, 3))
        .orElse(false);
  }

  /** Convert a content-module blockstate back to vanilla terms. */
  public static Optional<BlockState> toLevel(telretra.content.world.BlockState state) {
    // Starts from the block's default state; an unknown id leaves the result empty and the
    // property loop passes it through.
    var result =
        BuiltInRegistries.f_256975_
            .m_6612_(toIdentifier(state.id()))
            .map(Block::m_49966_);
    // Properties are applied one at a time, and an unknown property name or an unparsable value
    // empties the whole result, so a half-converted state is never returned.
    for (Map.Entry<String, String> property : state.properties().entrySet()) {
      result =
          result.flatMap(
              current -> withValue(current, current.m_60734_().m_49965_().m_61081_(property.getKey()),
                  property.getValue()));
    }
    return result;
  }

  private static <T extends Comparable<T>> Optional<BlockState> withValue(
      BlockState state,
      @Nullable Property<T> property,
      String value) {
    // Null arrives when the block has no property of that name.
    if (property == null) return Optional.empty();
    return property.m_6215_(value).map(parsed -> state.m_61124_(property, parsed));
  }

  // --- Bot-attributed mutation ----------------------------------------------

  @Override
  public boolean setBlock(
      long actor, telretra.content.world.BlockPos pos, telretra.content.world.BlockState state) {
    var at = toLevel(pos);
    // Permission and load state are decided before anything changes.
    if (!allowed(actor, pos) || !inZone(actor, pos) || !level.m_46749_(at)) return false;
    // Captured before the change so break effects and the destroy event describe the block that
    // was removed, not the air left behind.
    var before = level.m_8055_(at);
    // The plain overload repeats the bounds and load checks and applies the air and replace rules;
    // false here means nothing changed, so no effects fire.
    if (!setBlock(pos, state)) return false;

    // Null when the id no longer names a live automaton; the block change still stands, only the
    // block event is skipped.
    var bot = miner(actor);
    if (state.isAir()) {
      boolean wasFire = before.m_60734_() instanceof BaseFireBlock;
      // Break effects for the removed block, skipped for fire.
      if (!wasFire) {
        // The effect's data is derived from the removed state, so particles match what was there.
        level.m_46796_(2001, at, Block.m_49956_(before));
      }

      if (bot != null) Compat.blockEvent(level, BlockEvent.DESTROY, at, bot, before);
    } else {
      // The place sound of the block as it settled.
      var block = level.m_8055_(at);
      SoundType sound = block.m_60827_();
      // Volume and pitch are scaled from the sound type; a type with volume 1.0 and pitch 1.0
      // plays at volume (1.0 + 1.0) / 2 = 1.0 and pitch 0.8.
      level.m_5594_(
          null,
          at,
          sound.m_56777_(),
          SoundSource.BLOCKS,
          (sound.m_56773_() + 1.0f) / 2.0f,
          sound.m_56774_() * 0.8f);
      if (bot != null) Compat.blockEvent(level, BlockEvent.PLACE, at, bot, block);
    }
    return true;
  }

  /**
   * An automaton with an area may only act inside it. A refusal is only
   * logged.
   */
  private boolean allowed(long actor, telretra.content.world.BlockPos target) {
    var miner = miner(actor);
    // An id with no live automaton behind it is not restricted here.
    if (miner == null) return true;
    var area = miner.area().orElse(null);
    // Without an area this check passes and the construction zone decides in inZone.
    if (area != null && !area.contains(target)) {
      TelretraMod.LOGGER.debug(
          "Automaton {} of {} refused at {}: outside its area {}",
          actor,
          miner.owner().map(UUID::toString).orElse("nobody"),
          target,
          area);
      return false;
    }
    return true;
  }

  /**
   * An automaton without an area may only act inside its owner's
   * construction zone; refusals are remembered for {@link #takeZoneRefusals}.
   */
  private boolean inZone(long actor, telretra.content.world.BlockPos target) {
    var miner = miner(actor);
    // Automatons with an area are left to allowed; an automaton with no owner is refused, since
    // the owner lookup yields false.
    if (miner == null || miner.area().isPresent()) return true;
    var at = toLevel(target);
    if (miner.owner().map(owner -> ConstructionZone.inZone(level, owner, at)).orElse(false)) {
      return true;
    }
    // putIfAbsent keeps only the first refused position per automaton, and the linked map keeps
    // first-refusal order; automaton 7 refused at A and then at B reports A.
    zoneRefusals.putIfAbsent(actor, at);
    TelretraMod.LOGGER.debug(
        "Automaton {} of {} refused at {}: outside its owner's construction zone",
        actor,
        miner.owner().map(UUID::toString).orElse("nobody"),
        target);
    return false;
  }

  /**
   * Positions refused by {@link #inZone} since the last call, the first per
   * automaton, in refusal order; clears them.
   */
  public Map<Long, BlockPos> takeZoneRefusals() {
    // Copy first, then clear, so the caller owns a snapshot and the next call returns only
    // refusals made after this one.
    var taken = new LinkedHashMap<>(zoneRefusals);
    zoneRefusals.clear();
    return taken;
  }

  // --- Automatons --------------------------------------------------------------

  /** Live automatons, ordered by entity id. */
  private List<MinerEntity> miners() {
    List<MinerEntity> miners = new ArrayList<>(Compat.entities(level, MinerEntity.class, e -> !e.m_213877_()));
    // Sorting by entity id gives a stable order across calls for entities() and the occupancy scan
    // in moveEntity.
    miners.sort(Comparator.comparingInt(Entity::m_19879_));
    return miners;
  }

  /** The live automaton with this entity id, or null. */
  private @Nullable MinerEntity miner(long id) {
    // Applies the same removed-entity test as miners(), so both views agree on which automatons
    // are live.
    return level.m_6815_((int) id) instanceof MinerEntity miner && !miner.m_213877_()
        ? miner
        : null;
  }

  static EntityState stateOf(MinerEntity miner) {
    return new EntityState(
        miner.entityId(),
        idOf(BuiltInRegistries.f_256780_.m_7981_(miner.m_6095_())),
        fromLevel(miner.blockPos()),
        miner.facing());
  }

  // --- EntityAccess -----------------------------------------------------------

  @Override
  public List<EntityState> entities() {
    List<EntityState> states = new ArrayList<>();
    for (MinerEntity miner : miners()) states.add(stateOf(miner));
    return states;
  }

  @Override
  public Optional<EntityState> entity(long id) {
    var miner = miner(id);
    return miner == null ? Optional.empty() : Optional.of(stateOf(miner));
  }

  @Override
  public EntityState spawn(
      ContentId type,
      telretra.content.world.BlockPos position,
      Direction facing) {
    MinerEntity miner = Compat.summon(TelretraContent.automatonType(type), level);
    // A failed summon throws instead of returning a state, since the interface has no way to
    // report an empty spawn.
    if (miner == null) {
      throw new IllegalStateException("Automaton entity type cannot be instantiated: " + type);
    }
    // Position and facing are set before the entity joins the level, so it first appears where
    // requested.
    miner.placeAt(toLevel(position), facing);
    level.m_7967_(miner);
    // Read after the entity is added, so the returned state describes the entity now in the level.
    return stateOf(miner);
  }

  @Override
  public boolean remove(long id) {
    var miner = miner(id);
    // An unknown or already removed id gives false; true means the live automaton was told to go.
    if (miner == null) return false;
    miner.m_146870_();
    return true;
  }

  @Override
  public boolean moveEntity(long id, telretra.content.world.BlockPos destination) {
    var miner = miner(id);
    var at = toLevel(destination);
    // A move needs a live automaton permitted by its area, an in-bounds loaded target that is air,
    // and no other automaton on that block.
    if (miner == null || !allowed(id, destination)) return false;
    if (!bounds().contains(destination) || !level.m_46749_(at)) return false;
    if (!level.m_8055_(at).m_60795_()) return false;
    // Linear scan over every live automaton, comparing exact block positions; the mover itself is
    // skipped so moving in place is allowed.
    for (MinerEntity other : miners()) {
      if (!other.equals(miner) && other.blockPos().equals(at)) return false;
    }
    // Facing is kept; only turnEntity changes it.
    miner.placeAt(at, miner.facing());
    return true;
  }

  @Override
  public boolean turnEntity(long id, Direction facing) {
    var miner = miner(id);
    if (miner == null) return false;
    miner.setFacing(facing);
    return true;
  }

  // --- InventoryAccess ---------------------------------------------------------

  @Override
  public Optional<Inventory> inventoryOf(long entityId) {
    var miner = miner(entityId);
    return miner == null ? Optional.empty() : Optional.of(inventoryOf(miner.inventory()));
  }

  private @Nullable Container containerAtLevel(telretra.content.world.BlockPos pos) {
    // Any block entity that is a Container counts here; the actor-taking store and withdraw narrow
    // this to chests and barrels.
    return level.m_7702_(toLevel(pos)) instanceof Container container ? container : null;
  }

  @Override
  public Optional<Inventory> containerAt(telretra.content.world.BlockPos pos) {
    Container container = containerAtLevel(pos);
    return container == null ? Optional.empty() : Optional.of(inventoryOf(container));
  }

  private static Optional<net.minecraft.world.item.ItemStack> toLevel(ItemStack stack) {
    // The content item id passes through ItemAliases before the registry lookup; an unknown item
    // leaves the result empty, which makes give, take, store and withdraw return false.
    return BuiltInRegistries.f_257033_
        .m_6612_(toIdentifier(ItemAliases.level(stack.item())))
        .map(item -> new net.minecraft.world.item.ItemStack(item, stack.count()));
  }

  /** Insert atomically: everything fits or nothing moves - no partial transfers. */
  public static boolean insert(Container container, net.minecraft.world.item.ItemStack stack) {
    // Room counts a full stack for each empty slot and the headroom of each matching stack; with a
    // max of 64, one matching slot holding 50 and one empty slot give 14 + 64 = 78, so 70 fits and
    // 79 is refused.
    var room = 0;
    for (var slot = 0; slot < container.m_6643_(); slot++) {
      var existing = container.m_8020_(slot);
      if (existing.m_41619_()) room += stack.m_41741_();
      else if (StackData.same(existing, stack)) {
        room += Math.max(0, existing.m_41741_() - existing.m_41613_());
      }
    }
    if (room < stack.m_41613_()) return false;

    var remaining = stack.m_41613_();
    // Matching stacks are topped up first, then empty slots filled in slot order; inserting 70 in
    // that example puts 14 on the existing stack and 56 in the empty slot.
    for (var slot = 0; slot < container.m_6643_() && remaining > 0; slot++) {
      var existing = container.m_8020_(slot);
      if (!existing.m_41619_() && StackData.same(existing, stack)) {
        int moved = Math.min(remaining, existing.m_41741_() - existing.m_41613_());
        existing.m_41769_(moved);
        remaining -= moved;
      }
    }
    for (var slot = 0; slot < container.m_6643_() && remaining > 0; slot++) {
      if (container.m_8020_(slot).m_41619_()) {
        int moved = Math.min(remaining, stack.m_41741_());
        // Each filled slot gets its own copy, so the argument stack is never placed into the
        // container itself.
        container.m_6836_(slot, copyOf(stack, moved));
        remaining -= moved;
      }
    }
    // The container is marked changed once, after every move.
    container.m_6596_();
    return true;
  }

  /** Extract atomically: the full amount must be available. */
  static boolean extract(Container container, Item item, int count) {
    // Only stacks StackData treats as plain for this item count; needing 10 from slots holding 4
    // and 8 gives 12 available, then takes 4 and 6.
    var available = 0;
    for (var slot = 0; slot < container.m_6643_(); slot++) {
      var existing = container.m_8020_(slot);
      if (plain(existing, item)) available += existing.m_41613_();
    }
    // A count of zero or less always passes and moves nothing.
    if (available < count) return false;

    var remaining = count;
    for (var slot = 0; slot < container.m_6643_() && remaining > 0; slot++) {
      var existing = container.m_8020_(slot);
      if (plain(existing, item)) {
        int moved = Math.min(remaining, existing.m_41613_());
        container.m_7407_(slot, moved);
        remaining -= moved;
      }
    }
    container.m_6596_();
    return true;
  }

  private static net.minecraft.world.item.ItemStack copyOf(
      net.minecraft.world.item.ItemStack stack, int count) {
    // The copy keeps everything on the original stack except its count, which is set afterwards.
    var copy = stack.m_41777_();
    copy.m_41764_(count);
    return copy;
  }

  private static boolean plain(net.minecraft.world.item.ItemStack stack, Item item) {
    return StackData.plain(stack, item);
  }

  // --- Inventory transfer ---------------------------------------------------------

  @Override
  public boolean give(long entityId, ItemStack stack) {
    var miner = miner(entityId);
    var levelStack = toLevel(stack);
    // False when the automaton is missing, the item is unknown, or the stack does not fit whole;
    // insert is reached only when the first two hold.
    return miner != null && levelStack.isPresent() && insert(miner.inventory(), levelStack.get());
  }

  @Override
  public boolean take(long entityId, ItemStack stack) {
    var miner = miner(entityId);
    var levelStack = toLevel(stack);
    // Matching goes by the converted item alone, while the amount comes from the content stack's
    // count.
    return miner != null
        && levelStack.isPresent()
        && extract(miner.inventory(), levelStack.get().m_41720_(), stack.count());
  }

  @Override
  public boolean store(telretra.content.world.BlockPos pos, ItemStack stack) {
    var container = containerAtLevel(pos);
    var levelStack = toLevel(stack);
    return container != null && levelStack.isPresent() && insert(container, levelStack.get());
  }

  @Override
  public boolean withdraw(telretra.content.world.BlockPos pos, ItemStack stack) {
    var container = containerAtLevel(pos);
    var levelStack = toLevel(stack);
    return container != null
        && levelStack.isPresent()
        && extract(container, levelStack.get().m_41720_(), stack.count());
  }

  // --- Bot-attributed transfer (chests and barrels only) ----------------------

  @Override
  public boolean store(long actor, telretra.content.world.BlockPos pos, ItemStack stack) {
    // The container kind is checked first, so targets that are not chests or barrels never reach
    // inZone and never record a zone refusal.
    return botChest(pos) && allowed(actor, pos) && inZone(actor, pos) && store(pos, stack);
  }

  @Override
  public boolean withdraw(long actor, telretra.content.world.BlockPos pos, ItemStack stack) {
    return botChest(pos) && allowed(actor, pos) && inZone(actor, pos) && withdraw(pos, stack);
  }

  /** The bot only transfers with chests and barrels. */
  private boolean botChest(telretra.content.world.BlockPos pos) {
    // instanceof also accepts subclasses of either block entity type.
    BlockEntity entity = level.m_7702_(toLevel(pos));
    return entity instanceof ChestBlockEntity || entity instanceof BarrelBlockEntity;
  }
}
