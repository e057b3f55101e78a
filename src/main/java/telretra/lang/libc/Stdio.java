package telretra.lang.libc;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jspecify.annotations.Nullable;

import telretra.lang.diag.DiagnosticCode;
import telretra.lang.vm.SyscallContext;
import telretra.lang.vm.SyscallDescriptor;
import telretra.lang.vm.SyscallTable;

/**
 * The console streams of {@code <stdio.h>}: character and string
 * output, the formatted output functions built on {@link CFormatter},
 * and {@code getchar} and {@code scanf}, which read through
 * {@link Stdin}.
 *
 * <p>{@code stdout} and {@code stderr} are handle values 1 and 2. Both
 * write to the console; bytes written to {@code stderr} are also
 * recorded as ranges so the two streams can be told apart.
 * {@code fflush} succeeds without moving data.
 *
 * <p>Input that was consumed is {@linkplain Stdin.Reader#commit
 * committed} only once a call completes; a call that has to wait for
 * more input suspends instead.
 */
public final class Stdio {

    static final long STDOUT = 1;
    static final long STDERR = 2;

    /** The end-of-input result. */
    static final int EOF = -1;

    /** The state key listing written {@code stderr} byte ranges. */
    public static final String STDERR_KEY = "libc.stderr";

    /** Returned by the pure helpers when the input is not available yet. */
    private static final int SUSPEND = Integer.MIN_VALUE;

    /** Returned by the conversion helpers when matching may continue. */
    private static final int CONVERTED = -2147483647;

    private Stdio() {}

    static void bind(SyscallTable.Builder builder) {
        builder.bind("putchar", 1, Costs.CHARACTER_OUT, "int putchar(int c)", Stdio::putchar);
        builder.bind("puts", 1, Costs.STRING_OUT, "int puts(const char *s)", Stdio::puts);

        // putc and fputc share one body. The name is passed only for the diagnostic.
        builder.bind("fputc", 2, Costs.CHARACTER_OUT, "int fputc(int c, FILE *stream)", c -> fputc(c, "fputc"));
        builder.bind("putc", 2, Costs.CHARACTER_OUT, "int putc(int c, FILE *stream)", c -> fputc(c, "putc"));

        builder.bind("fputs", 2, Costs.STRING_OUT, "int fputs(const char *s, FILE *stream)", Stdio::fputs);

        builder.bind("printf", 3, Costs.PRINTF, "int printf(const char *format, ...)", Stdio::printf);
        builder.bind("fprintf", 4, Costs.PRINTF, "int fprintf(FILE *stream, const char *format, ...)", Stdio::fprintf);
        builder.bind("sprintf", 4, Costs.PRINTF, "int sprintf(char *s, const char *format, ...)", Stdio::sprintf);
        builder.bind("snprintf", 5, Costs.PRINTF, "int snprintf(char *s, size_t n, const char *format, ...)", Stdio::snprintf);

        builder.bind("vprintf", 2, Costs.PRINTF, "int vprintf(const char *format, va_list arg)", Stdio::vprintf);
        builder.bind("vfprintf", 3, Costs.PRINTF,
                "int vfprintf(FILE *stream, const char *format, va_list arg)", Stdio::vfprintf);
        builder.bind("vsprintf", 3, Costs.PRINTF,
                "int vsprintf(char *s, const char *format, va_list arg)", Stdio::vsprintf);
        builder.bind("vsnprintf", 4, Costs.PRINTF,
                "int vsnprintf(char *s, size_t n, const char *format, va_list arg)", Stdio::vsnprintf);

        builder.bind(new SyscallDescriptor(
                "getchar", 0, 1, "int getchar(void)", true), Stdio::getchar);
        builder.bind(new SyscallDescriptor(
                "scanf", 3, 4, "int scanf(const char *format, ...)", true), Stdio::scanf);

        builder.bind("fflush", 1, Costs.CONSOLE_MISC, "int fflush(FILE *stream)", Stdio::fflush);
    }

    // --- Output ---

    private static void write(SyscallContext context, long stream, byte[] bytes, int offset, int length) {
        // The range comes from the change in console length, not from length. A write that adds
        // nothing records no range.
        int start = context.consoleLength();
        context.writeConsole(bytes, offset, length);
        int end = context.consoleLength();
        if (stream == STDERR && end > start) {
            context.hostState(STDERR_KEY,
                    appendRange(context.hostState(STDERR_KEY), start, end));
        }
    }

    private static void write(SyscallContext context, long stream, int byteValue) {
        write(context, stream, new byte[] {(byte) byteValue}, 0, 1);
    }

    /**
     * Appends the half-open range to a flat list, extending the last
     * range when it is adjacent.
     */
    private static byte[] appendRange(byte[] ranges, int start, int end) {
        // Ranges are flat big-endian [start, end) int pairs. A write that starts where the last
        // range ends extends that range. For example, [0,5) followed by a write of bytes 5 to 9
        // becomes [0,9). If stdout wrote in between, a new pair is added instead.
        if (ranges.length > 0 && readInt(ranges, ranges.length - 4) == start) {
            writeInt(ranges, ranges.length - 4, end);
            return ranges;
        }
        byte[] next = Arrays.copyOf(ranges, ranges.length + 8);
        writeInt(next, ranges.length, start);
        writeInt(next, ranges.length + 4, end);
        return next;
    }

    /**
     * The byte ranges written to {@code stderr}, as flat
     * {@code [start, end)} pairs.
     */
    public static int[] stderrRanges(byte[] state) {
        // The state holds one 4-byte big-endian int per entry. Trailing bytes that do not fill a
        // whole int are ignored.
        int[] flat = new int[state.length / 4];
        for (int index = 0; index < flat.length; index++) {
            flat[index] = readInt(state, 4 * index);
        }
        return flat;
    }

    /** Encodes {@link #stderrRanges} output back to state bytes. */
    public static byte[] encodeStderrRanges(int[] flat) {
        byte[] state = new byte[4 * flat.length];
        for (int index = 0; index < flat.length; index++) {
            writeInt(state, 4 * index, flat[index]);
        }
        return state;
    }

    private static int readInt(byte[] state, int at) {
        return (state[at] & 0xFF) << 24
                | (state[at + 1] & 0xFF) << 16
                | (state[at + 2] & 0xFF) << 8
                | (state[at + 3] & 0xFF);
    }

    private static void writeInt(byte[] state, int at, int value) {
        state[at] = (byte) (value >>> 24);
        state[at + 1] = (byte) (value >>> 16);
        state[at + 2] = (byte) (value >>> 8);
        state[at + 3] = (byte) value;
    }

    private static void putchar(SyscallContext context) {
        putc(context, STDOUT);
    }

    private static void putc(SyscallContext context, long stream) {
        // The byte is returned unsigned: an argument of -1 writes and returns 255.
        int value = context.intArgument(0) & 0xFF;
        write(context, stream, value);
        context.result(value);
    }

    private static void fputc(SyscallContext context, String function) {
        long stream = context.argument(1);
        if (!checkStream(context, stream, function)) {
            return;
        }
        putc(context, stream);
    }

    private static void puts(SyscallContext context) {
        byte[] text = Access.readString(context, context.argument(0), -1);
        if (text == null) {
            return;
        }
        // The charge counts the added newline.
        context.charge(Costs.perBytes(text.length + 1L));
        write(context, STDOUT, text, 0, text.length);
        write(context, STDOUT, '\n');
        context.result(1);
    }

    private static void fputs(SyscallContext context) {
        long stream = context.argument(1);
        if (!checkStream(context, stream, "fputs")) {
            return;
        }
        byte[] text = Access.readString(context, context.argument(0), -1);
        if (text == null) {
            return;
        }
        context.charge(Costs.perBytes(text.length));
        write(context, stream, text, 0, text.length);
        context.result(1);
    }

    private static void fflush(SyscallContext context) {
        long stream = context.argument(0);
        // A stream of 0 is accepted here only, so fflush of a null stream succeeds.
        if (stream != 0 && !checkStream(context, stream, "fflush")) {
            return;
        }
        context.result(0);
    }

    /** Rejects a stream the process cannot write to, returning whether it is one. */
    static boolean checkStream(SyscallContext context, long stream, String function) {
        // Only handles 1 and 2 are writable. Any other value faults, with the calling function's
        // name in the diagnostic.
        if (stream != STDOUT && stream != STDERR) {
            context.fault(DiagnosticCode.INVALID_STREAM,
                    "function", function, "stream", stream);
            return false;
        }
        return true;
    }

    // --- Input ---

    private static void getchar(SyscallContext context) {
        Stdin.Reader in = Stdin.reader(context);
        // If there is no buffered byte and input is not closed, the call suspends without
        // committing. At real end of input it returns -1.
        if (in.atEnd()) {
            if (!in.eof()) {
                context.suspend();
                return;
            }
            in.commit(context);
            context.result(EOF);
            return;
        }
        int value = in.next();
        in.commit(context);
        context.result(value);
    }

    private static void scanf(SyscallContext context) {
        byte[] format = Access.readString(context, context.argument(0), -1);
        if (format == null) {
            return;
        }
        // The format is checked and its pointers are taken before any input is read. A bad format
        // therefore faults even when the input would have suspended.
        List<Conversion> conversions = parseFormat(context, format, VaSlots.trailing(context, 1));
        if (conversions == null) {
            return;
        }
        Stdin.Reader in = Stdin.reader(context);
        List<Store> stores = new ArrayList<>();
        // Nothing is stored and nothing is committed while matching runs. A suspended call
        // therefore reruns later from the same uncommitted input and the same format.
        int result = match(in, format, conversions, stores);
        if (result == SUSPEND) {
            context.suspend();
            return;
        }
        // Commit comes before the stores. If a store then faults, the input stays consumed and no
        // result is set.
        in.commit(context);
        for (Store store : stores) {
            if (!store.apply(context)) {
                return;
            }
        }
        // The charge is for the bytes consumed, and it is made only once the call has completed.
        context.charge(Costs.perBytes(in.consumed()));
        context.result(result);
    }

    /**
     * One recognized conversion: its kind, its end position in the
     * format, its field width, its length modifier ({@code 0} plain,
     * {@code 1} {@code l}, {@code 2} {@code ll}), and the pointer
     * argument.
     */
    private record Conversion(
            char kind, int end, int width, int longs, long pointer) {}

    /**
     * Validates the format and pairs its conversions with their
     * pointer arguments, in order — whatever the input later turns out
     * to contain.
     *
     * @return the conversions, or {@code null} after a fault was
     *         raised
     */
    private static @Nullable List<Conversion> parseFormat(
            SyscallContext context, byte[] format, VaSlots slots) {
        List<Conversion> conversions = new ArrayList<>();
        for (ScanSpec spec : ScanSpec.parseAll(format)) {
            String spelling = spec.spelling(format);
            if (!spec.supported()) {
                context.fault(DiagnosticCode.INVALID_FORMAT,
                        "conversion", spelling, "position", spec.start());
                return null;
            }
            if (!slots.hasNext()) {
                context.fault(DiagnosticCode.VA_ARG_EXHAUSTED,
                        "conversion", spelling, "position", spec.start());
                return null;
            }
            Long pointer = slots.next();
            if (pointer == null) {
                return null;
            }
            conversions.add(new Conversion(
                    spec.kind(), spec.end(), spec.width(), spec.longs(), pointer));
        }
        return conversions;
    }

    /**
     * Matches the format against the reader, deferring all argument
     * stores to {@code stores}. Returns the number of assigned
     * conversions, {@link Stdio#EOF} when the first failure is at end
     * of input with nothing yet converted, {@link #SUSPEND} when the
     * input is not available yet, or the matching count when a rule
     * mismatch stops the scan.
     */
    private static int match(Stdin.Reader in, byte[] format,
            List<Conversion> conversions, List<Store> stores) {
        int done = 0;
        int taken = 0;
        int index = 0;
        while (index < format.length) {
            int expected = format[index] & 0xFF;
            // One whitespace byte in the format matches any run of input whitespace, including
            // none. The whitespace run in the format is then skipped as a whole.
            if (Ctype.isSpace(expected)) {
                if (skipSpace(in) == SUSPEND) {
                    return SUSPEND;
                }
                while (index < format.length && Ctype.isSpace(format[index] & 0xFF)) {
                    index++;
                }
                continue;
            }
            if (expected == '%') {
                if (format[index + 1] != '%') {
                    // This relies on parseFormat having made exactly one Conversion for each
                    // directive that is not %%, in format order. The taken counter only walks that
                    // list.
                    Conversion conversion = conversions.get(taken++);
                    index = conversion.end();
                    int result = convert(in, conversion, stores, done);
                    if (result != CONVERTED) {
                        return result;
                    }
                    done++;
                    continue;
                }
                // A literal % first skips leading whitespace, as any
                // directive does.
                if (skipSpace(in) == SUSPEND) {
                    return SUSPEND;
                }
                index++;
            }
            // A literal byte at end of input is an input failure. A different byte is a matching
            // failure that returns the count so far and leaves that byte unread.
            int next = in.peek();
            if (next < 0) {
                return in.eof() ? inputFailure(done) : SUSPEND;
            }
            if (next != expected) {
                return done;
            }
            in.next();
            index++;
        }
        return done;
    }

    /** Converts one field; {@link #CONVERTED} continues the matching. */
    private static int convert(Stdin.Reader in, Conversion conversion,
            List<Store> stores, int done) {
        return switch (conversion.kind()) {
            case 'c' -> convertChars(in, conversion, stores, done);
            case 's' -> convertString(in, conversion, stores, done);
            case 'f' -> convertFloating(in, conversion, stores, done);
            default -> convertInteger(in, conversion, stores, done);
        };
    }

    private static int convertChars(Stdin.Reader in, Conversion conversion,
            List<Store> stores, int done) {
        // The buffer is the field width, capped at 65536 bytes.
        byte[] bytes = new byte[Math.min(conversion.width(), 1 << 16)];
        int count = 0;
        while (count < bytes.length) {
            int next = in.peek();
            if (next < 0) {
                if (!in.eof()) {
                    return SUSPEND;
                }
                // At end of input a partial %c field is still stored, and only count bytes are
                // written.
                if (count == 0) {
                    return inputFailure(done);
                }
                break;
            }
            bytes[count++] = (byte) in.next();
        }
        stores.add(new Store(Store.BYTES, conversion.pointer(), 0, bytes, count));
        return CONVERTED;
    }

    private static int convertString(Stdin.Reader in, Conversion conversion,
            List<Store> stores, int done) {
        if (skipSpace(in) == SUSPEND) {
            return SUSPEND;
        }
        List<Byte> word = new ArrayList<>();
        while (word.size() < conversion.width()) {
            int next = in.peek();
            if (next < 0) {
                if (!in.eof()) {
                    return SUSPEND;
                }
                break;
            }
            if (Ctype.isSpace(next)) {
                break;
            }
            word.add((byte) in.next());
        }
        // The word is empty only when end of input came first, so this is an input failure and not
        // a matching failure.
        if (word.isEmpty()) {
            return inputFailure(done);
        }
        byte[] bytes = toArray(word);
        stores.add(new Store(Store.STRING, conversion.pointer(), 0, bytes, bytes.length));
        return CONVERTED;
    }

    private static int convertFloating(Stdin.Reader in, Conversion conversion,
            List<Store> stores, int done) {
        if (skipSpace(in) == SUSPEND) {
            return SUSPEND;
        }
        // Running out of input before the field starts gives EOF if nothing has been converted
        // yet.
        if (in.peek() < 0) {
            return in.eof() ? inputFailure(done) : SUSPEND;
        }
        byte[] text = scanFloating(in, conversion.width());
        if (text == null) {
            return SUSPEND;
        }
        // No number text means a matching failure. The count so far is returned and nothing is
        // stored for this field.
        if (text.length == 0) {
            return done;
        }
        // With l the field is stored as double bits in 8 bytes. Otherwise it is stored as float
        // bits in 4 bytes.
        if (conversion.longs() == 1) {
            long bits = Double.doubleToRawLongBits(NumberParsing.parseDouble(text).value());
            stores.add(new Store(Store.LONG, conversion.pointer(), bits, null, 0));
        } else {
            int bits = Float.floatToRawIntBits((float) NumberParsing.parseFloat(text).value());
            stores.add(new Store(Store.INT, conversion.pointer(), bits, null, 0));
        }
        return CONVERTED;
    }

    private static int convertInteger(Stdin.Reader in, Conversion conversion,
            List<Store> stores, int done) {
        if (skipSpace(in) == SUSPEND) {
            return SUSPEND;
        }
        if (in.peek() < 0) {
            return in.eof() ? inputFailure(done) : SUSPEND;
        }
        int base = switch (conversion.kind()) {
            case 'i' -> 0;
            case 'o' -> 8;
            case 'x', 'X' -> 16;
            default -> 10;
        };
        byte[] text = scanInteger(in, base, conversion.width());
        if (text == null) {
            return SUSPEND;
        }
        if (text.length == 0) {
            return done;
        }
        // Only d and i are signed. o, x, X and u parse as unsigned.
        boolean unsigned = conversion.kind() != 'd' && conversion.kind() != 'i';
        long value = NumberParsing.parseInteger(text, base, unsigned).value();
        // Both l and ll store 8 bytes. Only the plain form stores an int.
        int kind = conversion.longs() == 0 ? Store.INT : Store.LONG;
        stores.add(new Store(kind, conversion.pointer(), value, null, 0));
        return CONVERTED;
    }

    /** An input failure: {@link #EOF} when nothing was converted yet, otherwise the count. */
    private static int inputFailure(int done) {
        // For example, the first field at end of input gives -1, and a failure after two
        // conversions gives 2.
        return done == 0 ? EOF : done;
    }

    /** Consumes whitespace, returning {@link #SUSPEND} at a waiting gap. */
    private static int skipSpace(Stdin.Reader in) {
        while (true) {
            int next = in.peek();
            if (next < 0) {
                return in.eof() ? 0 : SUSPEND;
            }
            if (!Ctype.isSpace(next)) {
                return 0;
            }
            in.next();
        }
    }

    /**
     * Scans an integer's text: an optional sign, an optional base
     * prefix, then digits, up to {@code limit} characters; an empty
     * result is a matching failure. Returns {@code null} at a waiting
     * gap.
     */
    @SuppressFBWarnings(value = "PZLA_PREFER_ZERO_LENGTH_ARRAYS",
            justification = "null means suspend; an empty prefix is a matching failure")
    private static byte @Nullable [] scanInteger(Stdin.Reader in, int base, int limit) {
        List<Byte> text = new ArrayList<>();
        int next = in.peek();
        if ((next == '+' || next == '-') && text.size() < limit) {
            text.add((byte) in.next());
            next = in.peek();
        }
        int radix = base == 0 ? 10 : base;
        int digits = 0;
        // A leading 0 counts as a digit. So "0x" with no hex digit after it still yields the text
        // "0x" and not a matching failure.
        if ((base == 0 || base == 16) && next == '0' && text.size() < limit) {
            text.add((byte) in.next());
            digits++;
            next = in.peek();
            // Deciding whether an x follows needs one more byte. If that byte is still to come,
            // the call suspends, and the reader is left uncommitted.
            if (next < 0 && !in.eof()) {
                return null;
            }
            // Setting bit 0x20 makes X match x. A peek of -1 stays -1 and never matches.
            if ((next | 0x20) == 'x' && text.size() < limit) {
                text.add((byte) in.next());
                radix = 16;
            } else if (base == 0) {
                // For %i, a leading 0 without x means octal.
                radix = 8;
            }
        }
        while (text.size() < limit) {
            next = in.peek();
            if (next < 0) {
                if (!in.eof()) {
                    return null;
                }
                break;
            }
            // Letters give values from 10 upward, and other bytes give 99. In base 16, 'f' (15) is
            // taken and 'g' (16) stops the field.
            if (digitValue(next) >= radix) {
                break;
            }
            text.add((byte) in.next());
            digits++;
        }
        // With no digits the sign stays consumed, but the field is reported empty, which is a
        // matching failure.
        return digits == 0 ? new byte[0] : toArray(text);
    }

    /**
     * Scans a floating-point field's text: an optional sign, digits
     * with an optional {@code .}, and an optional signed exponent after
     * at least one digit, up to {@code limit} characters; an empty
     * result is a matching failure. Returns {@code null} at a waiting
     * gap.
     */
    @SuppressFBWarnings(value = "PZLA_PREFER_ZERO_LENGTH_ARRAYS",
            justification = "null means suspend; an empty prefix is a matching failure")
    private static byte @Nullable [] scanFloating(Stdin.Reader in, int limit) {
        List<Byte> text = new ArrayList<>();
        int next = in.peek();
        if ((next == '+' || next == '-') && text.size() < limit) {
            text.add((byte) in.next());
        }
        int digits = 0;
        boolean dot = false;
        boolean exponent = false;
        int last = -1;
        while (text.size() < limit) {
            next = in.peek();
            if (next < 0) {
                if (!in.eof()) {
                    return null;
                }
                break;
            }
            // A sign inside the field is accepted only right after e or E. Any other sign ends the
            // field.
            boolean exponentSign = (next == '+' || next == '-')
                    && (last | 0x20) == 'e';
            if (Ctype.isDigit(next)) {
                digits++;
            } else if (next == '.' && !dot) {
                dot = true;
            } else if ((next | 0x20) == 'e' && digits > 0 && !exponent) {
                exponent = true;
                // After the exponent a '.' is no longer accepted.
                dot = true;
            } else if (!exponentSign) {
                break;
            }
            // The consumed byte is kept so that the next step can tell whether a sign follows an
            // exponent marker.
            last = in.next();
            text.add((byte) last);
        }
        // A field such as "." or "-" with no digit is a matching failure, even though its bytes
        // were consumed.
        return digits == 0 ? new byte[0] : toArray(text);
    }

    /** The digit value of a byte, above any base's range when not a digit. */
    private static int digitValue(int value) {
        if (value >= '0' && value <= '9') {
            return value - '0';
        }
        if (value >= 'a' && value <= 'z') {
            return value - 'a' + 10;
        }
        if (value >= 'A' && value <= 'Z') {
            return value - 'A' + 10;
        }
        return 99;
    }

    private static byte[] toArray(List<Byte> bytes) {
        byte[] array = new byte[bytes.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = bytes.get(i);
        }
        return array;
    }

    /**
     * A deferred argument store, applied only once matching finished
     * and the input was committed.
     */
    private record Store(int kind, long address, long value, byte @Nullable [] bytes, int length) {

        static final int INT = 0;
        static final int LONG = 1;
        static final int STRING = 2;
        static final int BYTES = 3;

        /** @return whether the store happened (it faults on memory trouble) */
        boolean apply(SyscallContext context) {
            return switch (kind) {
                case INT -> Access.storeInt(context, address, (int) value);
                case LONG -> Access.storeLong(context, address, value);
                case STRING -> Access.writeString(context, address, bytesOrEmpty());
                default -> Access.write(context, address, bytesOrEmpty(), 0, length);
            };
        }

        /**
         * The null case covers a store built without bytes.
         */
        private byte[] bytesOrEmpty() {
            return bytes == null ? new byte[0] : bytes;
        }
    }

    // --- Formatted output ---

    private static void printf(SyscallContext context) {
        toConsole(context, STDOUT, context.argument(0), VaSlots.trailing(context, 1));
    }

    private static void fprintf(SyscallContext context) {
        long stream = context.argument(0);
        if (!checkStream(context, stream, "fprintf")) {
            return;
        }
        toConsole(context, stream, context.argument(1), VaSlots.trailing(context, 2));
    }

    private static void vprintf(SyscallContext context) {
        VaSlots slots = VaSlots.ofList(context, context.argument(1));
        if (slots != null) {
            toConsole(context, STDOUT, context.argument(0), slots);
        }
    }

    private static void vfprintf(SyscallContext context) {
        long stream = context.argument(0);
        if (!checkStream(context, stream, "vfprintf")) {
            return;
        }
        VaSlots slots = VaSlots.ofList(context, context.argument(2));
        if (slots != null) {
            toConsole(context, stream, context.argument(1), slots);
        }
    }

    private static void sprintf(SyscallContext context) {
        toBuffer(context, context.argument(0), -1, context.argument(1),
                VaSlots.trailing(context, 2));
    }

    private static void snprintf(SyscallContext context) {
        toBuffer(context, context.argument(0), context.argument(1), context.argument(2),
                VaSlots.trailing(context, 3));
    }

    private static void vsprintf(SyscallContext context) {
        VaSlots slots = VaSlots.ofList(context, context.argument(2));
        if (slots != null) {
            toBuffer(context, context.argument(0), -1, context.argument(1), slots);
        }
    }

    private static void vsnprintf(SyscallContext context) {
        VaSlots slots = VaSlots.ofList(context, context.argument(3));
        if (slots != null) {
            toBuffer(context, context.argument(0), context.argument(1),
                    context.argument(2), slots);
        }
    }

    /**
     * Formats to the console. The full result is built before anything
     * is written.
     */
    private static void toConsole(SyscallContext context, long stream,
            long format, VaSlots slots) {
        int limit = context.options().consoleLimitBytes();
        // Keeps at most one byte past the console limit.
        var result = format(context, format, slots,
                limit == Integer.MAX_VALUE ? limit : limit + 1);
        if (result == null) {
            return;
        }
        byte[] bytes = result.bytes();
        // The charge and the result use the full expansion length, even when bytes holds less.
        context.charge(Costs.perBytes(result.length()));
        write(context, stream, bytes, 0, bytes.length);
        context.result(result.length());
    }

    /**
     * Formats to a buffer of {@code size} bytes (negative meaning no
     * size given): at most {@code size - 1} bytes, and never more than
     * 16 MiB, are stored plus the terminator, the full expansion length
     * is returned, and a zero size stores nothing.
     */
    private static void toBuffer(SyscallContext context, long target, long size,
            long format, VaSlots slots) {
        // A size of 10 keeps 9 bytes plus the terminator, 1 keeps 0, and 0 keeps 0. A negative
        // size means no size was given, and the formatter's own maximum applies.
        int kept = size < 0 ? CFormatter.MAX_OUTPUT
                : (int) Math.min(Math.max(0, size - 1), CFormatter.MAX_OUTPUT);
        var result = format(context, format, slots, kept);
        if (result == null) {
            return;
        }
        context.charge(Costs.perBytes(result.length()));
        // A zero size writes nothing at all, not even a terminator, so the target is never
        // touched.
        if (size != 0 && !Access.writeString(context, target, result.bytes())) {
            return;
        }
        context.result(result.length());
    }

    /**
     * Reads the format and formats it, or returns {@code null} after a
     * fault was raised or an overflow result was set.
     */
    private static CFormatter.Result.@Nullable Formatted format(SyscallContext context,
            long format, VaSlots slots, int maxBytes) {
        byte[] text = Access.readString(context, format, -1);
        if (text == null) {
            return null;
        }
        return switch (CFormatter.format(text, slots, maxBytes)) {
            case CFormatter.Result.Formatted formatted -> formatted;
            case CFormatter.Result.InvalidConversion invalid -> {
                context.fault(DiagnosticCode.INVALID_FORMAT,
                        "conversion", invalid.conversion(), "position", invalid.position());
                yield null;
            }
            case CFormatter.Result.ArgumentsExhausted exhausted -> {
                context.fault(DiagnosticCode.VA_ARG_EXHAUSTED,
                        "conversion", exhausted.conversion(), "position", exhausted.position());
                yield null;
            }
            // No diagnostic is raised here. Returning null stops the caller without setting a
            // result.
            case CFormatter.Result.MemoryFault fault -> null;
            case CFormatter.Result.Overflow overflow -> {
                // An Overflow is not a fault: the call returns -1 with errno set.
                Errno.set(context, Errno.EOVERFLOW);
                context.result(-1);
                yield null;
            }
        };
    }
}
