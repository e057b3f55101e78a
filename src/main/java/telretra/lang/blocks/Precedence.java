package telretra.lang.blocks;

import java.util.Map;
import java.util.Optional;

import telretra.lang.ast.BinaryOperator;
import telretra.lang.lex.Punctuator;

/** How tightly binary operator blocks bind. */
final class Precedence {

  /** The {@code <iso646.h>} spellings of binary operators, mapped to their punctuators. */
  private static final Map<String, String> ISO646 =
      Map.of(
          "and", "&&",
          "or", "||",
          "bitand", "&",
          "bitor", "|",
          "xor", "^",
          "not_eq", "!=");

  private Precedence() {
  }

  /** The precedence of the operator named {@code spelling}, or empty. */
  static Optional<Integer> binary(String spelling) {
    // An iso646 word is first mapped to its punctuator, so "and" ranks like "&&". Any other
    // spelling is looked up as it stands.
    return Punctuator.of(ISO646.getOrDefault(spelling, spelling))
        .flatMap(BinaryOperator::of)
        .map(BinaryOperator::precedence);
  }

  /**
   * The precedence {@code block} binds at: its operator's if a binary, 0 if that operator is
   * unknown, the maximum for every other kind.
   */
  static int level(Block block) {
    if (block.kind() != BlockKind.BINARY) {
      return Integer.MAX_VALUE; // everything else binds the tightest
    }
    // A BINARY block without an operator field looks up the empty string, finds nothing, and binds
    // loosest at 0.
    return binary(block.field(FieldRole.OPERATOR).map(Field::text).orElse("")).orElse(0);
  }

  /**
   * The level a child must reach to fill {@code role}. Binary operators associate to the left, so
   * the right operand of a tie must bind tighter.
   */
  static int operand(int level, SlotRole role) {
    // For example, at level 5 the right operand needs at least 6. A tied right operand such as a -
    // (b - c) therefore keeps its grouping, while a tied left operand does not need it.
    return level + (role == SlotRole.RIGHT ? 1 : 0);
  }
}
