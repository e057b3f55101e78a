package telretra.lang.bytecode;

/**
 * One finding of the {@link Verifier}: the rule broken, where, and a message.
 *
 * @param function index of the offending function, or {@code -1} for
 *                 program-level problems
 * @param pc       absolute instruction position, or {@code -1} when not
 *                 instruction-specific
 */
public record VerificationProblem(int function, int pc, VerificationRule rule, String message) {

    /**
     * For example "CALL_WINDOW in function 2 at pc 17: message"; a -1 function or pc leaves that
     * part out.
     */
    @Override
    public String toString() {
        var text = new StringBuilder(rule.name());
        if (function >= 0) {
            text.append(" in function ").append(function);
        }
        if (pc >= 0) {
            text.append(" at pc ").append(pc);
        }
        return text.append(": ").append(message).toString();
    }
}
