package telretra.common.mirror;

/**
 * Decides whether the mirror may be used at all, as a pure function of the facts passed in.
 */
public final class MirrorActivation {

    private MirrorActivation() {}

    /**
     * Whether the mirror is usable in this process for this owner.
     *
     * @param integrated the server is an integrated one
     * @param published  the terminal has been published
     * @param configFlag the mirror's config value
     *
     * @return {@code true} when the server is integrated, the terminal is not published, and the config
     *         flag is set
     */
    public static boolean enabled(boolean integrated, boolean published, boolean configFlag) {
        // All three must hold. A published terminal turns the mirror off even on an integrated
        // server with the flag set.
        return integrated && !published && configFlag;
    }
}
