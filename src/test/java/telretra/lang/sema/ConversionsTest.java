/*
 * Checks C integer promotion and the usual arithmetic conversions through printed results. The
 * tests cover narrow operands widened to int, wrapping to unsigned and narrower types, and
 * signed-versus-unsigned comparison. They also cover truncating float-to-int casts and division
 * toward zero.
 */
package telretra.lang.sema;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import telretra.lang.Programs;

class ConversionsTest {

  @Test
  void narrowOperandsPromoteToInt() {
    // The operands are promoted to int before arithmetic: 200 + 100 is 300 and 0x80 << 1 is 256,
    // neither wrapped to a byte. 'a' + 1 is 98, and sizeof(a + b) is 4 because the sum has type
    // int.
    String output = Programs.output("""
        #include <stdio.h>
        int main(void) {
            unsigned char a = 200, b = 100;
            unsigned char c = 0x80;
            char letter = 'a';
            short s = -3;
            printf("%d %d %d %d\\n", a + b, c << 1, letter + 1, s * s);
            printf("%d\\n", (int) sizeof(a + b));
            return 0;
        }
        """);

    assertEquals("300 256 98 9\n4\n", output);
  }

  @Test
  void conversionsWrapTruncateAndFollowTheUsualArithmeticRules() {
    // 300 stored in an unsigned char is 44, and (signed char) 200 is -56. -1 < 1u compares as
    // unsigned, so -1 becomes 4294967295 and gives 0, while -1 < 1L stays signed and gives 1.
    // Division truncates toward zero, so -7 / 2 is -3 and -7 % 2 is -1. (unsigned short) -2 is
    // 65534.
    String output = Programs.output("""
        #include <stdio.h>
        int main(void) {
            unsigned int all = -1;
            int minus = -1;
            unsigned long wide = minus;
            unsigned char low = 300;
            signed char negative = (signed char) 200;
            long long big = 3000000000;
            int cut = (int) 3.99;
            printf("%u %lu %d %d\\n", all, wide, low, negative);
            printf("%d %d\\n", -1 < 1u, -1 < 1L);
            printf("%lld %d %d %d\\n", big, cut, -7 / 2, -7 % 2);
            printf("%d\\n", (int) (unsigned short) -2);
            return 0;
        }
        """);

    assertEquals("""
        4294967295 18446744073709551615 44 -56
        0 1
        3000000000 3 -3 -1
        65534
        """, output);
  }
}
