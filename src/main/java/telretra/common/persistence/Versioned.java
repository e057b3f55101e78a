package telretra.common.persistence;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.MapLike;
import com.mojang.serialization.RecordBuilder;

import java.util.List;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import telretra.compat.codec.Codecs;

/**
 * A map codec that writes a version marker and migrates older data to the
 * current layout before decoding it.
 *
 * <p>The steps run on the serialized form, as a {@link Dynamic}, one step per
 * version, so the body only ever reads the current layout.
 *
 * <p>The marker is added before the body's fields.
 */
public final class Versioned<T> extends MapCodec<T> {
  /** The default marker key. */
  public static final String KEY = "schema_version";

  private final String key;
  private final int current;
  private final List<UnaryOperator<Dynamic<?>>> steps;
  private final MapCodec<T> body;

  private Versioned(
      final String key,
      final int current,
      final List<UnaryOperator<Dynamic<?>>> steps,
      final MapCodec<T> body) {
    // Step k migrates version k+1 to k+2. For example, current 3 needs two steps: 1 to 2, then 2
    // to 3.
    if (current < 1 || steps.size() != current - 1)
      throw new IllegalArgumentException(
          "Version " + current + " needs " + (current - 1) + " steps, got " + steps.size());
    this.key = key;
    this.current = current;
    // The list is copied, so later changes to the caller's list cannot alter the migrations.
    this.steps = List.copyOf(steps);
    this.body = body;
  }

  /** In-file versions start at 1: absent is a decode error, never the zeroth. */
  public static <T> MapCodec<T> of(
      final int current, final List<UnaryOperator<Dynamic<?>>> steps, final MapCodec<T> body) {
    return of(KEY, current, steps, body);
  }

  /** As above, with a custom marker key. */
  public static <T> MapCodec<T> of(
      final String key,
      final int current,
      final List<UnaryOperator<Dynamic<?>>> steps,
      final MapCodec<T> body) {
    return new Versioned<>(key, current, steps, body);
  }

  @Override
  public <I> Stream<I> keys(final DynamicOps<I> ops) {
    // The marker key is listed first, matching the order encode writes it.
    return Stream.concat(Stream.of(ops.createString(key)), body.keys(ops));
  }

  @Override
  public <I> DataResult<T> decode(final DynamicOps<I> ops, final MapLike<I> input) {
    final var raw = input.get(key);
    // A missing marker is an error, never treated as version 0.
    if (raw == null) return Codecs.fail("Missing " + key);
    // A marker that is not a number fails here. A fractional one is truncated by intValue, so 2.7
    // reads as 2.
    return ops.getNumberValue(raw).flatMap(version -> decode(ops, input, version.intValue()));
  }

  private <I> DataResult<T> decode(
      final DynamicOps<I> ops, final MapLike<I> input, final int version) {
    // Data newer than this build is rejected instead of being decoded under the wrong layout.
    if (version < 1 || version > current)
      return Codecs.fail(key + " " + version + " is not readable by this build (1 to " + current + ")");
    // Current data skips the rebuild and the steps.
    if (version == current) return body.decode(ops, input);
    // Rebuild the input as a map so the steps can rewrite it.
    Dynamic<?> data = new Dynamic<>(ops, ops.createMap(input.entries()));
    // Only the steps from the stored version onward run. Version 1 with current 3 runs steps 0 and
    // 1, and version 2 runs only step 1.
    for (final var step : steps.subList(version - 1, current - 1)) data = step.apply(data);
    // Decode the migrated form with the current body.
    return ops.getMap(data.convert(ops).getValue())
        .flatMap(migrated -> body.decode(ops, migrated));
  }

  @Override
  public <I> RecordBuilder<I> encode(
      final T value, final DynamicOps<I> ops, final RecordBuilder<I> prefix) {
    // The marker goes into the prefix before the body writes anything. It always records the
    // current version, so re-encoding migrated data stores it in the current form.
    return body.encode(value, ops, prefix.add(key, ops.createInt(current)));
  }

  @Override
  public String toString() {
    return "Versioned[" + key + "=" + current + ", " + body + "]";
  }
}
