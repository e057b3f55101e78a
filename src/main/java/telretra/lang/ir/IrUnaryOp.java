/*
 * Unary operators with their printed spelling; NEG is accepted for every representation, while NOT
 * is accepted only for integer types.
 */
package telretra.lang.ir;

/** Per-representation unary operators. */
public enum IrUnaryOp {
    NEG("neg"),
    NOT("not");

    private final String spelling;

    IrUnaryOp(String spelling) {
        this.spelling = spelling;
    }

    public String spelling() {
        return spelling;
    }

    public boolean supports(IrType type) {
        return this == NEG || type.isInteger();
    }
}
