package telretra.common.progression;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;

import telretra.common.TelretraMod;
import telretra.common.automaton.ItemAliases;
import telretra.common.content.BuiltinContent;
import telretra.common.quest.QuestStore;
import telretra.common.quest.Quests;
import telretra.compat.registry.Registrar;
import telretra.compat.registry.StatFormat;
import telretra.compat.trigger.TelretraTrigger;
import telretra.content.ContentId;
import telretra.content.model.Mission;
import telretra.content.model.Quest;
import telretra.content.model.Snippet;
import telretra.content.progression.PlayerProgress;
import telretra.content.runtime.Automaton;
import telretra.content.world.WorldCommand;

/**
 * Every advancement-side effect of the player's deeds: a trigger event for
 * the milestones, a statistic for the counts.
 *
 * <p>Advancements are optional here: whatever a trigger or a statistic
 * throws is logged and swallowed, never passed on to the caller.
 */
public final class TelretraAdvancements {
    private TelretraAdvancements() {}

    /** The milestone `event` criterion's vocabulary, one per advancement. */
    public static final List<String> EVENTS = List.of(
        "compiled", "compile_error", "program_started", "one_liner",
        "program_finished", "ran_ticks", "fault", "overheated",
        "bot_said_hello", "bot_emote", "bot_dug", "bot_placed",
        "bot_planted", "bot_harvested", "bot_stored", "modules",
        "upgrade_installed", "code_transferred", "quest_done", "quests_all",
        "missions_won", "mission_first_try", "mission_all_stars",
        "scroll_learned", "library_full");

    /**
     * The prefixes of the events that carry a detail after the colon:
     * `bot_dug:stone`, `halted_with:42`, `quest_done:<quest id>`.
     */
    public static final List<String> PREFIXES = List.of(
        "bot_dug:", "bot_placed:", "fault:", "halted_with:",
        "module_installed:", "upgrade_installed:", "quest_done:",
        "mission_won:"
    );

    public static final ResourceLocation PROGRAMS_STARTED =
        Registrar.stat("programs_started", StatFormat.PLAIN);
    public static final ResourceLocation AUTOMATON_RUN_TIME =
        Registrar.stat("automaton_run_time", StatFormat.TIME);
    public static final ResourceLocation AUTOMATON_BLOCKS_DUG =
        Registrar.stat("automaton_blocks_dug", StatFormat.PLAIN);
    public static final ResourceLocation AUTOMATON_BLOCKS_PLACED =
        Registrar.stat("automaton_blocks_placed", StatFormat.PLAIN);
    public static final ResourceLocation AUTOMATON_CROPS_HARVESTED =
        Registrar.stat("automaton_crops_harvested", StatFormat.PLAIN);

    /** Every statistic Telretra counts. */
    public static final List<ResourceLocation> STATS = List.of(
        PROGRAMS_STARTED, AUTOMATON_RUN_TIME, AUTOMATON_BLOCKS_DUG,
        AUTOMATON_BLOCKS_PLACED, AUTOMATON_CROPS_HARVESTED
    );

    /** Registers the `event` trigger. */
    public static void register() {
      TelretraTrigger.register("event");
    }

    /**
     * Fires one milestone event - a no-op without a connection, and
     * everything it throws is logged and swallowed.
     */
    public static void fire(final ServerPlayer player, final String event, final int amount) {
      // Without a connection nothing fires. The same check in award makes count skip its event.
      if (player.f_8906_ == null) return;
      try {
        TelretraTrigger.fire(player, event, amount);
      } catch (final RuntimeException error) {
        TelretraMod.LOGGER.warn(
            "Advancement event {} of {} failed", event, player.m_20148_(), error
        );
      }
    }

    /**
     * Counts one repeatable deed and fires the matching event with the new
     * total.
     */
    public static void count(final ServerPlayer player, final ResourceLocation stat, final String event) {
      // A skipped or failed award returns 0, so no event fires with a false total.
      final var total = award(player, stat, 1);
      if (total > 0) fire(player, event, total);
    }

    /**
     * Adds to a statistic and returns its new total, or 0 when the player
     * has no connection or the award failed.
     */
    public static int award(final ServerPlayer player, final ResourceLocation stat, final int amount) {
      if (player.f_8906_ == null) return 0;
      try {
        player.m_36222_(stat, amount);
        return player.m_8951_().m_13015_(Stats.f_12988_.m_12902_(stat));
      } catch (final RuntimeException error) {
        TelretraMod.LOGGER.warn("Statistic {} of {} failed", stat, player.m_20148_(), error);
        return 0;
      }
    }

    /**
     * A program started: counted, and a program of a single non-blank line
     * also fires `one_liner`.
     */
    public static void started(final ServerPlayer owner, final String main) {
      count(owner, PROGRAMS_STARTED, "program_started");
      // Blank lines don't count, so one line followed by blank lines is a one-liner. An empty or
      // all-blank program is not.
      if (main.lines().filter(line -> !line.isBlank()).count() == 1)
        fire(owner, "one_liner", 1);
    }

    /** A world command was applied; fire its advancement, if it has one. */
    public static void applied(final ServerPlayer owner, final WorldCommand command) {
      if (command instanceof WorldCommand.DigBlock dig) {
        count(owner, AUTOMATON_BLOCKS_DUG, "bot_dug");
        if (!dig.drop().isEmpty())
          fire(owner, "bot_dug:" + ItemAliases.level(dig.drop().item()), 1);
      } else if (command instanceof WorldCommand.PlaceBlock place) {
        count(owner, AUTOMATON_BLOCKS_PLACED, "bot_placed");
        fire(owner, "bot_placed:" + place.item().item(), 1);
      } else if (command instanceof WorldCommand.UseItem use) {
        // A use with an empty item counts as a harvest; any other item is a planting.
        if (use.item().isEmpty()) count(owner, AUTOMATON_CROPS_HARVESTED, "bot_harvested");
        else fire(owner, "bot_planted", 1);
      } else if (command instanceof WorldCommand.StoreItem) {
        fire(owner, "bot_stored", 1);
      } else if (command instanceof WorldCommand.Emote) {
        fire(owner, "bot_emote", 1);
      } else if (command instanceof WorldCommand.Say say) {
        // This is a case-insensitive substring match, so "Hello there" and "othello" both count.
        final var said = say.text().toLowerCase(Locale.ROOT);
        if (said.contains("hello") || said.contains("bonjour"))
          fire(owner, "bot_said_hello", 1);
      }
    }

    /** A program ended: how it ended, and its exit or fault code. */
    public static void ended(final ServerPlayer owner, final Automaton automaton) {
      switch (automaton.state()) {
        case HALTED -> {
          fire(owner, "program_finished", 1);
          // The exit code becomes part of the event name, as in halted_with:42.
          fire(owner, "halted_with:" + automaton.exitCode(), 1);
        }
        case FAULTED -> {
          fire(owner, "fault", 1);
          automaton.faultCode().ifPresent(code -> fire(owner, "fault:" + code, 1));
        }
        case OVERHEATED -> fire(owner, "overheated", 1);
        // Any other state fires nothing.
        default -> {
        }
      }
    }

    /** The completed missions, replayable at join - and their stars. */
    public static void missions(
        final ServerPlayer player,
        final PlayerProgress progress,
        final Function<ContentId, Optional<Mission>> byId
    ) {
      var won = 0;
      for (final var entry : progress.missions().entrySet()) {
        // Only completed missions count; entries still in progress are skipped.
        if (!progress.completed(entry.getKey())) continue;
        won++;
        final var record = entry.getValue();
        fire(player, "mission_won:" + entry.getKey(), 1);
        // Zero recorded attempts counts as winning on the first try.
        if (record.attempts() == 0)
          fire(player, "mission_first_try", 1);
        final var stars = byId.apply(entry.getKey())
            .map(Mission::stars)
            .orElse(List.of());
        // A mission with no stars, or one byId cannot find, never fires mission_all_stars.
        if (!stars.isEmpty() && stars.stream()
            .allMatch(star -> record.stars().contains(star.id())))
          fire(player, "mission_all_stars", 1);
      }
      // missions_won carries the number of completed missions, such as 3 for three wins.
      if (won > 0) fire(player, "missions_won", won);
    }

    /** Quest completions, replayable at join. */
    public static void quests(
        final ServerPlayer player,
        final java.util.Set<String> done,
        final List<Quest> all
    ) {
      if (done.isEmpty()) return;
      // The count is the size of the done set, which may hold ids that are no longer in all.
      fire(player, "quest_done", done.size());
      done.forEach(quest -> fire(player, "quest_done:" + quest, 1));
      // An empty quest list never fires quests_all, though allMatch alone would pass it.
      if (!all.isEmpty() && all.stream()
          .allMatch(quest -> done.contains(quest.id().toString())))
        fire(player, "quests_all", 1);
    }

    /** The learned snippets, likewise replayable at join. */
    public static void library(final ServerPlayer player, final List<String> learned) {
      if (learned.isEmpty()) return;
      // This counts the list as given, duplicates included; the set below is only for lookups.
      fire(player, "scroll_learned", learned.size());
      final var known = Set.copyOf(learned);
      // Without the builtin pack the library is never full. A pack with only starter snippets
      // counts as full for any non-empty learned list.
      final var full = BuiltinContent.pack()
          .map(pack -> pack.snippets().values().stream()
              .filter(snippet -> snippet.rarity() != Snippet.Rarity.STARTER)
              .allMatch(snippet -> known.contains(snippet.id().toString())))
          .orElse(false);
      if (full) fire(player, "library_full", 1);
    }

    /**
     * A joiner's past deeds, replayed so the advancements catch up with
     * what the player has already done.
     */
    public static void joined(
        final ServerPlayer player,
        final List<String> learned,
        final Function<ContentId, Optional<Mission>> byId
    ) {
      // QuestStore.global throws when no store is installed, so this must run after one is.
      quests(player, QuestStore.global().get(player).done(), Quests.all());
      missions(player, ProgressStore.global().get(player), byId);
      library(player, learned);
      // The counted deeds are replayed from their statistics.
      joined(player, PROGRAMS_STARTED, "program_started");
      joined(player, AUTOMATON_BLOCKS_DUG, "bot_dug");
      joined(player, AUTOMATON_BLOCKS_PLACED, "bot_placed");
      joined(player, AUTOMATON_CROPS_HARVESTED, "bot_harvested");
    }

    /** Replays one counted deed at a joiner, with its current total. */
    private static void joined(
        final ServerPlayer player,
        final ResourceLocation stat,
        final String event
    ) {
      // This only reads the statistic, so replaying at join never adds to the count.
      final var total = player.m_8951_().m_13015_(Stats.f_12988_.m_12902_(stat));
      if (total > 0) fire(player, event, total);
    }
}
