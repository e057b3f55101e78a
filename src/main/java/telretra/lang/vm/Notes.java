/*
 * Turns a flat name, value, name, value sequence into an ordered map for diagnostic notes.
 */
package telretra.lang.vm;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the argument maps of diagnostic notes from name/value pairs.
 */
final class Notes {

    private Notes() {
    }

    /**
     * A repeated name keeps its first position but takes the later value. An odd count throws, as
     * does a non-String name, e.g. arguments(1, "x") fails at index 0.
     */
    static Map<String, Object> arguments(Object... namesAndValues) {
        if (namesAndValues.length % 2 != 0) {
            throw new IllegalArgumentException("Arguments must be name/value pairs");
        }
        Map<String, Object> arguments = new LinkedHashMap<>();
        for (int index = 0; index < namesAndValues.length; index += 2) {
            if (!(namesAndValues[index] instanceof String name)) {
                throw new IllegalArgumentException(
                        "Argument name at index " + index + " is not a string");
            }
            arguments.put(name, namesAndValues[index + 1]);
        }
        return arguments;
    }
}
