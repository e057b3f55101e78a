package telretra.lang.api;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import telretra.lang.api.generated.BotApi;
import telretra.lang.api.generated.WorldApi;

/**
 * The function API — the stems and their functions, taken from
 * {@link BotApi} ({@code bot}) and {@link WorldApi} ({@code world}).
 */
public final class ApiFunctions {

    private ApiFunctions() {}

    /**
     * The order here sets both the order of ALL and stemOf's answer if two stems ever declared the
     * same name, since bot is checked first.
     */
    private static final List<Map.Entry<String, List<ApiFunctionInfo>>> HEADERS = List.of(
            Map.entry("bot", BotApi.ALL),
            Map.entry("world", WorldApi.ALL));

    /**
     * Built during class initialisation from BotApi.ALL and WorldApi.ALL, with bot functions
     * first.
     */
    public static final List<ApiFunctionInfo> ALL = HEADERS.stream()
            .flatMap(header -> header.getValue().stream())
            .toList();

    /** The stem declaring the function {@code name}, empty for an unknown function. */
    public static Optional<String> stemOf(String name) {
        // A linear scan over every function on each call. An unknown name gives empty rather than
        // throwing.
        return HEADERS.stream()
                .filter(header -> header.getValue().stream().anyMatch(info -> info.name().equals(name)))
                .map(Map.Entry::getKey)
                .findFirst();
    }
}
