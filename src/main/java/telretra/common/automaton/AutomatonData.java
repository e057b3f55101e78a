/*
 * Holds one automaton's saved state and the codec that reads and writes it. Decoding runs through
 * a versioned wrapper, fills in defaults for missing optional fields, and accepts the project in
 * either its current or its legacy layout. After that it rejects a record whose VM snapshot is
 * larger than the hardware's RAM allows. The `with` methods each return a new record with some
 * fields replaced; `withProgram` and `withState` also reset the snapshot and the run according to
 * the rules described at each of them.
 */
package telretra.common.automaton;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;

import telretra.common.persistence.AreaData;
import telretra.common.persistence.ProjectData;
import telretra.common.persistence.RunData;
import telretra.common.persistence.TelretraCodecs;
import telretra.common.persistence.Versioned;
import telretra.common.persistence.VfsData;
import telretra.common.persistence.VmSnapshotData;
import telretra.compat.codec.Codecs;
import telretra.content.ContentId;
import telretra.content.runtime.AutomatonModel;
import telretra.content.runtime.AutomatonState;
import telretra.content.world.Direction;

/// The persisted state of one automaton: its model, owner and area, the loaded project, its file
/// system, the VM snapshot, the run state and the facing.
///
/// `generation` counts program loads: loading a new program bumps it, a pause does not.
/// `paused` is the standing off switch; `run` holds the data of the current run and is cleared
/// when a new program loads or the state turns terminal.
public record AutomatonData(
    ContentId type,
    AutomatonModel.Hardware hardware,
    long sequence,
    Optional<UUID> owner,
    Optional<AreaData> area,
    ProjectData project,
    VfsData vfs,
    VmSnapshotData snapshot,
    AutomatonState state,
    Direction facing,
    int generation,
    boolean paused,
    Optional<RunData> run
) {
  /**
   * Passed to `Versioned.of` together with the record codec.
   */
  public static final int SCHEMA_VERSION = 1;

  /**
   * Decodes by scanning every `Direction` for a matching `jsonName` and fails on a name that
   * matches none; encoding writes `jsonName`, so a decoded value re-encodes to the same string.
   */
  private static final Codec<Direction> FACING =
      Codec.STRING.comapFlatMap(
          name -> {
            for (Direction direction : Direction.values()) {
              if (direction.jsonName().equals(name)) {
                return com.mojang.serialization.DataResult.success(direction);
              }
            }
            return Codecs.fail("Unknown direction " + name);
          },
          Direction::jsonName);

  /**
   * File name under which the legacy flat `source` field is placed in the project's file map.
   */
  private static final String MAIN = "main.c";

  /// The project section, both spellings of it. Loading reads either the `project` field or the
  /// legacy flat `source` plus `headers` fields; saving always writes `project`.
  private static final MapCodec<ProjectData> PROJECT =
      RecordCodecBuilder.<Pair<Optional<ProjectData>, Map<String, String>>>mapCodec(
              instance ->
                  instance
                      .group(
                          Codecs.optionalField(ProjectData.CODEC, "project")
                              .forGetter(Pair::getFirst),
                          Codecs.optionalField(Codec.STRING, "source", "")
                              .forGetter(pair -> pair.getSecond().getOrDefault(MAIN, "")),
                          Codecs.optionalField(
                                  Codec.unboundedMap(Codec.STRING, Codec.STRING), "headers", Map.<String, String>of())
                              .forGetter(pair -> Map.<String, String>of()))
                      .apply(
                          instance,
                          (project, source, headers) -> Pair.of(project, legacyFiles(source, headers))))
          .flatXmap(
              pair -> pair.getFirst()
                  .map(com.mojang.serialization.DataResult::success)
                  .orElseGet(() -> ProjectData.parse(pair.getSecond())),
              project -> com.mojang.serialization.DataResult.success(
                  Pair.of(Optional.of(project), Map.<String, String>of())));

  /**
   * Any optional field that is missing takes a default: sequence 0, state HALTED, facing NORTH,
   * generation 0, paused false, and owner, area and run absent. Only the decode side runs
   * `checkBound`; encoding passes the record through unchecked.
   */
  public static final Codec<AutomatonData> CODEC =
      Versioned.of(
              SCHEMA_VERSION,
              List.of(),
              RecordCodecBuilder.<AutomatonData>mapCodec(
                  instance ->
                      instance
                          .group(
                              TelretraCodecs.pinned(TelretraCodecs.CONTENT_ID, "type", LevelAutomata.MODEL.type())
                                  .forGetter(AutomatonData::type),
                              TelretraCodecs.pinned(TelretraCodecs.HARDWARE, "hardware", LevelAutomata.MODEL.hardware())
                                  .forGetter(AutomatonData::hardware),
                              Codecs.optionalField(Codecs.validate(Codec.LONG, AutomatonData::nonNegative), "sequence", 0L)
                                  .forGetter(AutomatonData::sequence),
                              Codecs.optionalField(TelretraCodecs.UUID_INTS, "owner").forGetter(AutomatonData::owner),
                              Codecs.optionalField(AreaData.CODEC, "area").forGetter(AutomatonData::area),
                              PROJECT.forGetter(AutomatonData::project),
                              TelretraCodecs.pinned(VfsData.CODEC, "vfs", VfsData.EMPTY)
                                  .forGetter(AutomatonData::vfs),
                              VmSnapshotData.MAP_CODEC.forGetter(AutomatonData::snapshot),
                              Codecs.optionalField(TelretraCodecs.enumByName(AutomatonState.class), "state", AutomatonState.HALTED)
                                  .forGetter(AutomatonData::state),
                              Codecs.optionalField(FACING, "facing", Direction.NORTH)
                                  .forGetter(AutomatonData::facing),
                              Codecs.optionalField(Codec.INT, "generation", 0)
                                  .forGetter(AutomatonData::generation),
                              Codecs.optionalField(Codec.BOOL, "paused", false)
                                  .forGetter(AutomatonData::paused),
                              Codecs.optionalField(RunData.CODEC, "run").forGetter(AutomatonData::run))
                          .apply(instance, AutomatonData::new)))
          .codec()
          .flatXmap(AutomatonData::checkBound, com.mojang.serialization.DataResult::success);

  /**
   * Turns the legacy fields into one file map, or an empty map when both are empty. Otherwise the
   * headers go into a sorted map and the source is placed under `main.c`, replacing any header of
   * that name. For example, source "x" with headers {"a.h"} gives {"a.h", "main.c"="x"}, and empty
   * source with one header still adds an empty `main.c`.
   */
  private static Map<String, String> legacyFiles(String source, Map<String, String> headers) {
    if (source.isEmpty() && headers.isEmpty()) {
      return Map.of();
    }
    Map<String, String> files = new TreeMap<>(headers);
    files.put(MAIN, source);
    return files;
  }

  /**
   * Whether the snapshot fits is decided by `fits`; on failure the message reports the unit's
   * remaining bytes and the maximum that `maxBytes` gives for this RAM size.
   */
  private static com.mojang.serialization.DataResult<AutomatonData> checkBound(AutomatonData data) {
    return data.snapshot().fits(data.hardware())
        ? com.mojang.serialization.DataResult.success(data)
        : Codecs.fail(
            "Unit snapshot of "
                + data.snapshot().unit().remaining()
                + " bytes exceeds the "
                + VmSnapshotData.maxBytes(data.hardware().ramBytes())
                + " of the RAM tier");
  }

  /**
   * Used for `sequence`, where 0 passes and -1 fails decoding.
   */
  private static com.mojang.serialization.DataResult<Long> nonNegative(long value) {
    return value >= 0
        ? com.mojang.serialization.DataResult.success(value)
        : Codecs.fail("Value " + value + " is negative");
  }

  /**
   * Builds a new model from the stored type and hardware on every call.
   */
  public AutomatonModel model() {
    return new AutomatonModel(type, hardware);
  }

  public int pendingTicks() {
    return snapshot.pendingTicks();
  }

  public AutomatonData withFacing(Direction facing) {
    return new AutomatonData(
        type, hardware, sequence, owner, area, project, vfs, snapshot, state, facing,
        generation, paused, run);
  }

  public AutomatonData withModel(AutomatonModel model) {
    return new AutomatonData(
        model.type(), model.hardware(), sequence, owner, area, project, vfs, snapshot, state,
        facing, generation, paused, run);
  }

  /**
   * Sets owner and area together, while `withOwner` leaves any existing area in place.
   */
  public AutomatonData claimedBy(UUID owner, AreaData area) {
    return new AutomatonData(
        type, hardware, sequence, Optional.of(owner), Optional.of(area), project, vfs,
        snapshot, state, facing, generation, paused, run);
  }

  public AutomatonData withOwner(UUID owner) {
    return new AutomatonData(
        type, hardware, sequence, Optional.of(owner), area, project, vfs, snapshot, state,
        facing, generation, paused, run);
  }

  public AutomatonData withSequence(long sequence) {
    return new AutomatonData(
        type, hardware, sequence, owner, area, project, vfs, snapshot, state, facing,
        generation, paused, run);
  }

  /**
   * Loading a program replaces owner, project and state, empties the snapshot, clears the run and
   * raises generation by one (3 becomes 4). `paused` carries over, so a paused machine stays
   * paused with the new program.
   */
  public AutomatonData withProgram(Optional<UUID> owner, ProjectData project, AutomatonState state) {
    return new AutomatonData(
        type, hardware, sequence, owner, area, project, vfs, VmSnapshotData.EMPTY, state,
        facing, generation + 1, paused, Optional.empty());
  }

  public AutomatonData withState(AutomatonState state, int pendingTicks) {
    // A terminal state discards both the snapshot and the run, and `pendingTicks` is ignored. A
    // non-terminal state keeps the snapshot with its pending ticks replaced and keeps the run.
    VmSnapshotData next = state.isTerminal() ? VmSnapshotData.EMPTY : snapshot.withPendingTicks(pendingTicks);
    return new AutomatonData(
        type, hardware, sequence, owner, area, project, vfs, next, state, facing, generation,
        paused, state.isTerminal() ? Optional.empty() : run);
  }

  /**
   * The RAM bound from `checkBound` is applied only when decoding, not here.
   */
  public AutomatonData withSnapshot(VmSnapshotData snapshot) {
    return new AutomatonData(
        type, hardware, sequence, owner, area, project, vfs, snapshot, state, facing,
        generation, paused, run);
  }

  public AutomatonData withPaused(boolean paused) {
    return new AutomatonData(
        type, hardware, sequence, owner, area, project, vfs, snapshot, state, facing,
        generation, paused, run);
  }

  public AutomatonData withRun(Optional<RunData> run) {
    return new AutomatonData(
        type, hardware, sequence, owner, area, project, vfs, snapshot, state, facing,
        generation, paused, run);
  }

  /**
   * Uses the same values the codec supplies for missing fields, so an empty record and a decoded
   * record with those fields left out agree.
   */
  public static AutomatonData empty() {
    return new AutomatonData(
        LevelAutomata.MODEL.type(), LevelAutomata.MODEL.hardware(), 0L, Optional.empty(),
        Optional.empty(), ProjectData.empty(), VfsData.EMPTY, VmSnapshotData.EMPTY,
        AutomatonState.HALTED, Direction.NORTH, 0, false, Optional.empty());
  }
}
