package telretra.common.persistence;

import com.mojang.serialization.Codec;

import java.util.List;

import telretra.common.TelretraMod;
import telretra.common.quest.QuestState;
import telretra.compat.codec.Codecs;
import telretra.content.progression.PlayerProgress;

/**
 * The player data Telretra keeps. Each slot's version lives in its payload; slots this build cannot
 * read degrade to read-only.
 */
public final class PlayerSlots {
    /** Player-wide progression (unlocks, completed missions, starting level, active session). */
    public static final PlayerSlot<PlayerProgress> PROGRESS =
            PlayerSlot.declare(TelretraMod.id("progress"), PlayerProgressCodec.CODEC, PlayerProgress.empty());
    /** Side-quest completions and Codex discoveries. */
    public static final PlayerSlot<QuestState> QUESTS =
            PlayerSlot.declare(TelretraMod.id("quests"), QuestStateCodec.CODEC, QuestState.empty());
    /** Ids of the code the player has learned, stored under {@code learned}. */
    public static final PlayerSlot<List<String>> CODE_LIBRARY = PlayerSlot.declare(
            TelretraMod.id("code_library"),
            Versioned.of(1, List.of(), Codecs.optionalField(Codec.STRING.listOf(), "learned", List.<String>of())).codec(),
            List.of()
    );

    // Utility class: prevents accidental instantiation.
    private PlayerSlots() {}

    /**
     * Installs the platform storage and wires every slot to it.
     *
     * @param factory platform-provided storage that creates a {@link PlayerSlot.Cell} per slot
     */
    public static void install(final PlayerSlot.Factory factory) {
        // Every slot declared above must be bound here. A slot left out throws
        // NullPointerException on its first access. Each bind asks the factory for a new cell.
        PROGRESS.bind(factory);
        QUESTS.bind(factory);
        CODE_LIBRARY.bind(factory);
    }
}
