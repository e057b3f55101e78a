package telretra.content;

import java.util.Comparator;

/**
 * A namespaced content identifier, {@code namespace:path}, following the
 * resource-location rules of the game: a namespace of {@code [a-z0-9_.-]} and a
 * path that may also hold {@code /}.
 *
 * <p>Ids order by namespace, then path.
 *
 * @param namespace the owning pack namespace, such as {@code telretra}
 * @param path the id within the namespace, such as {@code act1/ch1/first_steps}
 */
public record ContentId(String namespace, String path) implements Comparable<ContentId> {

    /** The namespace a bare path belongs to. */
    public static final String DEFAULT_NAMESPACE = "telretra";

    private static final Comparator<ContentId> ORDER =
            Comparator.comparing(ContentId::namespace).thenComparing(ContentId::path);

    public ContentId {
        if (namespace.isEmpty() || !namespace.chars().allMatch(ContentId::namespaceChar))
            throw new IllegalArgumentException("Invalid namespace '" + namespace + "' in '" + namespace + ":" + path + "'");
        if (path.isEmpty() || !path.chars().allMatch(c -> namespaceChar(c) || c == '/'))
            throw new IllegalArgumentException("Invalid path '" + path + "' in '" + namespace + ":" + path + "'");
    }

    /**
     * Parses {@code namespace:path}; a bare path belongs to
     * {@value #DEFAULT_NAMESPACE}.
     *
     * @throws IllegalArgumentException when the text is not a valid id
     */
    public static ContentId parse(String text) {
        int colon = text.indexOf(':');
        if (colon < 0)
            return new ContentId(DEFAULT_NAMESPACE, text);
        return new ContentId(text.substring(0, colon), text.substring(colon + 1));
    }

    private static boolean namespaceChar(int c) {
        return (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_' || c == '-' || c == '.';
    }

    @Override
    public int compareTo(ContentId other) {
        return ORDER.compare(this, other);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
