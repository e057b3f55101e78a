package telretra.common.persistence;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.List;

/**
 * Persisted virtual file system state. It carries no fields yet and is
 * written with a {@link Versioned} marker.
 */
public record VfsData() {

  /**
   * Raising this requires adding one migration step to the list below.
   */
  public static final int SCHEMA_VERSION = 1;

  public static final VfsData EMPTY = new VfsData();

  /**
   * The unit body reads and writes nothing, so the encoded form holds only the marker.
   */
  public static final MapCodec<VfsData> MAP_CODEC =
      Versioned.of(SCHEMA_VERSION, List.of(), MapCodec.unit(EMPTY));

  public static final Codec<VfsData> CODEC = MAP_CODEC.codec();
}
