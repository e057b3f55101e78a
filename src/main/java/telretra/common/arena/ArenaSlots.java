package telretra.common.arena;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.core.SectionPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;

import telretra.compat.world.Compat;
import telretra.content.model.Arena;
import telretra.content.world.BlockPos;
import telretra.content.world.Region;

/**
 * Arena slots per {@link ServerLevel}: each owner holds at most one slot index, whose footprint
 * chunks stay force-loaded until {@link #release}.
 */
public final class ArenaSlots {
    /** A slot index and its level-space origin. */
    public record Slot(int index, net.minecraft.core.BlockPos origin) {}

    /**
     * chunks holds packed chunk positions. box is the level-space area whose entities release
     * clears.
     */
    private record Held(Slot slot, List<Long> chunks, AABB box) {}

    /**
     * A plain HashMap keyed by level and not synchronized, so of and shutdown need to run on one
     * thread.
     */
    private static final Map<ServerLevel, ArenaSlots> INSTANCES = new HashMap<>();

    private final ServerLevel level;
    /**
     * A TreeMap, so held slots are visited in UUID order.
     */
    private final TreeMap<UUID, Held> held = new TreeMap<>();
    /**
     * Bit i is set exactly when some owner in held holds slot i.
     */
    private final BitSet used = new BitSet(TelretraArena.MAX_SLOTS);

    private ArenaSlots(ServerLevel level) {
        this.level = level;
    }

    public static ArenaSlots of(ServerLevel level) {
        return INSTANCES.computeIfAbsent(level, ArenaSlots::create);
    }

    private static ArenaSlots create(ServerLevel level) {
        // In the arena dimension, chunks still forced from before are unforced.
        if (level.m_46472_().equals(TelretraArena.key())) {
            // Copied to an array first, so unforcing does not change the set being iterated.
            for (long packed : level.m_8902_().toLongArray()) {
                level.m_8602_(ChunkPos.m_45592_(packed), ChunkPos.m_45602_(packed), false);
            }
        }
        return new ArenaSlots(level);
    }

    /**
     * Unforce every held chunk of this server's levels and drop their instances.
     */
    public static void shutdown(MinecraftServer server) {
        // Copied, so that instances can be removed from INSTANCES inside the loop.
        for (ArenaSlots slots : List.copyOf(INSTANCES.values())) {
            if (server.equals(slots.level.m_7654_())) {
                for (Held live : slots.held.values()) {
                    // Only the chunks are unforced here. The instance is then dropped, so the next
                    // call to of starts with no slots held.
                    slots.force(live.chunks, false);
                }
                INSTANCES.remove(slots.level);
            }
        }
    }

    public ServerLevel level() {
        return level;
    }

    public Optional<Slot> slotOf(UUID owner) {
        Held live = held.get(owner);
        return live == null ? Optional.empty() : Optional.of(live.slot);
    }

    /**
     * Acquire the owner's slot (the lowest free index for a new owner) and force its footprint.
     *
     * @throws IllegalStateException when no slot below 256 is free.
     */
    public Slot acquire(UUID owner, Arena arena) {
        Held live = held.get(owner);
        // An owner that already holds a slot gets the same index again. A new owner takes the
        // lowest clear bit: with 0 and 2 held, it gets 1.
        int index = live != null ? live.slot.index() : used.nextClearBit(0);
        if (index >= TelretraArena.MAX_SLOTS) {
            throw new IllegalStateException("No free arena slot (256 held)");
        }
        return acquire(owner, arena, index);
    }

    /**
     * Acquire a specific index and force its footprint. For an owner that already holds it, the
     * forced chunks and the box grow to cover both footprints.
     *
     * @throws IllegalArgumentException when the footprint is wider than the slot pitch.
     * @throws IllegalStateException when the index is held by another owner, or when this owner
     *                               already holds a different one.
     */
    public Slot acquire(UUID owner, Arena arena, int index) {
        Region footprint = ArenaBuilder.footprint(arena);
        // Checked before anything changes, so a rejected arena leaves the slots as they were.
        if (footprint.sizeX() > TelretraArena.SLOT_PITCH || footprint.sizeZ() > TelretraArena.SLOT_PITCH) {
            throw new IllegalArgumentException(
                    arena.id() + " footprint " + footprint + " exceeds the slot pitch");
        }
        Slot slot = new Slot(index, TelretraArena.slotOrigin(index));
        Held live = held.get(owner);
        // A new owner needs a free index. An existing owner must ask for the index it already
        // holds.
        boolean taken = live == null ? used.get(index) : live.slot.index() != index;
        if (taken) {
            throw new IllegalStateException("Slot " + index + " is held by another owner, or " + owner
                    + " holds another slot");
        }
        used.set(index);
        Region atSlot = footprint.translate(new BlockPos(slot.origin().m_123341_(), slot.origin().m_123342_(),
                slot.origin().m_123343_()));
        // Old chunks come first and duplicates collapse, so re-acquiring with another arena grows
        // the set and never shrinks it.
        Set<Long> chunks = new LinkedHashSet<>(live == null ? List.<Long>of() : live.chunks);
        chunks.addAll(chunks(atSlot));
        AABB box = ArenaBuilder.box(slot.origin(), footprint);
        if (live != null) {
            box = box.m_82367_(live.box);
        }
        held.put(owner, new Held(slot, List.copyOf(chunks), box));
        force(chunks, true);
        return slot;
    }

    /** Whether every chunk the owner holds ticks with entities. */
    public boolean isReady(UUID owner) {
        Held live = held.get(owner);
        // An owner with no slot is never ready.
        if (live == null) {
            return false;
        }
        for (long packed : live.chunks) {
            if (!Compat.ticksWithEntities(level, packed)) {
                return false;
            }
        }
        return true;
    }

    /** Free the owner's slot, clear its entities and unforce its chunks. */
    public void release(UUID owner) {
        // Releasing an owner that holds no slot does nothing.
        Held live = held.remove(owner);
        if (live != null) {
            used.clear(live.slot.index());
            ArenaBuilder.clearEntities(level, live.box);
            force(live.chunks, false);
        }
    }

    private static List<Long> chunks(Region footprint) {
        // Covers every chunk column the footprint touches, from the min to the max inclusive.
        int minX = SectionPos.m_123171_(footprint.min().x());
        int maxX = SectionPos.m_123171_(footprint.max().x());
        int minZ = SectionPos.m_123171_(footprint.min().z());
        int maxZ = SectionPos.m_123171_(footprint.max().z());
        List<Long> chunks = new ArrayList<>();
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                chunks.add(ChunkPos.m_45589_(x, z));
            }
        }
        return chunks;
    }

    private void force(Iterable<Long> chunks, boolean on) {
        for (long packed : chunks) {
            level.m_8602_(ChunkPos.m_45592_(packed), ChunkPos.m_45602_(packed), on);
        }
    }
}
