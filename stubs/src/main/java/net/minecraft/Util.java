// Stand-in for Minecraft's Util: the clock and the background executor.
package net.minecraft;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Util {
    /**
     * Unbounded cached pool; Minecraft's worker pool is sized by processor count.
     */
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "Worker");
        thread.setDaemon(true);
        return thread;
    });

    private Util() {
    }

    public static long m_137550_() {
        return System.nanoTime() / 1_000_000L;
    }

    public static ExecutorService m_183991_() {
        return BACKGROUND;
    }
}
