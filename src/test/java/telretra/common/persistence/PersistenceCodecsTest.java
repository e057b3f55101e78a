/*
 * Exercises the persistence codecs against JSON through JsonOps. Kept wraps a codec so data it
 * cannot read survives a round trip. Versioned writes schema_version and runs migration steps, and
 * TelretraCodecs holds the hardware and UUID codecs. Values go out with encodeStart and come back
 * with parse; Codecs.orThrow unwraps a result and Codecs.message gives its error text. The helpers
 * json, error and edit build inputs, fetch the message of a failed parse, and turn a JSON object
 * edit into a migration step.
 */
package telretra.common.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.UnaryOperator;

import org.junit.jupiter.api.Test;

import telretra.compat.codec.Codecs;
import telretra.content.runtime.AutomatonModel.Hardware;
import telretra.content.runtime.CpuTier;
import telretra.content.world.BlockPos;
import telretra.content.world.Region;

class PersistenceCodecsTest {

    private static final AreaData AREA = new AreaData(new Region(new BlockPos(-3, 60, 2), new BlockPos(5, 70, 9)));

    @Test
    void writesAndReadsBackAValueThroughKeptVersionedAndTelretraCodecs() {
        final List<String> reports = new ArrayList<>();
        // Every report the codec makes lands in this list, so an empty list after the round trip
        // means nothing was flagged.
        final Codec<Kept<AreaData>> codec = Kept.codec(AreaData.CODEC, reports::add);

        final JsonElement written = Codecs.orThrow(codec.encodeStart(JsonOps.INSTANCE, Kept.of(AREA)));

        assertEquals(json("{\"schema_version\": 1, \"min\": [-3, 60, 2], \"max\": [5, 70, 9]}"), written);
        assertEquals(Kept.of(AREA), Codecs.orThrow(codec.parse(JsonOps.INSTANCE, written)));
        assertEquals(List.of(), reports);
    }

    @Test
    void keepsDataItCannotReadRawAndWritesItBackVerbatim() {
        final List<String> reports = new ArrayList<>();
        final Codec<Kept<AreaData>> codec = Kept.codec(AreaData.CODEC, reports::add);
        // Version 2 lies outside the 1 to 1 range this build reads, and the extra owner field must
        // survive as well.
        final JsonElement newer = json("{\"schema_version\": 2, \"min\": [0, 0, 0], \"max\": [1, 1, 1], \"owner\": \"x\"}");

        final Kept<AreaData> kept = Codecs.orThrow(codec.parse(JsonOps.INSTANCE, newer));

        // An unreadable version gives a Kept with no value rather than a failed parse, and
        // encoding that Kept returns the original JSON unchanged.
        assertEquals(Optional.empty(), kept.value());
        assertEquals(List.of("schema_version 2 is not readable by this build (1 to 1)"), reports);
        assertEquals(newer, Codecs.orThrow(codec.encodeStart(JsonOps.INSTANCE, kept)));
    }

    @Test
    void refusesMalformedDataWithItsError() {
        assertEquals(Optional.of("Missing schema_version"),
                error(AreaData.CODEC, "{\"min\": [0, 0, 0], \"max\": [1, 1, 1]}"));
        assertEquals(Optional.of("List of 2 elements, expected 3 to 3"),
                error(AreaData.CODEC, "{\"schema_version\": 1, \"min\": [0, 0], \"max\": [1, 1, 1]}"));
        assertEquals(Optional.of("ram_kib 0 is not 1 to 16384"),
                error(TelretraCodecs.HARDWARE, "{\"cpu_tier\": 1, \"ram_kib\": 0, \"sensor_radius\": 8, \"antenna_range\": 0}"));
        assertEquals(Optional.of("A UUID is 4 ints, not 3"), error(TelretraCodecs.UUID_INTS, "[1, 2, 3]"));
        // An optional field that is present but out of range fails; it does not fall back to its default.
        assertTrue(error(TelretraCodecs.HARDWARE,
                "{\"cpu_tier\": 1, \"ram_kib\": 16, \"sensor_radius\": 8, \"antenna_range\": 0, \"speed_tier\": 9}").isPresent());
    }

    @Test
    void storesRamInKibAndUuidsAsFourSignedInts() {
        // RAM is given in bytes, 64 × 1024 = 65536, and is written as ram_kib 64.
        final Hardware hardware = new Hardware(CpuTier.T3, 64L * 1024L, 8, 16, 3);
        final JsonElement written = Codecs.orThrow(TelretraCodecs.HARDWARE.encodeStart(JsonOps.INSTANCE, hardware));
        assertEquals(json("{\"cpu_tier\": 3, \"ram_kib\": 64, \"sensor_radius\": 8, \"antenna_range\": 16, \"speed_tier\": 3}"), written);
        assertEquals(hardware, Codecs.orThrow(TelretraCodecs.HARDWARE.parse(JsonOps.INSTANCE, written)));
        // Encoding can fail too: this value, with 1500 bytes of RAM and no speed tier given, must
        // produce an error message.
        assertTrue(Codecs.message(TelretraCodecs.HARDWARE.encodeStart(JsonOps.INSTANCE, new Hardware(CpuTier.T1, 1500L, 8, 0))).isPresent());

        final UUID id = UUID.fromString("80000001-ffff-fffe-7fff-ffff00000000");
        final JsonElement ints = Codecs.orThrow(TelretraCodecs.UUID_INTS.encodeStart(JsonOps.INSTANCE, id));
        // The UUID's 128 bits are split into four big-endian 32-bit ints read as signed:
        // 0x80000001 is -2147483647, 0xfffffffe is -2, 0x7fffffff is 2147483647, and the last is
        // 0.
        assertEquals(json("[-2147483647, -2, 2147483647, 0]"), ints);
        assertEquals(id, Codecs.orThrow(TelretraCodecs.UUID_INTS.parse(JsonOps.INSTANCE, ints)));
    }

    @Test
    void migratesEachOlderVersionThroughTheStepsAfterIt() {
        // Version 2 renamed "n" to "count"; version 3 counts in halves, so the count doubled.
        final Codec<Integer> codec = Versioned.of(3, List.of(
                edit(map -> { map.add("count", map.remove("n")); return map; }),
                edit(map -> { map.addProperty("count", map.get("count").getAsInt() * 2); return map; })
        ), Codec.INT.fieldOf("count")).codec();

        // A version-1 input runs both steps, so n 4 becomes count 4 and then 8; version 2 runs
        // only the second step, and version 3 runs none.
        assertEquals(8, Codecs.orThrow(codec.parse(JsonOps.INSTANCE, json("{\"schema_version\": 1, \"n\": 4}"))));
        assertEquals(8, Codecs.orThrow(codec.parse(JsonOps.INSTANCE, json("{\"schema_version\": 2, \"count\": 4}"))));
        assertEquals(4, Codecs.orThrow(codec.parse(JsonOps.INSTANCE, json("{\"schema_version\": 3, \"count\": 4}"))));
        assertEquals(json("{\"schema_version\": 3, \"count\": 4}"), Codecs.orThrow(codec.encodeStart(JsonOps.INSTANCE, 4)));
    }

    private static JsonElement json(final String text) {
        return JsonParser.parseString(text);
    }

    private static Optional<String> error(final Codec<?> codec, final String text) {
        final DataResult<?> result = codec.parse(JsonOps.INSTANCE, json(text));
        return Codecs.message(result);
    }

    private static UnaryOperator<Dynamic<?>> edit(final UnaryOperator<JsonObject> change) {
        // The Dynamic's value is converted to Gson JSON and deep-copied so the edit changes its
        // own object, and the result is wrapped back as a JsonOps Dynamic.
        return data -> new Dynamic<>(JsonOps.INSTANCE,
                change.apply(data.convert(JsonOps.INSTANCE).getValue().getAsJsonObject().deepCopy()));
    }
}
