/*
 * Converts a BytecodeProgram to and from a binary stream. The stream starts with a magic word and
 * the format version, then holds functions, code words, constants, globals, syscalls, the entry
 * function index and source paths, in one fixed order that read must mirror field for field. Every
 * length on read passes through count before anything is allocated. Lists and arrays start at most
 * CHUNK elements large and grow only as data actually arrives, so a forged length ends in an
 * EOFException rather than a huge allocation. toBytes and fromBytes wrap the same logic around
 * in-memory streams, and fromBytes also rejects bytes left over after the program.
 */
package telretra.lang.bytecode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import telretra.lang.source.Span;

/** Reads and writes {@link BytecodeProgram} instances in a binary format. */
public final class Serializer {

    /**
     * First int of every image; read rejects any stream that does not start with it, before
     * trusting any other field.
     */
    private static final int MAGIC = 0x534C5842;
    /**
     * Measured in elements: it caps the initial capacity of every list or array built on read and
     * the size of each readFully step in readBytes.
     */
    private static final int CHUNK = 64 * 1024; // bound memory growth on untrusted input

    /**
     * Only static methods; the class has no instances.
     */
    private Serializer() {
    }

    /**
     * The sequence of writes here is the format itself: read consumes the same fields in the same
     * order and checks only the magic and an exact version match, so a layout change that keeps
     * FORMAT_VERSION makes older images parse into wrong fields.
     */
    public static void write(BytecodeProgram program, DataOutput output) throws IOException {
        output.writeInt(MAGIC);
        output.writeInt(BytecodeProgram.FORMAT_VERSION);
        output.writeInt(program.functions().size());
        for (FunctionInfo function : program.functions()) {
            writeFunction(function, output);
        }
        // Code is a length prefix followed by one int per word, which readInts consumes in the
        // same shape.
        int[] code = program.code();
        output.writeInt(code.length);
        for (int word : code) {
            output.writeInt(word);
        }
        output.writeInt(program.constants().size());
        for (ConstantEntry constant : program.constants()) {
            // Each constant is a length-prefixed byte block, then alignment and kind code as
            // single bytes; writeByte keeps only the low 8 bits and read uses the signed readByte,
            // so these values round-trip only within -128..127.
            byte[] bytes = constant.bytes();
            output.writeInt(bytes.length);
            output.write(bytes);
            output.writeByte(constant.alignment());
            output.writeByte(constant.kind().code());
        }
        output.writeInt(program.globals().size());
        for (GlobalInfo global : program.globals()) {
            // writeUTF writes modified UTF-8 behind a two-byte length, so a string encoding to
            // more than 65535 bytes throws UTFDataFormatException.
            output.writeUTF(global.name());
            output.writeInt(global.size());
            output.writeByte(global.alignment());
            byte[] initial = global.initialBytes();
            output.writeInt(initial.length);
            output.write(initial);
            output.writeUTF(global.typeSpelling());
            output.writeBoolean(global.isConst());
            writeSpan(global.declaration(), output);
        }
        output.writeInt(program.syscalls().size());
        for (SyscallImport syscall : program.syscalls()) {
            output.writeUTF(syscall.name());
            output.writeUTF(syscall.signature());
            output.writeInt(syscall.argumentCount());
            output.writeInt(syscall.cost());
        }
        // The entry function index is a bare int with no count prefix, so read takes it as is
        // between the syscall and source-path sections.
        output.writeInt(program.entryFunction());
        output.writeInt(program.sourcePaths().size());
        for (String path : program.sourcePaths()) {
            output.writeUTF(path);
        }
    }

    /**
     * Magic and version are checked first, so a foreign file or an image of another version fails
     * with a clear message before any count is read.
     */
    public static BytecodeProgram read(DataInput input) throws IOException {
        if (input.readInt() != MAGIC) {
            throw new InvalidProgramFormatException("Not a Telretra bytecode image");
        }
        int version = input.readInt();
        if (version != BytecodeProgram.FORMAT_VERSION) {
            throw new InvalidProgramFormatException("Unsupported bytecode format version "
                    + version + " (expected " + BytecodeProgram.FORMAT_VERSION + ")");
        }

        // Record constructors such as SyscallImport's (negative argument count, cost below 1) and
        // SpanTable's (pcs not strictly increasing) throw IllegalArgumentException; the catch
        // turns these into InvalidProgramFormatException. A truncated stream instead surfaces as
        // the EOFException from the DataInput read.
        try {
            // Only the function count has a real upper bound; every other count passes
            // Integer.MAX_VALUE and is limited only by being non-negative and by the data actually
            // present.
            int functionCount = count(input, BytecodeProgram.MAX_FUNCTIONS, "functions");
            // Capacity min(count, CHUNK): a claimed 2,000,000,000 functions reserves 65,536 slots,
            // and the loop hits end of input long before the list grows further.
            List<FunctionInfo> functions = new ArrayList<>(Math.min(functionCount, CHUNK));
            for (int i = 0; i < functionCount; i++) {
                functions.add(readFunction(input));
            }

            int codeLength = count(input, Integer.MAX_VALUE, "code words");
            int[] code = readInts(input, codeLength);

            int constantCount = count(input, Integer.MAX_VALUE, "constants");
            List<ConstantEntry> constants = new ArrayList<>(Math.min(constantCount, CHUNK));
            for (int i = 0; i < constantCount; i++) {
                // The byte length is validated by count inline, then readBytes fills it in bounded
                // steps.
                byte[] bytes = readBytes(input, count(input, Integer.MAX_VALUE, "constant bytes"));
                int alignment = input.readByte();
                // fromCode yields null for an unknown kind byte, which is rejected here instead of
                // building an entry without a kind.
                ConstantKind kind = ConstantKind.fromCode(input.readByte());
                if (kind == null) {
                    throw new InvalidProgramFormatException("Invalid constant kind");
                }
                constants.add(new ConstantEntry(bytes, alignment, kind));
            }

            int globalCount = count(input, Integer.MAX_VALUE, "globals");
            List<GlobalInfo> globals = new ArrayList<>(Math.min(globalCount, CHUNK));
            for (int i = 0; i < globalCount; i++) {
                String name = input.readUTF();
                int size = input.readInt();
                int alignment = input.readByte();
                byte[] initial = readBytes(input, count(input, Integer.MAX_VALUE, "initial bytes"));
                String typeSpelling = input.readUTF();
                boolean isConst = input.readBoolean();
                Span declaration = readSpan(input);
                globals.add(new GlobalInfo(name, size, alignment, initial, typeSpelling,
                        isConst, declaration));
            }

            int syscallCount = count(input, Integer.MAX_VALUE, "syscalls");
            List<SyscallImport> syscalls = new ArrayList<>(Math.min(syscallCount, CHUNK));
            for (int i = 0; i < syscallCount; i++) {
                // Java evaluates arguments left to right, so the reads consume name, signature,
                // argument count and cost in exactly the order write emitted them.
                syscalls.add(new SyscallImport(input.readUTF(), input.readUTF(),
                        input.readInt(), input.readInt()));
            }

            int entryFunction = input.readInt();
            int pathCount = count(input, Integer.MAX_VALUE, "source paths");
            List<String> sourcePaths = new ArrayList<>(Math.min(pathCount, CHUNK));
            for (int i = 0; i < pathCount; i++) {
                sourcePaths.add(input.readUTF());
            }

            return new BytecodeProgram(functions, code, constants, globals, syscalls,
                    entryFunction, sourcePaths);
        } catch (IllegalArgumentException e) {
            // The constructor's own message is kept so the report names the rule that failed.
            throw new InvalidProgramFormatException("Corrupt program: " + e.getMessage());
        }
    }

    /** Serialises a program into a fresh byte array. */
    public static byte[] toBytes(BytecodeProgram program) {
        // Any IOException, including UTFDataFormatException from an over-long string, is rethrown
        // as UncheckedIOException so callers need no checked handling.
        var buffer = new ByteArrayOutputStream();
        try (var output = new DataOutputStream(buffer)) {
            write(program, output);
        } catch (IOException e) {
            throw new UncheckedIOException("In-memory serialisation cannot fail", e);
        }
        // Closing a ByteArrayOutputStream has no effect, so its bytes are still readable after the
        // try-with-resources closed the wrapper and flushed it.
        return buffer.toByteArray();
    }

    /** Parses a program from bytes, applying the same hostile-input rules as {@link #read}. */
    public static BytecodeProgram fromBytes(byte[] bytes) throws IOException {
        try (var input = new DataInputStream(new ByteArrayInputStream(bytes))) {
            BytecodeProgram program = read(input);
            // Over a ByteArrayInputStream, available() is the exact number of unread bytes, so any
            // nonzero value means data after the last source path, such as two images
            // concatenated.
            if (input.available() != 0) {
                throw new InvalidProgramFormatException(input.available()
                        + " trailing bytes after the program");
            }
            return program;
        }
    }

    // --- records ------------------------------------------------------------------------

    private static void writeFunction(FunctionInfo function, DataOutput output) throws IOException {
        // Field order here must match readFunction: name, five scalar ints, frame regions, span
        // entries, register debug entries, then the function's own span.
        output.writeUTF(function.name());
        output.writeInt(function.entryPc());
        output.writeInt(function.codeLength());
        output.writeInt(function.registerCount());
        output.writeInt(function.parameterCount());
        output.writeInt(function.frameBytes());
        output.writeInt(function.frameRegions().size());
        for (FrameRegion region : function.frameRegions()) {
            output.writeInt(region.offset());
            output.writeInt(region.size());
            output.writeUTF(region.name());
            output.writeUTF(region.typeSpelling());
            writeSpan(region.declaration(), output);
            writeSpan(region.scope(), output);
        }
        // Entries are written in stored order; on read, SpanTable's constructor requires strictly
        // increasing pcs, so a reordered stream fails as a corrupt program.
        output.writeInt(function.spanTable().entries().size());
        for (SpanTable.SpanEntry entry : function.spanTable().entries()) {
            output.writeInt(entry.pc());
            writeSpan(entry.span(), output);
        }
        output.writeInt(function.registerDebug().size());
        for (RegisterDebugInfo debug : function.registerDebug()) {
            output.writeInt(debug.register());
            output.writeUTF(debug.name());
            output.writeUTF(debug.typeSpelling());
            writeSpan(debug.declaration(), output);
            writeSpan(debug.scope(), output);
            output.writeBoolean(debug.initialisedOnly());
        }
        writeSpan(function.span(), output);
    }

    /**
     * The five scalar ints are taken without range checks here; only the three list counts go
     * through count.
     */
    private static FunctionInfo readFunction(DataInput input) throws IOException {
        String name = input.readUTF();
        int entryPc = input.readInt();
        int codeLength = input.readInt();
        int registerCount = input.readInt();
        int parameterCount = input.readInt();
        int frameBytes = input.readInt();

        int regionCount = count(input, Integer.MAX_VALUE, "frame regions");
        List<FrameRegion> regions = new ArrayList<>(Math.min(regionCount, CHUNK));
        for (int i = 0; i < regionCount; i++) {
            // Left-to-right argument evaluation makes these six reads match writeFunction's order:
            // offset, size, name, type spelling, declaration, scope.
            regions.add(new FrameRegion(input.readInt(), input.readInt(), input.readUTF(),
                    input.readUTF(), readSpan(input), readSpan(input)));
        }

        int spanCount = count(input, Integer.MAX_VALUE, "span entries");
        List<SpanTable.SpanEntry> spanEntries = new ArrayList<>(Math.min(spanCount, CHUNK));
        for (int i = 0; i < spanCount; i++) {
            spanEntries.add(new SpanTable.SpanEntry(input.readInt(), readSpan(input)));
        }

        int debugCount = count(input, Integer.MAX_VALUE, "register debug entries");
        List<RegisterDebugInfo> registerDebug = new ArrayList<>(Math.min(debugCount, CHUNK));
        for (int i = 0; i < debugCount; i++) {
            // Same left-to-right reliance: register, name, type spelling, declaration, scope, then
            // the initialised-only flag written last.
            registerDebug.add(new RegisterDebugInfo(input.readInt(), input.readUTF(),
                    input.readUTF(), readSpan(input), readSpan(input), input.readBoolean()));
        }

        Span span = readSpan(input);
        return new FunctionInfo(name, entryPc, codeLength, registerCount, parameterCount,
                frameBytes, regions, new SpanTable(spanEntries), registerDebug, span);
    }

    /**
     * A span is always exactly three ints (12 bytes) with no presence flag, so Span.NONE is stored
     * like any other span.
     */
    private static void writeSpan(Span span, DataOutput output) throws IOException {
        output.writeInt(span.sourceId());
        output.writeInt(span.start());
        output.writeInt(span.end());
    }

    private static Span readSpan(DataInput input) throws IOException {
        int sourceId = input.readInt();
        int start = input.readInt();
        int end = input.readInt();
        return new Span(sourceId, start, end);
    }

    // --- hostile-input helpers ----------------------------------------------------------

    /** Reads a count and rejects negative or implausible values before any allocation. */
    private static int count(DataInput input, int max, String what) throws IOException {
        // Counts come straight from the stream, so a corrupt word can be negative; rejecting it
        // here keeps it away from array sizes and loop bounds.
        int value = input.readInt();
        if (value < 0 || value > max) {
            throw new InvalidProgramFormatException("Invalid number of " + what + ": " + value);
        }
        return value;
    }

    /** Reads an int array in bounded chunks; a lying count dies with {@code EOFException}. */
    private static int[] readInts(DataInput input, int count) throws IOException {
        // Starts at min(count, CHUNK) and doubles up to count: for 200,000 words the array goes
        // 65,536 → 131,072 → 200,000. The long arithmetic keeps doubling from overflowing near
        // Integer.MAX_VALUE, and a count of 0 returns an empty array.
        int[] values = new int[Math.min(count, CHUNK)];
        for (int i = 0; i < count; i++) {
            if (i == values.length) {
                values = Arrays.copyOf(values, (int) Math.min((long) count, (long) values.length * 2));
            }
            values[i] = input.readInt();
        }
        return values;
    }

    /** Reads bytes in bounded chunks; a lying count dies with {@code EOFException}. */
    private static byte[] readBytes(DataInput input, int count) throws IOException {
        // Same growth rule as readInts, but bytes are pulled with readFully, at most CHUNK bytes
        // per call.
        byte[] values = new byte[Math.min(count, CHUNK)];
        int filled = 0;
        while (filled < count) {
            if (filled == values.length) {
                values = Arrays.copyOf(values, (int) Math.min((long) count, (long) values.length * 2));
            }
            // The step never passes the array end, and the array never exceeds count. For count
            // 100,000: read 65,536, grow to 100,000, read 34,464, done.
            int chunk = Math.min(CHUNK, values.length - filled);
            // readFully throws EOFException if the stream ends before the step is filled, which is
            // how a lying length is caught.
            input.readFully(values, filled, chunk);
            filled += chunk;
        }
        return values;
    }
}
