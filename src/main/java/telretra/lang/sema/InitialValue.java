package telretra.lang.sema;

import org.jspecify.annotations.Nullable;

import telretra.lang.ast.Expression;
import telretra.lang.lex.StringLiteral;

/** The value one {@link InitialWrite} stores: an expression's value, or a string literal's code units. */
public sealed interface InitialValue {

  /**
   * The value of an initializer expression.
   *
   * @param expression the initializer expression
   * @param constant its value converted to the written type, or {@code null} when not a constant
   */
  record ExpressionValue(Expression expression, @Nullable ConstantValue constant) implements InitialValue {}

  /**
   * The leading code units of a string literal initializing a character array.
   *
   * @param literal the (concatenated) literal
   * @param copiedUnits how many of its code units, terminator included, fit the array
   */
  record StringValue(StringLiteral literal, long copiedUnits) implements InitialValue {}
}
