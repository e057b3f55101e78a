package telretra.lang.vm;

/** The shadow states a memory byte can be in, each with its stored code. */
public enum ShadowState {
    /**
     * Codes are the stored form, so changing one changes how already stored bytes are read.
     */
    UNINITIALISED((byte) 0),

    INITIALISED((byte) 1),

    RED_ZONE((byte) 2),

    QUARANTINED((byte) 3),

    UNMAPPED((byte) 4);

    private final byte code;

    ShadowState(byte code) {
        this.code = code;
    }

    public byte code() {
        return code;
    }

    /**
     * Any code outside 0 to 4 throws.
     */
    public static ShadowState fromCode(byte code) {
        for (ShadowState state : values()) {
            if (state.code == code) {
                return state;
            }
        }
        throw new IllegalArgumentException("Unknown shadow state " + code);
    }
}
