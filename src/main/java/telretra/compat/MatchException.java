package telretra.compat;

/** Counterpart of the platform's {@code MatchException}. */
public final class MatchException extends RuntimeException {
    private static final long serialVersionUID = 0L;

    /**
     * Keeps the given message and cause.
     */
    public MatchException(String message, Throwable cause) {
        super(message, cause);
    }
}
