package telretra.lang.parse;

/**
 * Control transfer out of a parse error, not an escaping bug. Caught at declaration boundaries and synchronization
 * points.
 */
final class ParseAbort extends RuntimeException {
    private static final long serialVersionUID = 1L;

    ParseAbort() {
        // No message or cause, and suppression and the stack trace are disabled, since one is
        // thrown for every parse error.
        super(null, null, false, false);
    }
}
