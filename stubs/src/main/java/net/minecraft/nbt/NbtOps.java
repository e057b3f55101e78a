// Stand-in for Minecraft's NbtOps: the NBT format for DataFixerUpper codecs.
package net.minecraft.nbt;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps f_128958_ = new NbtOps();

    private NbtOps() {
    }

    @Override
    public Tag empty() {
        return EndTag.INSTANCE;
    }

    @Override
    public <U> U convertTo(DynamicOps<U> out, Tag input) {
        return switch (input) {
            case ByteTag tag -> out.createByte(tag.getAsNumber().byteValue());
            case IntTag tag -> out.createInt(tag.getAsNumber().intValue());
            case LongTag tag -> out.createLong(tag.getAsNumber().longValue());
            case NumericTag tag -> out.createNumeric(tag.getAsNumber());
            case StringTag tag -> out.createString(tag.value());
            case ByteArrayTag tag -> out.createByteList(ByteBuffer.wrap(tag.getAsByteArray()));
            case IntArrayTag tag -> out.createIntList(IntStream.of(tag.getAsIntArray()));
            // Goes through createList of single longs, where Minecraft calls out.createLongList.
            case LongArrayTag tag -> out.createList(Arrays.stream(tag.getAsLongArray()).mapToObj(out::createLong));
            case ListTag tag -> convertList(out, tag);
            case CompoundTag tag -> convertMap(out, tag);
            default -> out.empty();
        };
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag tag ? DataResult.success(tag.getAsNumber()) : DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public Tag createNumeric(Number value) {
        // Picks the tag type from the boxed type, so an Integer makes an IntTag; Minecraft's
        // NbtOps makes a DoubleTag from any number.
        return switch (value) {
            case Byte b -> ByteTag.valueOf(b);
            case Short s -> ShortTag.valueOf(s);
            case Integer i -> IntTag.valueOf(i);
            case Long l -> LongTag.valueOf(l);
            case Float f -> FloatTag.m_128566_(f);
            default -> DoubleTag.valueOf(value.doubleValue());
        };
    }

    @Override
    public Tag createByte(byte value) {
        return ByteTag.valueOf(value);
    }

    @Override
    public Tag createInt(int value) {
        return IntTag.valueOf(value);
    }

    @Override
    public Tag createLong(long value) {
        return LongTag.valueOf(value);
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag tag ? DataResult.success(tag.value()) : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public Tag createString(String value) {
        return StringTag.valueOf(value);
    }

    @Override
    public DataResult<Stream<Pair<Tag, Tag>>> getMapValues(Tag input) {
        if (!(input instanceof CompoundTag tag)) {
            return DataResult.error(() -> "Not a map: " + input);
        }
        return DataResult.success(tag.m_128431_().stream().map(key -> Pair.of((Tag) StringTag.valueOf(key), tag.m_128423_(key))));
    }

    @Override
    public Tag createMap(Stream<Pair<Tag, Tag>> map) {
        CompoundTag tag = new CompoundTag();
        map.forEach(entry -> tag.m_128365_(entry.getFirst().getAsString(), entry.getSecond()));
        return tag;
    }

    @Override
    public DataResult<Stream<Tag>> getStream(Tag input) {
        return switch (input) {
            case ListTag tag -> DataResult.success(tag.stream());
            case ByteArrayTag tag -> DataResult.success(IntStream.range(0, tag.getAsByteArray().length).mapToObj(i -> ByteTag.valueOf(tag.getAsByteArray()[i])));
            case IntArrayTag tag -> DataResult.success(Arrays.stream(tag.getAsIntArray()).mapToObj(IntTag::valueOf));
            case LongArrayTag tag -> DataResult.success(Arrays.stream(tag.getAsLongArray()).mapToObj(LongTag::valueOf));
            default -> DataResult.error(() -> "Not a list: " + input);
        };
    }

    @Override
    public Tag createList(Stream<Tag> input) {
        // Always gives a ListTag; Minecraft's NbtOps packs a stream whose first tag is a byte, int
        // or long tag into a ByteArrayTag, IntArrayTag or LongArrayTag.
        ListTag list = new ListTag();
        input.forEach(list::add);
        return list;
    }

    @Override
    public DataResult<ByteBuffer> getByteBuffer(Tag input) {
        return input instanceof ByteArrayTag tag ? DataResult.success(ByteBuffer.wrap(tag.getAsByteArray())) : DynamicOps.super.getByteBuffer(input);
    }

    @Override
    public Tag createByteList(ByteBuffer input) {
        ByteBuffer bytes = input.duplicate();
        byte[] data = new byte[bytes.remaining()];
        bytes.get(data);
        return new ByteArrayTag(data);
    }

    @Override
    public DataResult<IntStream> getIntStream(Tag input) {
        return input instanceof IntArrayTag tag ? DataResult.success(IntStream.of(tag.getAsIntArray())) : DynamicOps.super.getIntStream(input);
    }

    @Override
    public Tag createIntList(IntStream input) {
        return new IntArrayTag(input.toArray());
    }

    @Override
    public String toString() {
        return "NBT";
    }
}
