package telretra.common.persistence;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.TreeSet;

import telretra.common.quest.QuestState;
import telretra.compat.codec.Codecs;

/**
 * Versioned codec for quest state. The sets ({@link QuestState}) are stored as lists and read back
 * into sorted sets.
 */
public final class QuestStateCodec {
    /** Schema version for {@link QuestState}. */
    public static final int SCHEMA_VERSION = 1;

    /** Codec for {@link QuestState}. */
    public static final Codec<QuestState> CODEC = Versioned.of(
            SCHEMA_VERSION,
            List.of(),
            RecordCodecBuilder.<QuestState>mapCodec(instance -> instance.group(
                    Codecs.optionalField(Codec.STRING.listOf(), "done", List.of()).forGetter(state -> List.copyOf(state.done())),
                    Codecs.optionalField(Codec.STRING.listOf(), "codex", List.of()).forGetter(state -> List.copyOf(state.codex()))
            ).apply(instance, (done, codex) -> new QuestState(new TreeSet<>(done), new TreeSet<>(codex))))
    ).codec();

    // Utility class: prevents accidental instantiation.
    private QuestStateCodec() {}
}
