/*
 * Encodes source spans, bounded counts and diagnostics to a DataOutput and decodes them again,
 * checking fields as they are read so that malformed input surfaces as an IOException.
 * writeDiagnostic and readDiagnostic mirror each other field for field: code id, severity name,
 * span, arguments, then the note count and each note's name, span and arguments. Each argument is
 * stored as its name, a one-byte type tag and the value, and readArguments chooses the decoder by
 * that tag.
 */
package telretra.lang.vm;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import telretra.lang.diag.Diagnostic;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.DiagnosticNote;
import telretra.lang.diag.Phrase;
import telretra.lang.diag.Severity;
import telretra.lang.source.Span;

/** Reading and writing of spans, counts and diagnostics in snapshots. */
final class SnapshotCodec {
    private SnapshotCodec() {}

    /**
     * A span is stored as three ints in the order sourceId, start, end, twelve bytes in all.
     * readSpan reads them back in the same order.
     */
    static void writeSpan(Span span, DataOutput out) throws IOException {
        out.writeInt(span.sourceId());
        out.writeInt(span.start());
        out.writeInt(span.end());
    }

    static Span readSpan(DataInput in) throws IOException {
        int sourceId = in.readInt();
        int start = in.readInt();
        int end = in.readInt();
        // Any IllegalArgumentException from the Span constructor is turned into an IOException, so
        // decoding failures of this class share one checked type.
        try {
            return new Span(sourceId, start, end);
        } catch (IllegalArgumentException e) {
            throw new IOException("Corrupt span: " + e.getMessage());
        }
    }

    /**
     * Reads a length {@code 0 <= n <= max}.
     */
    static int count(DataInput in, int max) throws IOException {
        int length = in.readInt();
        // Rejects negatives and anything above max, so a corrupt value such as -1 or 2147483647
        // fails here instead of becoming a list capacity or loop bound.
        if (length < 0 || length > max) {
            throw new IOException("Corrupt count " + length);
        }
        return length;
    }

    /**
     * Reads a count whose elements each need at least {@code elementBytes} of the input that is
     * still available.
     */
    static int sized(DataInputStream in, int elementBytes) throws IOException {
        int length = in.readInt();
        // The product is taken in long so it cannot overflow. For example, 2^30 elements of 4
        // bytes give 4294967296, which in int arithmetic would wrap to 0 and pass the check.
        if (length < 0 || (long) length * elementBytes > in.available()) {
            throw new IOException("Corrupt count " + length + " for the remaining input");
        }
        return length;
    }

    static void writeDiagnostic(Diagnostic diagnostic, DataOutput out) throws IOException {
        // The code is stored by its id and the severity by its enum name, not by ordinal.
        // readDiagnostic therefore resolves both by lookup.
        out.writeUTF(diagnostic.code().id());
        out.writeUTF(diagnostic.severity().name());
        writeSpan(diagnostic.span(), out);
        writeArguments(diagnostic.arguments(), out);
        out.writeInt(diagnostic.notes().size());
        for (DiagnosticNote note : diagnostic.notes()) {
            out.writeUTF(note.name());
            writeSpan(note.span(), out);
            writeArguments(note.arguments(), out);
        }
    }

    static Diagnostic readDiagnostic(DataInput in) throws IOException {
        // byId yields an Optional; an id this build does not know becomes an IOException rather
        // than a null code.
        DiagnosticCode code = DiagnosticCode.byId(in.readUTF())
                .orElseThrow(() -> new IOException("Unknown diagnostic code in snapshot"));
        Severity severity;
        try {
            severity = Severity.valueOf(in.readUTF());
        } catch (IllegalArgumentException e) {
            throw new IOException("Unknown severity in snapshot");
        }
        Span span = readSpan(in);
        Map<String, Object> arguments = readArguments(in);
        // The note count is capped at 1 << 16, that is 65536, which bounds the initial capacity of
        // the list below.
        int count = count(in, 1 << 16);
        List<DiagnosticNote> notes = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            String name = in.readUTF();
            Span noteSpan = readSpan(in);
            notes.add(new DiagnosticNote(name, noteSpan, readArguments(in)));
        }
        return new Diagnostic(code, severity, span, arguments, notes);
    }

    private static void writeArguments(Map<String, Object> arguments, DataOutput out) throws IOException {
        out.writeInt(arguments.size());
        for (Map.Entry<String, Object> argument : arguments.entrySet()) {
            out.writeUTF(argument.getKey());
            Object value = argument.getValue();
            // The guarded Integer and Double/Float cases must come before the plain Number case.
            // That case writes every other Number, such as Long, Short or Byte, through longValue,
            // so a Short reads back as a Long. A Float likewise reads back as a Double. A null
            // value throws NullPointerException from the switch itself, as there is no case null.
            switch (value) {
                case String s -> {
                    out.writeByte(TAG_STRING);
                    out.writeUTF(s);
                }
                case Number n when n instanceof Integer -> {
                    out.writeByte(TAG_INT);
                    out.writeInt(n.intValue());
                }
                case Number n when n instanceof Double || n instanceof Float -> {
                    out.writeByte(TAG_DOUBLE);
                    out.writeDouble(n.doubleValue());
                }
                case Number n -> {
                    out.writeByte(TAG_LONG);
                    out.writeLong(n.longValue());
                }
                case Boolean b -> {
                    out.writeByte(TAG_BOOLEAN);
                    out.writeBoolean(b);
                }
                // A Phrase is stored as its id under the string tag, so it reads back as a plain
                // String, not a Phrase.
                case Phrase phrase -> {
                    out.writeByte(TAG_STRING);
                    out.writeUTF(phrase.id());
                }
                default -> throw new IOException("Unsupported diagnostic argument "
                        + value.getClass());
            }
        }
    }

    private static Map<String, Object> readArguments(DataInput in) throws IOException {
        int count = count(in, 1 << 16);
        // LinkedHashMap keeps the arguments in the order they were written.
        Map<String, Object> arguments = new LinkedHashMap<>();
        for (int i = 0; i < count; i++) {
            String name = in.readUTF();
            byte tag = in.readByte();
            // The tags must match those chosen in writeArguments. Any other tag byte aborts the
            // read, because the length of the value that follows is then unknown.
            Object value = switch (tag) {
                case TAG_STRING -> in.readUTF();
                case TAG_LONG -> in.readLong();
                case TAG_DOUBLE -> in.readDouble();
                case TAG_BOOLEAN -> in.readBoolean();
                case TAG_INT -> in.readInt();
                default -> throw new IOException("Unknown argument tag " + tag);
            };
            arguments.put(name, value);
        }
        return arguments;
    }

    /**
     * These tag values are part of the stored format. Changing one makes snapshots already written
     * decode to a different type or fail.
     */
    private static final byte TAG_STRING = 0;
    private static final byte TAG_LONG = 1;
    private static final byte TAG_DOUBLE = 2;
    private static final byte TAG_BOOLEAN = 3;
    private static final byte TAG_INT = 4;
}
