/*
 * Holds the mod namespace, one shared logger and a cache of resource ids keyed by path, plus a
 * setup hook that only logs.
 */
package telretra.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loader-independent entry point.
 */
public final class TelretraMod {
    public static final String MOD_ID = "telretra";

    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    private static final Map<String, ResourceLocation> IDS = new ConcurrentHashMap<>();

    private TelretraMod() {
    }

    /**
     * A resource id on this mod's namespace, memoized per path.
     */
    public static ResourceLocation id(String path) {
        // computeIfAbsent on the concurrent map builds each id once per path, so repeated calls
        // with the same path return the same instance.
        return IDS.computeIfAbsent(path, p -> new ResourceLocation(MOD_ID, p));
    }

    /** Loader-independent setup. */
    public static void initialize() {
        LOGGER.info("Telretra initialising (loader-independent part)");
    }
}
