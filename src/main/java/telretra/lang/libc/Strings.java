package telretra.lang.libc;

import java.nio.charset.StandardCharsets;

import telretra.lang.diag.DiagnosticCode;
import telretra.lang.vm.SyscallContext;
import telretra.lang.vm.SyscallTable;

/**
 * Registers the {@code <string.h>} surface: the measuring, copying and searching routines for both NUL-terminated
 * strings and raw memory regions. Every routine reads guest memory through {@link Access} and stops without a result
 * when an access fails. The guest routines are byte oriented and ignore locale collation.
 */
final class Strings {

    /** The host state key holding the {@code strtok} in-progress position. */
    static final String STRTOK_KEY = "libc.strtok";

    /** The host state key holding the {@code strerror} buffer address. */
    static final String STRERROR_KEY = "libc.strerror";

    /** The size, in bytes, of the shared {@code strerror} result buffer. */
    static final int STRERROR_BUFFER = 64;

    private Strings() {
    }

    static void bind(SyscallTable.Builder builder) {
        builder.bind("strlen", 1, Costs.STRING, "size_t strlen(const char *s)", Strings::strlen);
        builder.bind("strnlen", 2, Costs.STRING, "size_t strnlen(const char *s, size_t maxlen)",
                Strings::strnlen);
        builder.bind("strcpy", 2, 2, "char *strcpy(char *dest, const char *src)",
                Strings::strcpy);
        builder.bind("strncpy", 3, 2, "char *strncpy(char *dest, const char *src, size_t n)",
                Strings::strncpy);
        builder.bind("strcat", 2, 2, "char *strcat(char *dest, const char *src)", Strings::strcat);
        builder.bind("strncat", 3, 2, "char *strncat(char *dest, const char *src, size_t n)",
                Strings::strncat);
        builder.bind("strcmp", 2, Costs.STRING, "int strcmp(const char *a, const char *b)", Strings::strcmp);
        builder.bind("strncmp", 3, Costs.STRING, "int strncmp(const char *a, const char *b, size_t n)",
                Strings::strncmp);
        builder.bind("strchr", 2, Costs.STRING, "char *strchr(const char *s, int c)", Strings::strchr);
        builder.bind("strrchr", 2, Costs.STRING, "char *strrchr(const char *s, int c)", Strings::strrchr);
        builder.bind("strstr", 2, Costs.STRING, "char *strstr(const char *haystack, const char *needle)",
                Strings::strstr);
        builder.bind("strspn", 2, Costs.STRING, "size_t strspn(const char *s, const char *accept)",
                c -> span(c, true));
        builder.bind("strcspn", 2, Costs.STRING, "size_t strcspn(const char *s, const char *reject)",
                c -> span(c, false));
        builder.bind("strpbrk", 2, Costs.STRING, "char *strpbrk(const char *s, const char *accept)",
                Strings::strpbrk);
        builder.bind("strtok", 2, Costs.STRING, "char *strtok(char *s, const char *delimiters)",
                Strings::strtok);
        builder.bind("strdup", 1, Costs.STRDUP, "char *strdup(const char *s)", Strings::strdup);
        builder.bind("memcpy", 3, 2, "void *memcpy(void *dest, const void *src, size_t n)",
                Strings::memcpy);
        builder.bind("memmove", 3, 2, "void *memmove(void *dest, const void *src, size_t n)",
                Strings::memcpy);
        builder.bind("memset", 3, 2, "void *memset(void *s, int c, size_t n)", Strings::memset);
        builder.bind("memcmp", 3, Costs.STRING, "int memcmp(const void *a, const void *b, size_t n)",
                Strings::memcmp);
        builder.bind("memchr", 3, Costs.STRING, "void *memchr(const void *s, int c, size_t n)",
                Strings::memchr);
        builder.bind("strerror", 1, Costs.STRERROR, "char *strerror(int errnum)", Strings::strerror);
    }

    /**
     * Measures a NUL-terminated string, charging for every byte examined including the terminator.
     */
    private static void strlen(SyscallContext context) {
        long length = Access.stringLength(context, context.argument(0), -1L);
        if (length >= 0L) {
            // The charge counts the terminator, so strlen("abc") is charged for 4 bytes.
            context.charge(Costs.perBytes(length + 1L));
            context.result(length);
        }
    }

    /**
     * Measures a string up to a maximum, never reading past the limit.
     */
    private static void strnlen(SyscallContext context) {
        long limit = context.argument(1);
        // A limit with its top bit set reads as negative and is treated as unbounded.
        long length = Access.stringLength(context, context.argument(0), limit < 0L ? -1L : limit);
        if (length >= 0L) {
            context.charge(Costs.perBytes(length + 1L));
            context.result(length);
        }
    }

    /**
     * Copies a NUL-terminated source to the destination, including the terminator.
     */
    private static void strcpy(SyscallContext context) {
        long target = context.argument(0);
        byte[] source = Access.readString(context, context.argument(1), -1L);
        if (source == null) {
            return;
        }
        // The charge is taken before writing, so it stays even when the destination write fails.
        context.charge(Costs.perBytes(source.length + 1L));
        if (Access.writeString(context, target, source)) {
            context.result(target);
        }
    }

    /**
     * Copies at most {@code n} bytes, zero-filling the rest of the destination to length.
     */
    private static void strncpy(SyscallContext context) {
        long target = context.argument(0);
        long count = context.argument(2);
        // The destination must hold all count bytes before the source is read, because strncpy
        // always writes exactly count bytes.
        if (!Access.checkTarget(context, target, count)) {
            return;
        }
        byte[] source = Access.readString(context, context.argument(1), count);
        if (source == null) {
            return;
        }
        byte[] block = new byte[(int) count];
        // The source is read with limit count, so it fits in the block; the rest stays zero. When
        // the source is count bytes or longer, no terminator is written. For example, "ab" with n
        // 4 writes a, b, 0, 0.
        System.arraycopy(source, 0, block, 0, source.length);
        context.charge(Costs.perBytes(count));
        if (Access.write(context, target, block, 0, block.length)) {
            context.result(target);
        }
    }

    /**
     * Appends a NUL-terminated source to the destination string.
     */
    private static void strcat(SyscallContext context) {
        long target = context.argument(0);
        // The append starts at the destination's terminator and overwrites it.
        long existing = Access.stringLength(context, target, -1L);
        if (existing < 0L) {
            return;
        }
        byte[] source = Access.readString(context, context.argument(1), -1L);
        if (source == null) {
            return;
        }
        context.charge(Costs.perBytes(existing + source.length + 1L));
        if (Access.writeString(context, target + existing, source)) {
            context.result(target);
        }
    }

    /**
     * Appends at most {@code n} bytes of the source, then a terminator.
     */
    private static void strncat(SyscallContext context) {
        long target = context.argument(0);
        long count = context.argument(2);
        long existing = Access.stringLength(context, target, -1L);
        if (existing < 0L) {
            return;
        }
        // At most count source bytes are taken, and writeString adds a terminator, so up to count
        // + 1 bytes land after the existing text.
        byte[] source = Access.readString(context, context.argument(1), count < 0L ? -1L : count);
        if (source == null) {
            return;
        }
        context.charge(Costs.perBytes(existing + source.length + 1L));
        if (Access.writeString(context, target + existing, source)) {
            context.result(target);
        }
    }

    /**
     * Duplicates a NUL-terminated string into a fresh heap block, returning its address or the null pointer.
     */
    private static void strdup(SyscallContext context) {
        byte[] source = Access.readString(context, context.argument(0), -1L);
        if (source == null) {
            return;
        }
        context.charge(Costs.perBytes(source.length + 1L));
        // The block holds the bytes plus one for the terminator that writeString appends.
        long address = context.memory().allocate(source.length + 1, context.span());
        if (address == 0L) {
            Errno.set(context, Errno.ENOMEM);
            context.result(0L);
            return;
        }
        Access.writeString(context, address, source);
        context.result(address);
    }

    /**
     * Copies {@code n} bytes, safe against overlap; validates both blocks before writing.
     */
    private static void memcpy(SyscallContext context) {
        long target = context.argument(0);
        long source = context.argument(1);
        long count = context.argument(2);
        // Both ranges are checked before any byte moves, so a failing call leaves the destination
        // untouched. copyWithin copes with overlap, which is why memmove binds to this same
        // handler.
        if (!Access.checkSource(context, source, count) || !Access.checkTarget(context, target, count)) {
            return;
        }
        context.charge(Costs.perBytes(count));
        context.memory().copyWithin((int) target, (int) source, (int) count);
        context.result(target);
    }

    /**
     * Fills {@code n} bytes with the low byte of the value.
     */
    private static void memset(SyscallContext context) {
        long target = context.argument(0);
        long count = context.argument(2);
        if (!Access.checkTarget(context, target, count)) {
            return;
        }
        context.charge(Costs.perBytes(count));
        // The byte cast keeps only the low 8 bits, so memset with 0x1FF fills with 0xFF.
        context.memory().fill((int) target, (int) count, (byte) context.intArgument(1));
        context.result(target);
    }

    /**
     * Compares two NUL-terminated strings, stopping at the first difference or the terminator.
     */
    private static void strcmp(SyscallContext context) {
        compare(context, -1L);
    }

    /**
     * Compares up to {@code n} bytes of two strings.
     */
    private static void strncmp(SyscallContext context) {
        compare(context, context.argument(2));
    }

    /**
     * Shared string comparison: {@code limit < 0} means unbounded (NUL-terminated), otherwise compares at most
     * {@code limit} bytes.
     */
    private static void compare(SyscallContext context, long limit) {
        long a = context.argument(0);
        long b = context.argument(1);
        long index = 0L;
        while (limit < 0L || index < limit) {
            // A negative byte means the load failed and was already reported.
            int left = Access.loadByte(context, a + index);
            if (left < 0) {
                return;
            }
            int right = Access.loadByte(context, b + index);
            if (right < 0) {
                return;
            }
            // A difference or a shared terminator ends the scan; because left equals right at that
            // point, left == 0 means both strings ended together.
            if (left != right || left == 0) {
                context.charge(Costs.perBytes(index + 1L));
                context.result(left - right);
                return;
            }
            index++;
        }
        // Reaching the limit means equal. A limit of 0 reads nothing, charges 0 and returns 0.
        context.charge(Costs.perBytes(index));
        context.result(0L);
    }

    /**
     * Compares {@code n} bytes unsigned, stopping at the first difference.
     */
    private static void memcmp(SyscallContext context) {
        long count = context.argument(2);
        byte[] a = Access.readBytes(context, context.argument(0), count);
        if (a == null) {
            return;
        }
        byte[] b = Access.readBytes(context, context.argument(1), count);
        if (b == null) {
            return;
        }
        context.charge(Costs.perBytes(count));
        for (int index = 0; index < a.length; index++) {
            // Bytes are compared as unsigned values, so 0x80 sorts after 0x7F.
            int difference = (a[index] & 0xFF) - (b[index] & 0xFF);
            if (difference != 0) {
                context.result(difference);
                return;
            }
        }
        context.result(0L);
    }

    /**
     * Locates the first occurrence of a byte in a string, or the null pointer; the terminator is searchable.
     */
    private static void strchr(SyscallContext context) {
        long start = context.argument(0);
        // The int argument is reduced to its low byte, so 0x141 searches for 0x41.
        int wanted = context.intArgument(1) & 0xFF;
        byte[] text = Access.readString(context, start, -1L);
        if (text == null) {
            return;
        }
        context.charge(Costs.perBytes(text.length + 1L));
        // Searching for 0 finds the terminator, whose address is start plus the length.
        if (wanted == 0) {
            context.result(start + text.length);
            return;
        }
        for (int index = 0; index < text.length; index++) {
            if ((text[index] & 0xFF) == wanted) {
                context.result(start + index);
                return;
            }
        }
        context.result(0L);
    }

    /**
     * Locates the last occurrence of a byte in a string, or the null pointer.
     */
    private static void strrchr(SyscallContext context) {
        long start = context.argument(0);
        int wanted = context.intArgument(1) & 0xFF;
        byte[] text = Access.readString(context, start, -1L);
        if (text == null) {
            return;
        }
        context.charge(Costs.perBytes(text.length + 1L));
        if (wanted == 0) {
            context.result(start + text.length);
            return;
        }
        for (int index = text.length - 1; index >= 0; index--) {
            if ((text[index] & 0xFF) == wanted) {
                context.result(start + index);
                return;
            }
        }
        context.result(0L);
    }

    /**
     * Finds the first occurrence of a byte substring, returning its address or the null pointer.
     */
    private static void strstr(SyscallContext context) {
        long start = context.argument(0);
        byte[] haystack = Access.readString(context, start, -1L);
        if (haystack == null) {
            return;
        }
        byte[] needle = Access.readString(context, context.argument(1), -1L);
        if (needle == null) {
            return;
        }
        context.charge(Costs.perBytes(haystack.length + needle.length + 2L));
        // An empty needle matches at the start of the haystack.
        if (needle.length == 0) {
            context.result(start);
            return;
        }
        for (int index = 0; index + needle.length <= haystack.length; index++) {
            boolean match = true;
            for (int offset = 0; offset < needle.length; offset++) {
                if (haystack[index + offset] != needle[offset]) {
                    match = false;
                    break;
                }
            }
            if (match) {
                context.result(start + index);
                return;
            }
        }
        context.result(0L);
    }

    /**
     * Implements {@code strspn}/{@code strcspn}: counts the leading bytes that are (span) or are not (cspan) in the set.
     */
    private static void span(SyscallContext context, boolean accepting) {
        byte[] text = Access.readString(context, context.argument(0), -1L);
        if (text == null) {
            return;
        }
        byte[] set = Access.readString(context, context.argument(1), -1L);
        if (set == null) {
            return;
        }
        context.charge(Costs.perBytes(text.length + set.length + 2L));
        boolean[] members = members(set);
        int index = 0;
        // With accepting true this counts bytes in the set, otherwise bytes outside it. The
        // terminator is not in text, so the count stops there. For example, strspn("aab", "a") is
        // 2 and strcspn("aab", "b") is 2.
        while (index < text.length && members[text[index] & 0xFF] == accepting) {
            index++;
        }
        context.result(index);
    }

    /**
     * Finds the first byte in the string that is also in the accept set, or the null pointer.
     */
    private static void strpbrk(SyscallContext context) {
        long start = context.argument(0);
        byte[] text = Access.readString(context, start, -1L);
        if (text == null) {
            return;
        }
        byte[] set = Access.readString(context, context.argument(1), -1L);
        if (set == null) {
            return;
        }
        context.charge(Costs.perBytes(text.length + set.length + 2L));
        boolean[] members = members(set);
        for (int index = 0; index < text.length; index++) {
            if (members[text[index] & 0xFF]) {
                context.result(start + index);
                return;
            }
        }
        context.result(0L);
    }

    /**
     * Builds a 256-entry membership table for a byte set.
     */
    private static boolean[] members(byte[] set) {
        boolean[] members = new boolean[256];
        for (byte value : set) {
            members[value & 0xFF] = true;
        }
        return members;
    }

    /**
     * Implements {@code strtok}: splits a string on delimiters, keeping the in-progress position in host state so a
     * NULL first argument continues the previous string.
     */
    private static void strtok(SyscallContext context) {
        long start = context.argument(0);
        // A NULL string resumes from the saved position, and a saved 0 means the previous string
        // is exhausted, so the call returns NULL.
        if (start == 0L) {
            byte[] saved = context.hostState(STRTOK_KEY);
            start = saved.length == Long.BYTES ? Errno.decode(saved) : 0L;
            if (start == 0L) {
                context.result(0L);
                return;
            }
        }
        byte[] delimiters = Access.readString(context, context.argument(1), -1L);
        if (delimiters == null) {
            return;
        }
        boolean[] members = members(delimiters);
        long cursor = start;
        int value;
        for (;;) {
            value = Access.loadByte(context, cursor);
            if (value < 0) {
                return;
            }
            // loadByte gives 0..255 on success, so the value indexes the 256-entry table directly.
            if (value == 0 || !members[value]) {
                break;
            }
            cursor++;
        }
        if (value == 0) {
            // Only delimiters remained, so the state is cleared and later NULL calls return NULL.
            context.hostState(STRTOK_KEY, Errno.encode(0L));
            context.charge(Costs.perBytes(cursor - start + 1L));
            context.result(0L);
            return;
        }
        long token = cursor;
        for (;;) {
            value = Access.loadByte(context, cursor);
            if (value < 0) {
                return;
            }
            if (value == 0 || members[value]) {
                break;
            }
            cursor++;
        }
        context.charge(Costs.perBytes(cursor - start + 1L));
        if (value == 0) {
            context.hostState(STRTOK_KEY, Errno.encode(0L));
        } else {
            // The delimiter ending the token is overwritten with NUL in guest memory, and the next
            // call resumes one byte past it. For example, "a,b" with "," returns "a", writes NUL
            // at offset 1 and saves start + 2.
            if (!Access.storeByte(context, cursor, 0)) {
                return;
            }
            context.hostState(STRTOK_KEY, Errno.encode(cursor + 1L));
        }
        context.result(token);
    }

    /**
     * Finds the first occurrence of a byte within the first {@code n} bytes, or the null pointer.
     */
    private static void memchr(SyscallContext context) {
        long start = context.argument(0);
        int wanted = context.intArgument(1) & 0xFF;
        long count = context.argument(2);
        // A negative count scans without bound until a match or a failed load.
        for (long index = 0L; count < 0L || index < count; index++) {
            int value = Access.loadByte(context, start + index);
            if (value < 0) {
                return;
            }
            if (value == wanted) {
                context.charge(Costs.perBytes(index + 1L));
                context.result(start + index);
                return;
            }
        }
        context.charge(Costs.perBytes(count));
        context.result(0L);
    }

    /**
     * Returns the message for a known error number, or a generic one for anything else.
     *
     * @param errnum the error number
     * @return the message
     */
    static String message(int errnum) {
        return switch (errnum) {
            case 0 -> "Success";
            case Errno.ENOMEM -> "Cannot allocate memory";
            case Errno.EINVAL -> "Invalid argument";
            case Errno.ERANGE -> "Numeric result out of range";
            case Errno.EOVERFLOW -> "Value too large for defined data type";
            case Errno.EDOM -> "Numeric argument out of domain";
            case Errno.EILSEQ -> "Invalid or incomplete multibyte or wide character";
            default -> "Unknown error " + errnum;
        };
    }

    /**
     * Implements {@code strerror}, writing the message for an error number into a shared runtime buffer whose
     * address is kept in host state, and returning that address.
     */
    private static void strerror(SyscallContext context) {
        byte[] saved = context.hostState(STRERROR_KEY);
        long buffer = saved.length == Long.BYTES ? Errno.decode(saved) : 0L;
        if (buffer == 0L) {
            // The buffer is allocated once and reused, so each strerror call overwrites the text
            // behind every pointer returned earlier. The longest message, 49 characters plus the
            // terminator, fits in the 64 bytes.
            buffer = context.memory().allocateRuntimeCell(STRERROR_BUFFER);
            if (buffer == 0L) {
                context.fault(DiagnosticCode.OUT_OF_MEMORY, "requested", STRERROR_BUFFER);
                return;
            }
            context.hostState(STRERROR_KEY, Errno.encode(buffer));
        }
        // All messages are plain ASCII, so each character is one byte.
        byte[] text = message(context.intArgument(0)).getBytes(StandardCharsets.US_ASCII);
        if (Access.writeString(context, buffer, text)) {
            context.result(buffer);
        }
    }
}
