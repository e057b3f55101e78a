package telretra.common.quest;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentUtils;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

import telretra.common.TelretraMod;
import telretra.common.automaton.LevelAutomata;
import telretra.common.automaton.LevelWorldAccess;
import telretra.common.automaton.MinerEntity;
import telretra.common.content.BuiltinContent;
import telretra.common.i18n.ComponentMessages;
import telretra.common.playtest.PlaytestLog;
import telretra.common.progression.TelretraAdvancements;
import telretra.compat.text.Texts;
import telretra.compat.world.Compat;
import telretra.compat.world.Levels;
import telretra.content.ContentId;
import telretra.content.model.ContentReference;
import telretra.content.model.Quest;
import telretra.content.objective.TargetResolver;
import telretra.content.quest.QuestCheck;

/**
 * Quest completion on the server.
 *
 * <p>Progress is kept in {@link QuestState}. Quests complete either on an
 * event ({@link #event}) or at the end of a miner's free run
 * ({@link #runEnded}), checked against the run's recorded facts.
 */
public final class Quests {
    public static final String COMPLETED_KEY = "ui.telretra.quest.completed";
    public static final String STACK_KEY = "ui.telretra.quest.stack";
    public static final String NOT_YET_KEY = "ui.telretra.quest.not_yet";
    public static final String UNLOCKED_KEY = "ui.telretra.quest.unlocked";
    private Quests() {}

    /** Minimum server ticks between two counted codex reads of one player. */
    public static final int CODEX_READ_TICKS = 10;

  /** The server tick of each player's last counted codex read. */
  private static final Map<UUID, Long> CODEX_READS = new HashMap<>();

    /**
     * The server's quests, by order, then by id.
     */
    public static List<Quest> all() {
      // Sorting by order, then id, gives the same list on each call, so titles and unlock checks
      // see quests in the same order.
      return BuiltinContent.pack()
          .map(pack -> pack.quests()
              .values()
              .stream()
              .sorted(
                Comparator.comparingInt(Quest::order)
                .thenComparing(Quest::id)
              )
              .toList()
          )
          .orElse(List.of());
    }

    /** An event fact, checked against the player's still open quests. */
    public static void event(final ServerPlayer player, final Quest.Event event) {
      event(player, event, null);
    }

    public static void event(
      final ServerPlayer player,
      final Quest.Event event,
      final @Nullable ContentId subject
    ) {
      // Nothing completes for a player without a connection.
      if (player.f_8906_ == null) return;
      // Availability is computed once, so a quest unlocked by a completion here is not checked
      // until the next event.
      Quest.available(all(), QuestStore.global().get(player).done())
          .stream()
          .filter(quest -> quest.waitsFor(event, subject))
          .forEach(quest -> complete(player, quest));
    }

    /**
     * A miner's free run ended: checks it against every open quest of its
     * owner that has a run goal for one of the miner's models, and tells the
     * owner when something changed but no quest was met.
     */
    public static void runEnded(
      final MinerEntity miner,
      final MinerEntity.FreeRun run
    ) {
      if (!(Levels.of(miner) instanceof ServerLevel level)) return;
      // The miner's owner, if online.
      final var player = miner.owner()
          .map(level.m_7654_().m_6846_()::m_11259_)
          .orElse(null);
      if (player == null || !player.m_6084_()) return;
      final var store = QuestStore.global();
      // Unreadable quest data stops the check early, with no completion and no hint.
      if (store.unreadable(player)) return;
      final var pack = BuiltinContent.pack();
      final var candidates = Quest.available(
        all(),
        store.get(player).done()
      )
          .stream()
          .filter(quest -> {
            final var goal = quest.run();
            return goal != null && runs(miner, goal.model());
          })
          .toList();
      // With no candidate quests or no content pack there is nothing to check and no hint.
      if (candidates.isEmpty() || pack.isEmpty()) return;
      final var world = new LevelWorldAccess(level);
      final var bot = world.entity(miner.entityId());
      final var end = world.inventoryOf(miner.entityId());
      if (bot.isEmpty() || end.isEmpty()) return;
      // Items gained are the end inventory compared with the items recorded for the run.
      final var gained = QuestCheck.gained(run.items(), end.get().counts());
      final var targets = TargetResolver.fromPack(
        pack.get().targets()
      );
      var met = false;
      for (final var quest : candidates) {
        final var goal = Objects.requireNonNull(quest.run());
        final var verdict = QuestCheck.check(
          quest,
          targets,
          QuestCheck.Frame.of(goal.arena(), run.start(), run.facing()),
          world::blockAt,
          run.changed(),
          bot.get(),
          end.get().size(),
          gained
        );
        // Every candidate is checked, so one run can complete several quests.
        if (verdict.succeeded()) {
          complete(player, quest);
          met = true;
        }
      }
      // A run that changed something but met no quest gets a hint naming
      // the quests it was checked against.
      if (!met
        && (!run.changed().isEmpty()
          || !gained.isEmpty()
          || !bot.get().position().equals(run.start())))
        Compat.tell(player, Texts.translatable(
          Quests.NOT_YET_KEY, Quests.titles(player, candidates)
        ));
    }

    /** Whether the miner carries the given model among its kits. */
    private static boolean runs(final MinerEntity miner, final ContentId model) {
      return miner.kits().contains(model);
    }

    /**
     * A codex entry was read: fires the codex quest event for a known entry,
     * at most once per {@link #CODEX_READ_TICKS} server ticks per player.
     */
    public static void codexRead(final ServerPlayer player, final String entry) {
      // Server tick count.
      final long now = Objects.requireNonNull(Levels.of(player)
          .m_7654_())
          .m_129921_();
      final var last = CODEX_READS.get(player.m_20148_());
      // A read within 10 ticks of the last counted one is dropped. If a read counted at 100, a
      // read at 105 is ignored and one at 110 counts.
      if (last != null && now - last < CODEX_READ_TICKS) return;
      // The time is stored before parsing, so a malformed or unknown entry still starts a new
      // window.
      CODEX_READS.put(player.m_20148_(), now);
      final ContentId id;
      try {
        id = ContentId.parse(entry);
      } catch (final IllegalArgumentException malformed) {
        return;
      }
      if (BuiltinContent.pack()
          .map(pack -> pack.codexEntries().containsKey(id))
          .orElse(false)) event(player, Quest.Event.READ_CODEX);
    }

    /**
     * This drops the player's last read time; otherwise the map keeps an entry for every player
     * seen.
     */
    public static void forget(final UUID player) {
      CODEX_READS.remove(player);
    }

    /**
     * Completes a quest once: stores it, gives its rewards, tells the player.
     */
    private static void complete(final ServerPlayer player, final Quest quest) {
      final var store = QuestStore.global();
      final var state = store.get(player);
      final var id = quest.id().toString();
      final var quests = all();
      // This is taken before storing, so the quests this completion unlocks can be told apart
      // below.
      final var before = Quest.available(quests, state.done());
      // A quest already done gives no second reward or message.
      if (state.done(id)) return;
      // If the store is refused, nothing else happens: no rewards, messages or sound.
      if (!store.set(
        player,
        state.with(
          id,
          quest.codex()
              .stream()
              .map(ContentReference::toString)
              .toList()
        )
      )) return;
      final List<Component> stacks = new ArrayList<>();
      quest.reward().forEach((rewardId, count) -> {
        final var item = BuiltInRegistries.f_257033_.m_6612_(
          new ResourceLocation(rewardId.namespace(), rewardId.path())
        );
        // An unknown reward item is logged and skipped. The quest stays completed and the other
        // rewards are still given.
        if (item.isEmpty()) {
          TelretraMod.LOGGER.warn(
            "Quest {}: unknown reward item {}, skipped", quest.id(), rewardId
          );
          return;
        }
        var left = count;
        // The count is given in pieces no larger than the cap read from the item. A cap of 64 and
        // a count of 100 give 64, then 36.
        while (left > 0) {
          final var stack = Math.min(left, item.get().m_7968_().m_41741_());
          player.m_150109_().m_150079_(new ItemStack(item.get(), stack));
          left -= stack;
        }
        // The message shows the full count, not the pieces.
        stacks.add(
          Texts.translatable(
            STACK_KEY,
            item.get().m_7626_(new ItemStack(item.get())),
            count
          )
        );
      });
      Compat.tell(
        player,
        Texts.translatable(
          COMPLETED_KEY,
          title(player, quest),
          ComponentUtils.m_178433_(stacks, ComponentUtils.f_178421_)
        )
      );
      final var unlocked = Quest.available(
        quests,
        store.get(player).done()
      )
          .stream()
          .filter(next -> !before.contains(next))
          .toList();
      if (!unlocked.isEmpty()) Compat.tell(
        player,
        Texts.translatable(UNLOCKED_KEY, titles(player, unlocked))
      );
      Levels.of(player).m_5594_(
        null,
        player.m_20183_(),
        SoundEvents.f_12275_,
        SoundSource.PLAYERS,
        0.75F,
        1.0F
      );
      PlaytestLog.global().questCompleted(
        LevelAutomata.tickOf(Levels.of(player)),
        player.m_20148_(),
        quest.id()
      );
      // Advancements are replayed from the stored done set, so quests_all fires once the last
      // quest is done.
      TelretraAdvancements.quests(player, store.get(player).done(), quests);
    }

    // The quest's title, formatted for the player.
    private static Component title(final ServerPlayer player, final Quest quest) {
      // The title is a literal, formatted with no arguments.
      return ComponentMessages.forPlayer(player)
          .literal(quest.title(), Map.of());
    }

    private static Component titles(
      final ServerPlayer player,
      final List<Quest> quests
    ) {
      return ComponentUtils.m_178433_(
        quests.stream()
            .map(quest -> title(player, quest))
            .toList(),
        ComponentUtils.f_178421_
      );
    }
}
