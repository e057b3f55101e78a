/*
 * Binds the ASCII classify-and-convert functions into the VM syscall table. Each function takes
 * one int argument and is charged the fixed Costs.CTYPE cycles. The classifiers go through
 * predicate, which turns the boolean test into a C int of 1 or 0. tolower and toupper return the
 * converted character directly.
 */
package telretra.lang.libc;

import telretra.lang.vm.SyscallTable;

/**
 * The `ctype.h` functions over the ASCII table.
 *
 * Each classification is true only for ASCII members of its class, so any value outside
 * 0..127 classifies false. `tolower` and `toupper` shift only the ASCII letters and return
 * every other value unchanged.
 */
final class Ctype {

  private Ctype() {}

  static boolean isSpace(int c) {
    // The range '\t'..'\r' (9..13) covers tab, newline, vertical tab, form feed and carriage
    // return.
    return c == ' ' || c >= '\t' && c <= '\r';
  }

  static boolean isBlank(int c) {
    return c == ' ' || c == '\t';
  }

  static boolean isDigit(int c) {
    return c >= '0' && c <= '9';
  }

  static boolean isUpper(int c) {
    return c >= 'A' && c <= 'Z';
  }

  static boolean isLower(int c) {
    return c >= 'a' && c <= 'z';
  }

  static boolean isAlpha(int c) {
    return isUpper(c) || isLower(c);
  }

  static boolean isAlnum(int c) {
    return isAlpha(c) || isDigit(c);
  }

  static boolean isXdigit(int c) {
    return isDigit(c) || c >= 'a' && c <= 'f' || c >= 'A' && c <= 'F';
  }

  static boolean isCntrl(int c) {
    // Control characters are 0..31 plus DEL (127). Negative values fall outside both tests.
    return c >= 0 && c < 0x20 || c == 0x7f;
  }

  static boolean isPrint(int c) {
    return c >= 0x20 && c < 0x7f;
  }

  /**
   * This is isPrint without the space (0x20), so a space is printable but not graphic.
   */
  static boolean isGraph(int c) {
    return c > 0x20 && c < 0x7f;
  }

  /** Graphic and not alphanumeric, as in the `C` locale. */
  static boolean isPunct(int c) {
    return isGraph(c) && !isAlnum(c);
  }

  static int toLower(int c) {
    // Letters are 32 apart in ASCII, so 'A' (65) becomes 'a' (97).
    return isUpper(c) ? c + ('a' - 'A') : c;
  }

  static int toUpper(int c) {
    return isLower(c) ? c - ('a' - 'A') : c;
  }

  static void bind(SyscallTable.Builder builder) {
    predicate(builder, "isalnum", Ctype::isAlnum);
    predicate(builder, "isalpha", Ctype::isAlpha);
    predicate(builder, "isblank", Ctype::isBlank);
    predicate(builder, "iscntrl", Ctype::isCntrl);
    predicate(builder, "isdigit", Ctype::isDigit);
    predicate(builder, "isgraph", Ctype::isGraph);
    predicate(builder, "islower", Ctype::isLower);
    predicate(builder, "isprint", Ctype::isPrint);
    predicate(builder, "ispunct", Ctype::isPunct);
    predicate(builder, "isspace", Ctype::isSpace);
    predicate(builder, "isupper", Ctype::isUpper);
    predicate(builder, "isxdigit", Ctype::isXdigit);
    builder.bind(
        "tolower",
        1,
        Costs.CTYPE,
        "int tolower(int c)",
        context -> context.result(toLower(context.intArgument(0))));
    builder.bind(
        "toupper",
        1,
        Costs.CTYPE,
        "int toupper(int c)",
        context -> context.result(toUpper(context.intArgument(0))));
  }

  /**
   * Adapts a boolean test to a C int result of 1 or 0. The signature text is built from the name,
   * for example "int isdigit(int c)".
   */
  private static void predicate(
      SyscallTable.Builder builder, String name, Predicate predicate) {
    builder.bind(
        name,
        1,
        Costs.CTYPE,
        "int " + name + "(int c)",
        context -> context.result(predicate.test(context.intArgument(0)) ? 1L : 0L));
  }

  /**
   * Takes a primitive int so that the static int tests can be passed as method references without
   * boxing.
   */
  private interface Predicate {
    boolean test(int c);
  }
}
