package telretra.lang.sema;

import java.math.BigInteger;
import java.util.List;

import org.jspecify.annotations.Nullable;

import telretra.lang.ast.CaseLabel;
import telretra.lang.ast.DefaultLabel;
import telretra.lang.types.CType;

/**
 * The computed dispatch table of a switch statement.
 *
 * @param controllingType the type of the controlling expression
 * @param cases the case labels with their constant values
 * @param defaultLabel the default label, or {@code null} when there is none
 */
public record SwitchTable(
    CType controllingType, List<SwitchTable.Case> cases, @Nullable DefaultLabel defaultLabel) {

  /**
   * A case label with its constant value.
   *
   * @param value the value of the label's constant expression
   * @param label the case label
   */
  public record Case(BigInteger value, CaseLabel label) {}

  /** Keeps an immutable copy of the cases. */
  public SwitchTable {
    // An immutable copy, so later changes to the caller's list do not reach the table. Null cases
    // or elements throw NullPointerException.
    cases = List.copyOf(cases);
  }

  /** Tells whether the switch statement has a default label. */
  public boolean hasDefault() {
    return defaultLabel != null;
  }
}
