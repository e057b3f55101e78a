// Stand-in for Minecraft's GsonHelper: typed reads from JSON objects.
package net.minecraft.util;

import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

public final class GsonHelper {
    private GsonHelper() {
    }

    public static String m_13906_(JsonObject json, String key) {
        if (!json.has(key) || !json.get(key).isJsonPrimitive()) {
            throw new JsonSyntaxException("Missing " + key + ", expected to find a string");
        }
        return json.get(key).getAsString();
    }

    /**
     * A numeric string such as "5" passes here; the game accepts only JSON numbers.
     */
    public static int m_13824_(JsonObject json, String key, int fallback) {
        if (!json.has(key)) {
            return fallback;
        }
        try {
            return json.get(key).getAsInt();
        } catch (RuntimeException e) {
            throw new JsonSyntaxException("Expected " + key + " to be an int", e);
        }
    }
}
