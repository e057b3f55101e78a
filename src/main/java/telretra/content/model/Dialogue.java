package telretra.content.model;

import java.util.List;
import java.util.Locale;

import telretra.content.ContentId;
import telretra.i18n.MessageKey;

/**
 * Lines a character says, such as a mission's intro.
 *
 * @param speaker who speaks; the key {@code dialogue.speaker.<jsonName>} shows a line as theirs, its {@code text} argument
 * @param lines the keys of the lines, in order
 * @param skippable whether the player may skip it
 */
public record Dialogue(int schemaVersion, ContentId id, Speaker speaker, List<MessageKey> lines, boolean skippable) {

    public static final int CURRENT_SCHEMA_VERSION = 1;

    /** Who speaks a dialogue. */
    public enum Speaker {
        NARRATOR,
        ENGINEER,
        AUTOMATON;

        public String jsonName() {
            return name().toLowerCase(Locale.ROOT);
        }

        public static Speaker fromJson(String name) {
            return valueOf(name.toUpperCase(Locale.ROOT));
        }
    }

    public Dialogue {
        lines = List.copyOf(lines);
    }

    /** The id of the dialogue a mission opens with: {@code <ns>:<path>_intro}. */
    public static ContentId introOf(ContentId mission) {
        return new ContentId(mission.namespace(), mission.path() + "_intro");
    }
}
