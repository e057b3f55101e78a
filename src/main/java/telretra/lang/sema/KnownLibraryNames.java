/*
 * Maps library identifiers to the header that declares them, so that an undeclared name can be
 * answered with the header to include. The table is built once, when the class is initialized,
 * from fixed lists of standard C names and from the robot API's generated function and constant
 * tables, and is read-only after that. Standard entries go in first and keep the first header
 * listed for a name. The API entries come last and overwrite, so a robot API name that repeats a
 * standard one points to its telretra header.
 */
package telretra.lang.sema;

import java.util.HashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

import telretra.lang.api.ApiConstantInfo;
import telretra.lang.api.ApiFunctions;
import telretra.lang.api.generated.BlocksApi;

/**
 * The header that declares a library name, for the hint on an undeclared identifier: the
 * standard C names of the headers Telretra provides, and the robot API of
 * {@code <telretra/bot.h>}, {@code <telretra/world.h>} and {@code <telretra/blocks.h>}.
 */
final class KnownLibraryNames {
  private KnownLibraryNames() {}

  /**
   * Built eagerly by build() during class initialization. It holds bare header names without angle
   * brackets, such as stdio.h or telretra/blocks.h.
   */
  private static final Map<String, String> HEADERS = build();

  private static Map<String, String> build() {
    // A mutable HashMap used only while building. Its iteration order does not matter, because the
    // result is only looked up by key and is frozen at the end.
    Map<String, String> headers = new HashMap<>();
    // Names are grouped by header, and a name listed under two headers keeps the first, since add
    // never replaces an entry. Kinds are not told apart: functions, types, macros and operator
    // spellings such as the iso646.h ones all share the one map.
    add(headers, "assert.h", "assert");
    add(headers, "ctype.h", "isalnum", "isalpha", "isblank", "iscntrl", "isdigit", "isgraph", "islower",
        "isprint", "ispunct", "isspace", "isupper", "isxdigit", "tolower", "toupper");
    add(headers, "errno.h", "errno", "EDOM", "ERANGE", "EILSEQ");
    add(headers, "float.h", "FLT_MAX", "FLT_MIN", "FLT_EPSILON", "FLT_DIG", "FLT_MANT_DIG", "DBL_MAX",
        "DBL_MIN", "DBL_EPSILON", "DBL_DIG", "DBL_MANT_DIG", "LDBL_MAX", "LDBL_MIN", "LDBL_EPSILON",
        "FLT_RADIX", "FLT_EVAL_METHOD", "DECIMAL_DIG");
    add(headers, "inttypes.h", "PRId8", "PRId16", "PRId32", "PRId64", "PRIi32", "PRIi64", "PRIu8",
        "PRIu16", "PRIu32", "PRIu64", "PRIx32", "PRIx64", "PRIX32", "PRIX64", "PRIdMAX", "PRIuMAX",
        "SCNd32", "SCNd64", "SCNu32", "SCNu64", "imaxabs", "imaxdiv", "imaxdiv_t", "strtoimax",
        "strtoumax");
    add(headers, "iso646.h", "and", "and_eq", "bitand", "bitor", "compl", "not", "not_eq", "or", "or_eq",
        "xor", "xor_eq");
    add(headers, "limits.h", "CHAR_BIT", "CHAR_MIN", "CHAR_MAX", "SCHAR_MIN", "SCHAR_MAX", "UCHAR_MAX",
        "SHRT_MIN", "SHRT_MAX", "USHRT_MAX", "INT_MIN", "INT_MAX", "UINT_MAX", "LONG_MIN", "LONG_MAX",
        "ULONG_MAX", "LLONG_MIN", "LLONG_MAX", "ULLONG_MAX", "MB_LEN_MAX", "BOOL_WIDTH", "CHAR_WIDTH",
        "INT_WIDTH", "LONG_WIDTH");
    add(headers, "math.h", "acos", "asin", "atan", "atan2", "cos", "sin", "tan", "cosh", "sinh", "tanh",
        "exp", "exp2", "expm1", "log", "log10", "log1p", "log2", "pow", "sqrt", "cbrt", "hypot", "ceil",
        "floor", "round", "lround", "llround", "trunc", "rint", "lrint", "nearbyint", "fabs", "fmod",
        "remainder", "fmin", "fmax", "fdim", "fma", "frexp", "ldexp", "modf", "scalbn", "copysign", "nan",
        "sqrtf", "sinf", "cosf", "tanf", "atan2f", "powf", "expf", "logf", "fabsf", "floorf", "ceilf",
        "roundf", "truncf", "fmodf", "fminf", "fmaxf", "ldexpf", "HUGE_VAL", "HUGE_VALF", "INFINITY",
        "NAN", "M_PI", "M_E", "isnan", "isinf", "isfinite", "isnormal", "signbit", "fpclassify",
        "FP_NAN", "FP_INFINITE", "FP_ZERO", "FP_SUBNORMAL", "FP_NORMAL");
    add(headers, "stdalign.h", "__alignas_is_defined", "__alignof_is_defined");
    add(headers, "stdarg.h", "va_list", "va_start", "va_arg", "va_end", "va_copy");
    add(headers, "stdbool.h", "__bool_true_false_are_defined");
    add(headers, "stddef.h", "NULL", "size_t", "ptrdiff_t", "max_align_t", "nullptr_t", "offsetof",
        "unreachable", "wchar_t");
    add(headers, "stdint.h", "int8_t", "int16_t", "int32_t", "int64_t", "uint8_t", "uint16_t", "uint32_t",
        "uint64_t", "int_least8_t", "int_least16_t", "int_least32_t", "int_least64_t", "uint_least8_t",
        "uint_least16_t", "uint_least32_t", "uint_least64_t", "int_fast8_t", "int_fast16_t",
        "int_fast32_t", "int_fast64_t", "uint_fast8_t", "uint_fast16_t", "uint_fast32_t",
        "uint_fast64_t", "intptr_t", "uintptr_t", "intmax_t", "uintmax_t", "INT8_MIN", "INT8_MAX",
        "UINT8_MAX", "INT16_MIN", "INT16_MAX", "UINT16_MAX", "INT32_MIN", "INT32_MAX", "UINT32_MAX",
        "INT64_MIN", "INT64_MAX", "UINT64_MAX", "INTPTR_MIN", "INTPTR_MAX", "UINTPTR_MAX", "INTMAX_MIN",
        "INTMAX_MAX", "UINTMAX_MAX", "SIZE_MAX", "PTRDIFF_MIN", "PTRDIFF_MAX", "INT8_C", "INT16_C",
        "INT32_C", "INT64_C", "UINT8_C", "UINT16_C", "UINT32_C", "UINT64_C", "INTMAX_C", "UINTMAX_C");
    add(headers, "stdio.h", "printf", "fprintf", "sprintf", "snprintf", "vprintf", "vfprintf", "vsprintf",
        "vsnprintf", "scanf", "fscanf", "sscanf", "vscanf", "vsscanf", "getchar", "getc", "fgetc", "fgets",
        "ungetc", "putchar", "putc", "fputc", "puts", "fputs", "fflush", "perror", "FILE", "EOF", "stdin",
        "stdout", "stderr", "BUFSIZ");
    add(headers, "stdlib.h", "malloc", "calloc", "realloc", "free", "aligned_alloc", "abort", "exit",
        "_Exit", "quick_exit", "atexit", "EXIT_SUCCESS", "EXIT_FAILURE", "abs", "labs", "llabs", "div",
        "ldiv", "lldiv", "div_t", "ldiv_t", "lldiv_t", "atoi", "atol", "atoll", "atof", "strtol", "strtoll",
        "strtoul", "strtoull", "strtod", "strtof", "strtold", "rand", "srand", "RAND_MAX", "qsort",
        "bsearch", "getenv", "system", "MB_CUR_MAX");
    add(headers, "stdnoreturn.h", "noreturn");
    add(headers, "string.h", "memchr", "memcmp", "memcpy", "memmove", "memset", "memccpy", "strcat",
        "strncat", "strchr", "strrchr", "strcmp", "strncmp", "strcoll", "strcpy", "strncpy", "strdup",
        "strndup", "strlen", "strnlen", "strspn", "strcspn", "strpbrk", "strstr", "strtok", "strerror",
        "strxfrm");
    add(headers, "time.h", "clock", "clock_t", "CLOCKS_PER_SEC", "time", "time_t", "difftime", "mktime",
        "localtime", "gmtime", "strftime", "timespec_get", "TIME_UTC");
    // Robot API functions are added with put after all standard names, so they override any
    // standard entry of the same name. A function for which stemOf yields no stem is skipped and
    // gets no hint from this loop. For any other function, a stem s gives the header telretra/s.h.
    for (var function : ApiFunctions.ALL) {
      ApiFunctions.stemOf(function.name())
          .ifPresent(stem -> headers.put(function.name(), "telretra/" + stem + ".h"));
    }
    // Block constants run last, so they replace any earlier entry for the same name, whether it
    // came from the standard lists or from the function loop.
    for (ApiConstantInfo constant : BlocksApi.CONSTANTS) {
      headers.put(constant.name(), "telretra/blocks.h");
    }
    // Map.copyOf gives an unmodifiable map, so HEADERS cannot change after initialization.
    return Map.copyOf(headers);
  }

  private static void add(Map<String, String> headers, String header, String... names) {
    for (String name : names) {
      // putIfAbsent keeps the first header recorded for a name, so a name repeated within one call
      // is also harmless.
      headers.putIfAbsent(name, header);
    }
  }

  /**
   * Returns the header, such as {@code stdio.h}, that declares {@code identifier}, or
   * {@code null} for a name no known header declares.
   */
  static @Nullable String headerOf(String identifier) {
    // A null identifier throws NullPointerException, because the map from Map.copyOf rejects null
    // lookups. Any other unknown name gives null. For example, headerOf("uint8_t") gives stdint.h
    // and headerOf("foo") gives null.
    return HEADERS.get(identifier);
  }
}
