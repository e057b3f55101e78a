/*
 * Links a register index to a source name, type spelling, declaration and scope spans, and a flag;
 * the shorter constructors fill missing spans with Span.NONE and the flag with false.
 */
package telretra.lang.bytecode;

import telretra.lang.source.Span;

/** Source mapping for a function-local register. */
public record RegisterDebugInfo(int register, String name, String typeSpelling, Span declaration, Span scope, boolean initialisedOnly) {
    public RegisterDebugInfo(int register, String name, String typeSpelling, Span declaration, Span scope) {
        this(register, name, typeSpelling, declaration, scope, false);
    }

    public RegisterDebugInfo(int register, String name, String typeSpelling, Span declaration) {
        this(register, name, typeSpelling, declaration, Span.NONE);
    }

    public RegisterDebugInfo(int register, String name, String typeSpelling) {
        this(register, name, typeSpelling, Span.NONE);
    }

    /**
     * Every shorter constructor delegates here, so all paths reject a negative register index.
     */
    public RegisterDebugInfo {
        if (register < 0) throw new IllegalArgumentException("Negative register index " + register + " for " + name);
    }
}
