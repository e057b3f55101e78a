/*
 * Sealed set of folded constant kinds, each carrying its C type and spelling.
 */
package telretra.lang.sema;

import telretra.lang.types.CType;

public sealed interface ConstantValue
    permits IntegerValue, FloatingValue, AddressValue, NullPointerValue {

    CType type();

    /** Whether this value is zero. */
    boolean isZero();

    String spelling();
}
