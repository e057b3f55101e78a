package telretra.content.quest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;

import telretra.content.ContentId;
import telretra.content.model.Arena;
import telretra.content.model.Quest;
import telretra.content.objective.MissionReport;
import telretra.content.objective.ObjectiveEngine;
import telretra.content.objective.RunStatistics;
import telretra.content.objective.TargetResolver;
import telretra.content.world.BlockPos;
import telretra.content.world.BlockState;
import telretra.content.world.Direction;
import telretra.content.world.EntityState;
import telretra.content.world.Inventory;
import telretra.content.world.WorldCommand;
import telretra.content.world.WorldSnapshot;

/**
 * Grades a quest's run goal against what a bot actually did in the world.
 *
 * <p>The quest's arena is rebuilt as a snapshot from the world, seen through a {@link Frame}: cells
 * the run changed are read from the world, every other cell reads {@link #UNTOUCHED}. The bot is
 * placed in the snapshot with the items it gained, and an {@link ObjectiveEngine} evaluates the
 * quest's mission against it.
 */
public final class QuestCheck {
  /** Stands in for every arena cell the run did not change. */
  public static final BlockState UNTOUCHED = BlockState.of("telretra:untouched");

  private QuestCheck() {}

  /**
   * Where an arena sits in the world, and how far it is turned.
   *
   * <p>The arena's bot spawn maps onto {@code anchor}, turned by {@code quarterTurns} quarter turns;
   * the reverse map is $a_{local} = s + R^{-q} (a_{world} - p)$.
   */
  public record Frame(BlockPos anchor, int quarterTurns, BlockPos spawn) {
    public Frame {
      // rotate turns exactly this many times and toLocal undoes it with (4 - quarterTurns) % 4, so
      // only 0 to 3 keep the two maps inverse.
      if (quarterTurns < 0 || quarterTurns > 3) {
        throw new IllegalArgumentException("quarterTurns must be 0 to 3, got " + quarterTurns);
      }
    }

    /** A frame placing the arena's bot spawn at {@code start}, turned to {@code facing}. */
    public static Frame of(Arena arena, BlockPos start, Direction facing) {
      Arena.SpawnPoint spawn = spawnOf(arena);
      // The +4 keeps the difference non-negative before %, since Java's % keeps the sign of the
      // left side. Example: facing 0, spawn facing 3 gives (0 - 3 + 4) % 4 = 1.
      return new Frame(start, (facing.value() - spawn.facing().value() + 4) % 4, spawn.position());
    }

    /** An identity frame, for the arena as staged. */
    public static Frame identity(Arena arena) {
      BlockPos spawn = spawnOf(arena).position();
      return new Frame(spawn, 0, spawn);
    }

    private static Arena.SpawnPoint spawnOf(Arena arena) {
      return arena.spawn("bot")
          .orElseThrow(() -> new IllegalArgumentException("Arena '" + arena.id() + "' has no 'bot' spawn"));
    }

    /** The arena position a world position lands at — the inverse of {@link #toWorld}. */
    public BlockPos toLocal(BlockPos world) {
      // Undoes toWorld in reverse order: subtract the anchor, turn back, add the spawn. For
      // quarterTurns 1 it turns 3 more times; for 0 it turns none.
      return spawn.plus(rotate(minus(world, anchor), (4 - quarterTurns) % 4));
    }

    /** The world position an arena position lands at. */
    public BlockPos toWorld(BlockPos local) {
      return anchor.plus(rotate(minus(local, spawn), quarterTurns));
    }

    /** A world facing turned back into the arena's. */
    public Direction toLocal(Direction world) {
      // The +4 keeps the value non-negative before %, as in of().
      return Direction.fromValue((world.value() - quarterTurns + 4) % 4);
    }

    /** One quarter turn per step: $(x,z) \to (-z,x)$. */
    private static BlockPos rotate(BlockPos pos, int turns) {
      BlockPos turned = pos;
      for (int i = 0; i < turns; i++) {
        // (x, y, z) becomes (-z, y, x), so (1, y, 0) lands at (0, y, 1); y never changes, and four
        // turns give back the start.
        turned = new BlockPos(-turned.z(), turned.y(), turned.x());
      }
      return turned;
    }

    private static BlockPos minus(BlockPos a, BlockPos b) {
      return new BlockPos(a.x() - b.x(), a.y() - b.y(), a.z() - b.z());
    }
  }

  /** The block position a world command touches, or null for commands that touch none. */
  public static @Nullable BlockPos changedBy(WorldCommand command) {
    return switch (command) {
      case WorldCommand.DigBlock dig -> dig.pos();
      case WorldCommand.PlaceBlock place -> place.pos();
      case WorldCommand.UseItem use -> use.pos();
      case WorldCommand.SetBlock set -> set.pos();
      default -> null;
    };
  }

  /** The items whose count rose from {@code start} to {@code end}, with how much each rose. */
  public static Map<ContentId, Integer> gained(
      Map<ContentId, Integer> start, Map<ContentId, Integer> end) {
    Map<ContentId, Integer> gained = new TreeMap<>();
    end.forEach((item, count) -> {
      // Items absent from start count from 0; items that fell, stayed level or are absent from end
      // are left out. Example: 3 to 5 gives 2.
      int more = count - start.getOrDefault(item, 0);
      if (more > 0) {
        gained.put(item, more);
      }
    });
    return gained;
  }

  /**
   * Evaluates the quest's run goal: every arena cell is read through the frame, from the world where
   * the run changed it and as {@link #UNTOUCHED} otherwise; air cells are left out. The bot stands
   * at its position turned into the arena, holding {@code gained} in {@code slots} slots.
   */
  public static MissionReport check(
      Quest quest, TargetResolver targets, Frame frame, Function<BlockPos, BlockState> world,
      Set<BlockPos> changed, EntityState bot, int slots, Map<ContentId, Integer> gained) {
    Quest.Run run = quest.run();
    // Only quests with a run goal can be graded; others throw.
    if (run == null) {
      throw new IllegalArgumentException("Quest '" + quest.id() + "' has no run goal");
    }
    Arena arena = run.arena();
    Map<BlockPos, BlockState> blocks = new HashMap<>();
    for (BlockPos local : arena.bounds().positions()) {
      BlockPos at = frame.toWorld(local);
      // changed holds world positions, so the lookup uses the world cell, not the arena cell; the
      // world is read only for changed cells.
      BlockState state = changed.contains(at) ? world.apply(at) : UNTOUCHED;
      if (!state.isAir()) {
        blocks.put(local, state);
      }
    }
    // The bot's world position and facing are turned into arena coordinates, so the mission sees
    // it in the frame the arena was written in.
    EntityState automaton = new EntityState(1L, run.model(), frame.toLocal(bot.position()), frame.toLocal(bot.facing()));
    WorldSnapshot snapshot = new WorldSnapshot(
        0L,
        arena.bounds(),
        blocks,
        List.of(automaton),
        Map.of(
            automaton.id(),
            Inventory.of(
                slots,
                new TreeMap<ContentId, Integer>(gained)
            )
        ),
        Map.of()
    );
    // Only the final snapshot is graded; the run statistics passed are all zero and empty.
    return new ObjectiveEngine(run.asMission(quest), arena, targets)
        .evaluate(snapshot, RunStatistics.scheduled(0L, 0L, List.of()));
  }
}
