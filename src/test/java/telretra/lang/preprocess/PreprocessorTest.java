/*
 * Runs preprocessed programs and compares their console output, so each directive is judged by
 * which puts calls survive. The first test covers #if, #elif, #else, #ifdef, #ifndef, #undef and
 * nesting. The second covers function-like macros, stringizing, token pasting, rescanning,
 * self-reference and __VA_OPT__.
 */
package telretra.lang.preprocess;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import telretra.lang.Programs;

class PreprocessorTest {

  @Test
  void conditionalsKeepOnlyTheTakenBranches() {
    // Trace: LEVEL is 2, so #elif is taken. MISSING is never defined. After #undef the #ifndef
    // holds. #if 0 skips the #error, and LEVEL is defined, so #else runs, where (2 * 3) % 4 is 2
    // and "nested" prints.
    String output = Programs.output("""
        #include <stdio.h>
        #define LEVEL 2
        #define FEATURE
        int main(void) {
        #if LEVEL > 2
            puts("high");
        #elif LEVEL == 2 && defined(FEATURE)
            puts("two with feature");
        #else
            puts("low");
        #endif
        #ifdef MISSING
            puts("missing");
        #endif
        #undef FEATURE
        #ifndef FEATURE
            puts("undefined");
        #endif
        #if 0
        #error never reached
        #elif !defined LEVEL
            puts("no level");
        #else
        #  if (LEVEL * 3) % 4 == 2
            puts("nested");
        #  endif
        #endif
            return 0;
        }
        """);

    assertEquals("two with feature\nundefined\nnested\n", output);
  }

  @Test
  void macrosExpandWithArgumentsStringizingPastingAndRescanning() {
    // SQUARE(1 + 2) keeps its parentheses and gives 9. GLUE pastes value12 (7), and TWICE yields
    // SQUARE(SQUARE(2)) = 16. The self macro is not expanded again inside itself, so it becomes 5
    // + 1 = 6. With no variadic arguments, __VA_OPT__ drops the comma.
    String output = Programs.output("""
        #include <stdio.h>
        #define SQUARE(x) ((x) * (x))
        #define SHOW(expr) printf("%s = %d\\n", #expr, expr)
        #define GLUE(a, b) a ## b
        #define TWICE(f, x) f(f(x))
        #define LOG(format, ...) printf(format __VA_OPT__(,) __VA_ARGS__)
        int main(void) {
            int value12 = 7;
            int self = 5;
        #define self self + 1
            SHOW(SQUARE(1 + 2));
            SHOW(GLUE(value, 12));
            SHOW(TWICE(SQUARE, 2));
            SHOW(self);
            LOG("plain\\n");
            LOG("%d-%d\\n", 3, 4);
            return 0;
        }
        """);

    assertEquals("""
        SQUARE(1 + 2) = 9
        GLUE(value, 12) = 7
        TWICE(SQUARE, 2) = 16
        self = 6
        plain
        3-4
        """, output);
  }
}
