/*
 * Creates fixed-size executor pools for VM work, building their threads through RuntimeCompat's
 * platform builder with the shared name prefix and the daemon flag set.
 */
package telretra.content.runtime;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import telretra.compat.RuntimeCompat;

/** VM worker-thread defaults. */
public final class VmWorkers {
    public static final String THREAD_PREFIX = "Telretra-VM-Worker-";
    /**
     * Never above four: two processors give 2, sixteen give 4.
     */
    public static final int DEFAULT_SIZE = Math.min(4, Runtime.getRuntime().availableProcessors());

    private VmWorkers() {}

    public static ExecutorService newPool(int size) {
        return Executors.newFixedThreadPool(size,
                RuntimeCompat.ofPlatform().name(THREAD_PREFIX, 0L).daemon(true).factory());
    }
}
