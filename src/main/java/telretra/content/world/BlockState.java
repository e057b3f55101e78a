package telretra.content.world;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import telretra.content.ContentId;

/**
 * {@link ContentId} and block-state properties.
 *
 * @param properties string key to string value; the compact constructor freezes
 *     it and sorts its keys, so the state has no spelling but one
 */
public record BlockState(ContentId id, Map<String, String> properties) {

    /**
     * isAir compares with equals, so an air state that carries any property does not count as air.
     */
    public static final BlockState AIR = new BlockState(new ContentId("minecraft", "air"));

    /**
     * Keys and values must be non-empty and use only lower-case letters, digits and underscores.
     */
    private static final Pattern TOKEN = Pattern.compile("[a-z0-9_]+");

    public BlockState {
        for (var property : properties.entrySet()) {
            if (!TOKEN.matcher(property.getKey()).matches()
                    || !TOKEN.matcher(property.getValue()).matches())
                throw new IllegalArgumentException(
                        "Invalid block-state property: '" + property.getKey() + "=" + property.getValue() + "'");
        }
        // Sorting the keys makes states with the same properties equal whatever order they were
        // given in, and makes them print the same.
        properties = Collections.unmodifiableMap(new TreeMap<>(properties));
    }

    /** A state with no properties given. */
    public BlockState(ContentId id) { this(id, Map.of()); }

    /**
     * Parses {@code oak_sapling} or {@code minecraft:oak_sapling[stage=1]}, a bare
     * path defaulting to {@code minecraft}.
     */
    public static BlockState of(String text) {
        int bracket = text.indexOf('[');
        String identifier = bracket < 0 ? text : text.substring(0, bracket);
        var id = identifier.indexOf(':') < 0 ? new ContentId("minecraft", identifier)
                : ContentId.parse(identifier);
        if (bracket < 0)
            return new BlockState(id);

        if (!text.endsWith("]"))
            throw new IllegalArgumentException("Unclosed block-state properties: '" + text + "'");

        var properties = new TreeMap<String, String>();
        // The -1 limit keeps trailing empty pieces. "a=1," and "[]" each yield an empty pair,
        // which then fails the '=' check.
        for (var pair : text.substring(bracket + 1, text.length() - 1).split(",", -1)) {
            int equals = pair.indexOf('=');
            if (equals < 0)
                throw new IllegalArgumentException("Block-state property without '=': '" + text + "'");
            // put returns the previous value, so a non-null result means the key was given twice.
            if (properties.put(pair.substring(0, equals), pair.substring(equals + 1)) != null)
                throw new IllegalArgumentException("Block-state property named twice: '"
                        + pair.substring(0, equals) + "' in '" + text + "'");
        }
        return new BlockState(id, properties);
    }

    /** Whether the block standing in the world satisfies what this state asks:
     *  the same block, and every property this state names. */
    public boolean matches(BlockState actual) {
        // This is a subset test, and the actual state may carry more properties. PLANTED, which
        // names none, matches wheat of any age.
        return id.equals(actual.id) && actual.properties.entrySet().containsAll(properties.entrySet());
    }

    public boolean isAir() { return equals(AIR); }

    /** The text {@link #of} parses back. */
    public String toString() {
        if (properties.isEmpty())
            return id.toString();

        var text = new StringBuilder(id.toString()).append('[');
        properties.forEach((key, value) -> text.append(key).append('=').append(value).append(','));
        // The properties are non-empty here, so the last character is a trailing comma to
        // overwrite.
        text.setCharAt(text.length() - 1, ']');
        return text.toString();
    }
}
