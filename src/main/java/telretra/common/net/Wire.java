package telretra.common.net;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;

/**
 * Wire primitives, fallible by contract: a malformed or oversized payload throws instead of returning an error value.
 */
public final class Wire {
    /** The vanilla ceiling for a wire string. Larger fields must say {@link #string(int)} and a number. */
    public static final int MAX_STRING = Short.MAX_VALUE;
    /** No element ceiling. */
    public static final int UNBOUNDED = Integer.MAX_VALUE;

    /** Writes a {@code T} into the buffer. Fallible, like the reader: a value it cannot carry throws, and the wire has no {@code DataResult} to return. */
    @FunctionalInterface
    public interface Writer<T> {
        /**
         * @param buf   the buffer to write into
         * @param value the value to serialize
         * @throws io.netty.handler.codec.EncoderException when the value exceeds a codec bound
         */
        void write(ByteBuf buf, T value);
    }

    /** Reads a {@code T} out of the buffer. Throws on malformed input. */
    @FunctionalInterface
    public interface Reader<T> {
        /**
         * @param buf the buffer to read from
         * @return the deserialized value
         * @throws io.netty.handler.codec.DecoderException when the bytes are malformed or exceed a codec bound
         */
        T read(ByteBuf buf);
    }

    /** A writer/reader pair working on a shared contract. */
    public record Codec<T>(Writer<T> writer, Reader<T> reader) {
        /** Delegates to {@link #writer}; encodes the value at the buffer's writer index. */
        @SuppressWarnings("unused")
        public void write(final ByteBuf buf, final T value) { this.writer.write(buf, value); }

        /** Delegates to {@link #reader}; decodes the next {@code T} from the buffer and advances its read index. */
        @SuppressWarnings("unused")
        public T read(final ByteBuf buf) { return this.reader.read(buf); }
    }

    /** A variable-length {@code int}, 1-5 bytes: a small value costs one byte instead of four. */
    @SuppressWarnings("unused")
    public static final Codec<Integer> VAR_INT = new Codec<>(Wire::writeVarInt, Wire::readVarInt);
    /** A variable-length {@code long}, 1-10 bytes (see {@link #VAR_INT}). */
    @SuppressWarnings("unused")
    public static final Codec<Long> VAR_LONG = new Codec<>(Wire::writeVarLong, Wire::readVarLong);
    /** A {@code boolean}: one byte. */
    public static final Codec<Boolean> BOOL = new Codec<>(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    /** UTF-8 string capped at {@link #MAX_STRING} characters. */
    public static final Codec<String> STRING = string(MAX_STRING);
    /** A block position, packed into a single {@code long}. */
    public static final Codec<BlockPos> BLOCK_POS = new Codec<>(
            (buf, pos) -> buf.writeLong(pos.m_121878_()),
            buf -> BlockPos.m_122022_(buf.readLong())
    );

    // Utility class: prevents accidental instantiation.
    private Wire() {}

    /** Writes {@code value} lowest seven bits first, the high bit flagging another byte follows, so small values cost one byte. */
    public static void writeVarInt(final ByteBuf buf, final int value) {
        // Example: 300 is written as 0xAC 0x02. The first byte is the low seven bits 0x2C with the
        // continuation bit set, then 300 >>> 7 = 2. A negative value always takes five bytes.
        int rest = value;
        // -128 masks every bit above the low seven, so the loop runs while the rest does not fit
        // one byte.
        while ((rest & -128) != 0) {
            buf.writeByte(rest & 127 | 128);
            // Unsigned shift: an arithmetic shift would refill a negative value with sign bits,
            // and the rest would never reach zero.
            rest >>>= 7;
        }
        // The last byte has its high bit clear, which ends the reader's loop.
        buf.writeByte(rest);
    }

    /** Reads a variable-length int. A continuation bit past five bytes is malformed, not a longer number. */
    public static int readVarInt(final ByteBuf buf) {
        int result = 0;
        int bytes = 0;
        byte read;
        do {
            // A truncated buffer throws Netty's IndexOutOfBoundsException here, not a
            // DecoderException.
            read = buf.readByte();
            result |= (read & 127) << (bytes++ * 7);
            // Checked after counting, so five bytes pass and reading a sixth throws.
            if (bytes > 5) throw new DecoderException("VarInt too big");
        } while ((read & 128) == 128);
        return result;
    }

    /**
     * Writes {@code value} in the 7-bits-then-continuation-bit layout, here as a {@code long}.
     *
     * @param buf   the buffer to write into
     * @param value the value to encode
     */
    public static void writeVarLong(final ByteBuf buf, final long value) {
        long rest = value;
        while ((rest & -128L) != 0L) {
            buf.writeByte((int) (rest & 127) | 128);
            rest >>>= 7;
        }
        buf.writeByte((int) rest);
    }

    /**
     * Reads a 7-bits-then-continuation-bit varLong. A continuation bit past ten bytes is malformed input, not a longer number.
     *
     * @param buf the buffer to read from
     * @return the decoded value
     */
    public static long readVarLong(final ByteBuf buf) {
        long result = 0L;
        int bytes = 0;
        byte read;
        do {
            read = buf.readByte();
            // Widened to long before shifting. An int shift uses only the low five bits of its
            // distance, so a byte shifted by 35 would land at bit 3.
            result |= (long) (read & 127) << (bytes++ * 7);
            // Ten bytes cover 64 bits at seven bits each, so an eleventh throws.
            if (bytes > 10) throw new DecoderException("VarLong too big");
        } while ((read & 128) == 128);
        return result;
    }

    /** UTF-8 string of at most {@code max} CHARACTERS, prefixed by its byte length as a varInt. */
    public static Codec<String> string(final int max) {
        // The largest byte length possibly <= max chars in UTF-8, used as the early-reject bound before decoding.
        final int maxBytes = max * 3;
        return new Codec<>(
                (buf, value) -> {
                    // Counts UTF-16 units, so a character outside the Basic Multilingual Plane
                    // counts two against max. Checked before getBytes so an oversized string is
                    // refused without encoding it.
                    if (value.length() > max) throw new EncoderException("String too big (was " + value.length() + " characters, max " + max + ")");
                    final byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
                    if (bytes.length > maxBytes) throw new EncoderException("String too big (was " + bytes.length + " bytes encoded, max " + maxBytes + ")");
                    // The prefix is the byte count, not the character count.
                    writeVarInt(buf, bytes.length);
                    buf.writeBytes(bytes);
                },
                buf -> {
                    final int length = readVarInt(buf);
                    // Rejects a claimed length before touching the payload, so an oversized prefix
                    // costs no decoding.
                    if (length > maxBytes) throw new DecoderException("The received encoded string buffer length is longer than maximum allowed (" + length + " > " + maxBytes + ")");
                    // A varInt with its top bit set reads as negative. The readableBytes bound
                    // keeps toString inside the buffer.
                    if (length < 0 || length > buf.readableBytes()) throw new DecoderException("Bad string length " + length);
                    // toString leaves the reader index in place; the skip below consumes the
                    // bytes.
                    final String value = buf.toString(buf.readerIndex(), length, StandardCharsets.UTF_8);
                    buf.skipBytes(length);
                    // The character cap can only be checked after decoding. With max 10, 30 ASCII
                    // bytes pass the byte check but decode to 30 characters and fail here.
                    if (value.length() > max) throw new DecoderException("The received string length is longer than maximum allowed (" + value.length() + " > " + max + ")");
                    return value;
                }
        );
    }

    /**
     * Raw bytes, prefixed by their varInt length, capped at {@code max}.
     *
     * @param max the maximum allowed byte length
     * @return a codec for a length-prefixed byte array
     */
    public static Codec<byte[]> bytes(final int max) {
        return new Codec<>(
                (buf, value) -> {
                    // Checked before the prefix, so an oversized array leaves the buffer
                    // untouched.
                    if (value.length > max) throw new EncoderException("ByteArray with size " + value.length + " is bigger than allowed " + max);
                    writeVarInt(buf, value.length);
                    buf.writeBytes(value);
                },
                buf -> {
                    final int length = readVarInt(buf);
                    // One check covers a negative prefix, the cap and a truncated buffer, all
                    // before an array is allocated from the claimed length.
                    if (length < 0 || length > max || length > buf.readableBytes()) throw new DecoderException("ByteArray with size " + length + " is not allowed (max " + max + ")");
                    final byte[] value = new byte[length];
                    buf.readBytes(value);
                    return value;
                }
        );
    }

    /**
     * A length-prefixed list of at most {@code max} elements. The count is untrusted while it is being read, so the initial allocation stays
     * capped regardless of what it claims.
     */
    public static <T> Codec<List<T>> list(final Codec<T> element, final int max) {
        return new Codec<>(
                (buf, values) -> {
                    checkSize(values.size(), max);
                    writeVarInt(buf, values.size());
                    for (final T value : values) element.write(buf, value);
                },
                buf -> {
                    final int size = readSize(buf, max);
                    // The claimed size may reach max, up to Integer.MAX_VALUE. The initial
                    // capacity is capped at 65536 and the list grows only as elements actually
                    // decode, so a short buffer throws before a large claim allocates much.
                    final List<T> values = new ArrayList<>(Math.min(size, 65536));
                    for (int i = 0; i < size; i++) values.add(element.read(buf));
                    return values;
                }
        );
    }

    /**
     * A length-prefixed map. Entries are written in the given map's iteration order and read back into a {@link TreeMap}, so the decoded map is
     * key-ordered and duplicate keys collapse.
     *
     * @param key   the codec for map keys
     * @param value the codec for map values
     * @param max   the maximum allowed entry count
     */
    public static <K extends Comparable<K>, V> Codec<Map<K, V>> map(final Codec<K> key, final Codec<V> value, final int max) {
        return new Codec<>(
                (buf, entries) -> {
                    checkSize(entries.size(), max);
                    // The prefix is the map's size, so its iteration must yield exactly that many
                    // entries for the reader to stay aligned.
                    writeVarInt(buf, entries.size());
                    entries.forEach((k, v) -> {
                        key.write(buf, k);
                        value.write(buf, v);
                    });
                },
                buf -> {
                    final int size = readSize(buf, max);
                    // TreeMap orders by the keys' compareTo. A repeated key keeps its last value,
                    // leaving fewer entries than the prefix claimed.
                    final Map<K, V> entries = new TreeMap<>();
                    // Java evaluates arguments left to right, so the key is read before its value,
                    // matching the write order.
                    for (int i = 0; i < size; i++) entries.put(key.read(buf), value.read(buf));
                    return entries;
                }
        );
    }

    /**
     * An {@link Optional} behind a boolean presence flag: one byte when absent, so "no value" never has to be an invalid value to stand for one.
     *
     * @param value the codec for the present value
     */
    public static <T> Codec<Optional<T>> optional(final Codec<T> value) {
        return new Codec<>(
                (buf, optional) -> {
                    // The flag comes first, then the payload only when it is present.
                    buf.writeBoolean(optional.isPresent());
                    optional.ifPresent(present -> value.write(buf, present));
                },
                buf -> buf.readBoolean() ? Optional.of(value.read(buf)) : Optional.empty()
        );
    }

    /** An enum as its constant ordinal, as a varInt. Reordering the constants changes the encoding, so append-only. */
    public static <E extends Enum<E>> Codec<E> enumeration(final Class<E> type) {
        // Read once. The array is in declaration order, so index equals ordinal.
        final E[] constants = type.getEnumConstants();
        return new Codec<>(
                (buf, value) -> writeVarInt(buf, value.ordinal()),
                buf -> {
                    final int id = readVarInt(buf);
                    // An id outside the constants, such as one written by a build with more
                    // constants, fails the decode instead of indexing out of bounds.
                    if (id < 0 || id >= constants.length) throw new DecoderException("Unknown " + type.getSimpleName() + " " + id);
                    return constants[id];
                }
        );
    }

    /**
     * A codec carrying no payload, yielding one fixed value for packets whose meaning is the type itself.
     *
     * @param value the value the codec always reads back
     */
    public static <T> Codec<T> unit(final T value) { return new Codec<>((buf, ignored) -> {}, buf -> value); }

    /**
     * The write-side mirror of {@link #readSize}: an oversized container fails before anything of it is written.
     *
     * @param size the element count about to be written
     * @param max  the maximum allowed element count
     */
    private static void checkSize(final int size, final int max) {
        if (size > max) throw new EncoderException(size + " elements exceeded max size of: " + max);
    }

    /**
     * Reads length-prefix for the container codecs; throws {@link DecoderException} on a negative or oversized count.
     *
     * @param buf the buffer to read from
     * @param max the maximum allowed element count
     * @return the element count, guaranteed within bounds
     */
    private static int readSize(final ByteBuf buf, final int max) {
        final int size = readVarInt(buf);
        // A five-byte varInt can come back negative, so both ends are checked.
        if (size < 0 || size > max) throw new DecoderException(size + " elements exceeded max size of: " + max);
        return size;
    }
}
