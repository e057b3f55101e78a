package telretra.lang.sema;

/**
 * The value category of an expression.
 *
 * @see ExpressionInfo#category()
 */
public enum ValueCategory {
  /** The expression designates an object. */
  LVALUE,
  /** The expression has a value but designates no object. */
  RVALUE,
  /** The expression designates a function. */
  FUNCTION_DESIGNATOR
}
