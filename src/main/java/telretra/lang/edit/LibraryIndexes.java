/*
 * Turns the host-library metadata documents shipped as classpath JSON resources into
 * LibraryFunction lists, and builds the shared standard index from three of them. parse checks the
 * shape as it goes: a root object with a functions array, and in each function a name, a
 * signature, an optional unlock reference, a cost and per-language summary and block texts. A
 * function without its own header takes the header set at document level. Shape errors are raised
 * as IllegalArgumentException, and load turns them into IllegalStateException naming the resource,
 * so a bad resource fails the first call to standard().
 */
package telretra.lang.edit;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * The host-library metadata shipped as resources.
 */
public final class LibraryIndexes {

    /**
     * Absolute classpath directory, so each resource resolves to a path such as
     * /telretra/lang/api/bot.json whatever the calling package.
     */
    private static final String RESOURCE_DIRECTORY = "/telretra/lang/api/";

    /**
     * The three resources are only read and parsed when standard() first touches Holder, because
     * the JVM initialises a nested class on first use, and that happens once per class loader.
     */
    private static final class Holder {
        /**
         * bot and world share the doc.api. key prefix and libc uses doc.libc., so a libc function
         * named puts gets the key doc.libc.puts.
         */
        static final InMemoryLibraryIndex STANDARD = InMemoryLibraryIndex.of(load("bot.json", "doc.api."))
                .plus(load("world.json", "doc.api."))
                .plus(load("libc.json", "doc.libc."));
    }

    private LibraryIndexes() {
    }

    /** The {@code bot}, {@code world} and {@code libc} function metadata, shared. */
    public static InMemoryLibraryIndex standard() {
        return Holder.STANDARD;
    }

    /** Parse one library document. */
    public static List<LibraryFunction> parse(String json, String docKeyPrefix) {
        Map<String, @Nullable Object> root = object(Json.parse(json), "document");
        @Nullable String defaultHeader = optionalString(root, "header");
        List<LibraryFunction> functions = new ArrayList<>();
        for (Object element : list(root.get("functions"), "functions")) {
            Map<String, @Nullable Object> function = object(element, "function");
            String name = string(function, "name");
            @Nullable String header = optionalString(function, "header");
            // The function's own header wins, then the document header; if neither is present the
            // entry is rejected rather than stored with no header.
            if (header == null) {
                header = defaultHeader;
            }
            if (header == null) {
                throw new IllegalArgumentException("Function " + name + " has no header");
            }
            functions.add(new LibraryFunction(
                    name, header,
                    string(function, "signature"),
                    docKeyPrefix + name,
                    optionalString(function, "unlock"),
                    cost(function, name),
                    texts(function, "summary", name),
                    texts(function, "block", name)));
        }
        // The caller gets an unmodifiable list, so a parsed document cannot be altered after the
        // fact.
        return List.copyOf(functions);
    }

    private static List<LibraryFunction> load(String resource, String docKeyPrefix) {
        // try-with-resources closes the stream even when parsing throws; a null stream means the
        // resource is not on the classpath.
        try (InputStream in = LibraryIndexes.class.getResourceAsStream(RESOURCE_DIRECTORY + resource)) {
            if (in == null) {
                throw new IllegalStateException("Missing library metadata " + resource);
            }
            return parse(new String(in.readAllBytes(), StandardCharsets.UTF_8), docKeyPrefix);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read library metadata " + resource, e);
        } catch (IllegalArgumentException e) {
            throw new IllegalStateException("Malformed library metadata " + resource, e);
        }
    }

    /**
     * Returns an empty map when the member is absent; otherwise every value must be a string, and
     * languages keep the document's order.
     */
    private static Map<String, String> texts(Map<String, @Nullable Object> function, String member, String name) {
        Map<String, String> texts = new LinkedHashMap<>();
        Object value = function.get(member);
        if (value != null) {
            object(value, member + " of " + name).forEach((language, text) -> {
                if (text instanceof String line) {
                    texts.put(language, line);
                } else {
                    throw new IllegalArgumentException(member + " " + language + " of " + name + " is not a string");
                }
            });
        }
        return texts;
    }

    private static int cost(Map<String, @Nullable Object> function, String name) {
        Object cost = function.get("cost");
        if (cost == null) {
            return 0;
        }
        // Only a Long from 0 to Integer.MAX_VALUE is accepted, so 3 gives 3, while -1, 2147483648
        // or a value of any other type throws; an absent cost counts as 0.
        if (cost instanceof Long value && value >= 0 && value <= Integer.MAX_VALUE) {
            return (int) value.longValue();
        }
        throw new IllegalArgumentException("Cost of " + name + " is not a non-negative integer");
    }

    /**
     * Keys are turned into strings with String.valueOf and copied in order into a fresh map that
     * callers may read freely.
     */
    private static Map<String, @Nullable Object> object(@Nullable Object value, String what) {
        if (value instanceof Map<?, ?> map) {
            Map<String, @Nullable Object> members = new LinkedHashMap<>();
            map.forEach((key, member) -> members.put(String.valueOf((Object) key), member));
            return members;
        }
        throw new IllegalArgumentException("Expected an object for " + what);
    }

    private static List<?> list(@Nullable Object value, String what) {
        if (value instanceof List<?> elements) {
            return elements;
        }
        throw new IllegalArgumentException("Expected an array for " + what);
    }

    private static String string(Map<String, @Nullable Object> object, String member) {
        String value = optionalString(object, member);
        if (value == null) {
            throw new IllegalArgumentException("Missing string member " + member);
        }
        return value;
    }

    /**
     * An absent member and one mapped to null both give null, so string() reports them the same
     * way as missing.
     */
    private static @Nullable String optionalString(Map<String, @Nullable Object> object, String member) {
        Object value = object.get(member);
        if (value == null) {
            return null;
        }
        if (value instanceof String text) {
            return text;
        }
        throw new IllegalArgumentException("Member " + member + " is not a string");
    }
}
