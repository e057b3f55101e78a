package telretra.lang.api;

import java.util.List;

import telretra.lang.profile.LanguageStage;
import telretra.lang.vm.SyscallDescriptor;

/**
 * One API function as the compiler sees it, gathered in {@link ApiFunctions}.
 * A blocking function lasts at least one tick, a non-blocking one none;
 * {@link #name} and {@link #cost} come from the wrapped {@link #descriptor}.
 * {@link #models} is copied into an immutable list.
 */
public record ApiFunctionInfo(SyscallDescriptor descriptor, boolean blocking, int ticks, LanguageStage stage,
        String unlock, String codex, List<String> models) {

    /**
     * The duration must match blocking. A blocking function needs at least 1 tick and a
     * non-blocking one exactly 0, so a blocking call always advances time.
     */
    public ApiFunctionInfo {
        if (blocking && ticks < 1) {
            throw new IllegalArgumentException("Blocking function " + descriptor.name()
                    + " must last at least 1 tick, got " + ticks);
        }
        if (!blocking && ticks != 0) {
            throw new IllegalArgumentException("Non-blocking function " + descriptor.name()
                    + " has a duration of " + ticks + " ticks");
        }
        // List.copyOf detaches the list from the caller's and rejects null elements, keeping the
        // record immutable.
        models = List.copyOf(models);
    }

    /** The surface name, e.g. {@code bot.move}. */
    public String name() {
        return descriptor.name();
    }

    /** The cost from the descriptor. */
    public int cost() {
        return descriptor.cost();
    }
}
