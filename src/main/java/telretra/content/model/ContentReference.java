package telretra.content.model;

import java.util.Locale;

import telretra.content.ContentId;

/**
 * A typed link from content to content, written {@code <kind>:<id>}, such as
 * {@code mission:telretra:act1/first_steps} or {@code codex:loops}.
 *
 * @param kind what the target is
 * @param target the id of the linked content
 */
public record ContentReference(Kind kind, ContentId target) {

    /** The kinds of content a reference can point at. */
    public enum Kind {
        MISSION,
        SKILL,
        CODEX,
        RECIPE;

        /** The text before the first {@code :} of a reference. */
        public String prefix() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public static ContentReference mission(ContentId target) {
        return new ContentReference(Kind.MISSION, target);
    }

    public static ContentReference skill(ContentId target) {
        return new ContentReference(Kind.SKILL, target);
    }

    /**
     * Parses {@code <kind>:<id>}.
     *
     * @throws IllegalArgumentException on an unknown kind or a malformed id
     */
    public static ContentReference parse(String text) {
        int colon = text.indexOf(':');
        if (colon < 0)
            throw new IllegalArgumentException("Expected <kind>:<id>, got '" + text + "'");
        String prefix = text.substring(0, colon);
        for (Kind kind : Kind.values()) {
            if (kind.prefix().equals(prefix))
                return new ContentReference(kind, ContentId.parse(text.substring(colon + 1)));
        }
        throw new IllegalArgumentException("Unknown reference kind '" + prefix + "' in '" + text + "'");
    }

    @Override
    public String toString() {
        return kind.prefix() + ":" + target;
    }
}
