package telretra.lang.edit;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Extra context attached to a diagnostic.
 *
 * @param path      source path for the related location
 * @param range     related source range
 * @param name      the code identifying the related fact
 * @param arguments the values needed to render the related fact
 */
public record RelatedInformation(
        String path,
        Range range,
        String name,
        Map<String, Object> arguments) {

    /**
     * Copies the arguments in the caller's order and wraps the copy read-only, so later changes to
     * the passed map do not show here.
     */
    public RelatedInformation {
        arguments = Collections.unmodifiableMap(new LinkedHashMap<>(arguments));
    }
}
