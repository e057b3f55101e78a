// Stand-in for DataFixerUpper's com.mojang.serialization.JsonOps: the JSON format, over Gson's tree.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.datafixers.util.Pair;

import java.math.BigDecimal;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/** Codecs over Gson's {@link JsonElement}: objects are maps with string keys, arrays are lists. */
public final class JsonOps implements DynamicOps<JsonElement> {
    /**
     * Only the plain form exists in this stub; DataFixerUpper also offers a compressed JsonOps
     * instance.
     */
    public static final JsonOps INSTANCE = new JsonOps();

    private JsonOps() {
    }

    @Override
    public JsonElement empty() {
        return JsonNull.INSTANCE;
    }

    @Override
    public <U> U convertTo(final DynamicOps<U> outOps, final JsonElement input) {
        if (input instanceof JsonObject) return convertMap(outOps, input);
        if (input instanceof JsonArray) return convertList(outOps, input);
        if (input instanceof JsonPrimitive primitive) {
            if (primitive.isString()) return outOps.createString(primitive.getAsString());
            if (primitive.isBoolean()) return outOps.createBoolean(primitive.getAsBoolean());
            final BigDecimal number = primitive.getAsBigDecimal();
            try {
                final long whole = number.longValueExact();
                // A whole number in int range becomes an int here, and any other number a double
                // through createNumeric; DataFixerUpper picks the narrowest of byte, short, int
                // and long, or float or double.
                return whole == (int) whole ? outOps.createInt((int) whole) : outOps.createLong(whole);
            } catch (final ArithmeticException e) {
                return outOps.createNumeric(number.doubleValue());
            }
        }
        return outOps.empty();
    }

    @Override
    public DataResult<Number> getNumberValue(final JsonElement input) {
        if (input instanceof JsonPrimitive primitive) {
            if (primitive.isNumber()) return DataResult.success(primitive.getAsNumber());
            if (primitive.isBoolean()) return DataResult.success(primitive.getAsBoolean() ? 1 : 0);
        }
        return DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public JsonElement createNumeric(final Number value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createBoolean(final boolean value) {
        return new JsonPrimitive(value);
    }

    @Override
    public DataResult<Boolean> getBooleanValue(final JsonElement input) {
        if (input instanceof JsonPrimitive primitive && primitive.isBoolean())
            return DataResult.success(primitive.getAsBoolean());
        return DynamicOps.super.getBooleanValue(input);
    }

    @Override
    public DataResult<String> getStringValue(final JsonElement input) {
        if (input instanceof JsonPrimitive primitive && primitive.isString())
            return DataResult.success(primitive.getAsString());
        return DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public JsonElement createString(final String value) {
        return new JsonPrimitive(value);
    }

    @Override
    public DataResult<Stream<Pair<JsonElement, JsonElement>>> getMapValues(final JsonElement input) {
        if (input instanceof JsonObject object)
            return DataResult.success(object.entrySet().stream()
                    .map(entry -> Pair.of((JsonElement) new JsonPrimitive(entry.getKey()), entry.getValue())));
        return DataResult.error(() -> "Not a JSON object: " + input);
    }

    /** Keys must be strings: a JSON object has no other. */
    @Override
    public JsonElement createMap(final Stream<Pair<JsonElement, JsonElement>> map) {
        final JsonObject object = new JsonObject();
        map.forEach(entry -> {
            // A key that is not a string primitive throws here; DataFixerUpper takes the key's
            // getAsString, so a number key is written as text.
            if (!(entry.getFirst() instanceof JsonPrimitive key && key.isString()))
                throw new IllegalArgumentException("A JSON object key is a string, not " + entry.getFirst());
            object.add(key.getAsString(), entry.getSecond());
        });
        return object;
    }

    @Override
    public DataResult<Stream<JsonElement>> getStream(final JsonElement input) {
        if (input instanceof JsonArray array)
            return DataResult.success(StreamSupport.stream(array.spliterator(), false));
        return DataResult.error(() -> "Not a JSON array: " + input);
    }

    @Override
    public JsonElement createList(final Stream<JsonElement> input) {
        final JsonArray array = new JsonArray();
        input.forEach(array::add);
        return array;
    }

    @Override
    public String toString() {
        return "JSON";
    }
}
