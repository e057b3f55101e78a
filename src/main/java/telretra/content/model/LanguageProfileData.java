package telretra.content.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

import telretra.content.ContentId;

/**
 * A language profile as a pack declares it, before it is turned into a
 * runtime profile.
 *
 * @param parent the profile this one extends (JSON {@code extends}), or none
 * @param features the language features it allows
 * @param headers the standard headers it allows
 * @param functions the library and API functions it allows
 * @param unlocks per feature, header or function, the profile that unlocks it
 * @param alternatives per locked feature, the allowed feature to suggest instead
 */
public record LanguageProfileData(int schemaVersion, ContentId id, @Nullable ContentId parent, List<String> features,
        List<String> headers, List<String> functions, Map<String, ContentId> unlocks, Map<String, String> alternatives) {

    public static final int CURRENT_SCHEMA_VERSION = 1;

    public LanguageProfileData {
        features = List.copyOf(features);
        headers = List.copyOf(headers);
        functions = List.copyOf(functions);
        unlocks = Collections.unmodifiableMap(new LinkedHashMap<>(unlocks));
        alternatives = Collections.unmodifiableMap(new LinkedHashMap<>(alternatives));
    }
}
