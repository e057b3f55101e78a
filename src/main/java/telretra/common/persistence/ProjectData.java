package telretra.common.persistence;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import telretra.common.terminal.ProgramCompiler;
import telretra.compat.codec.Codecs;

/**
 * Serializes files in a project.
 *
 * <p>The versioned codec persists every file; {@link #empty()} is a project with no files.
 * Schema version rides through {@link Versioned}.</p>
 */
public record ProjectData(SortedMap<String, String> files) {
    /** The schema version written by {@link #CODEC}. */
    public static final int SCHEMA_VERSION = 1;
    /** The largest file, counted in chars, not bytes. */
    public static final int MAX_FILE_CHARS = 32767;

    /**
     * String keys and values with no size limit of their own; the limits are enforced in the
     * constructor.
     */
    private static final Codec<Map<String, String>> FILES = Codec.unboundedMap(Codec.STRING, Codec.STRING);

    /**
     * Serializes this project's file map. Schema version rides through {@link Versioned}.
     */
    public static final MapCodec<ProjectData> MAP_CODEC = Versioned.of(
            "telretra_schema_version",
            SCHEMA_VERSION,
            List.of(),
            FILES.fieldOf("telretra_files").flatXmap(ProjectData::parse, project -> DataResult.success(project.files()))
    );

    /** Codec for {@link ProjectData}, built from the {@link #MAP_CODEC} map codec. */
    public static final Codec<ProjectData> CODEC = MAP_CODEC.codec();

    /**
     * Canonicalizes ({@code TreeMap}) the file map and enforces: at most 8 files,
     * every path {@link ProgramCompiler#isValidPath}, every file at most {@value #MAX_FILE_CHARS} chars.
     */
    public ProjectData {
        // The file count is checked before any per-file check.
        if (files.size() > 8) throw new IllegalArgumentException(files.size() + " files, at most 8");
        for (final var file : files.entrySet()) {
            if (!ProgramCompiler.isValidPath(file.getKey())) throw new IllegalArgumentException("Invalid file name '" + file.getKey() + "'");
            // length() counts UTF-16 units, so a character outside the Basic Multilingual Plane
            // counts two.
            if (file.getValue().length() > MAX_FILE_CHARS) throw new IllegalArgumentException(file.getKey() + " has " + file.getValue().length() + " chars, at most " + MAX_FILE_CHARS);
        }
        // Copied after validating, so later changes to the caller's map do not reach the record,
        // and wrapped so it cannot change through the record. A TreeMap built from a SortedMap
        // keeps that map's comparator.
        files = Collections.unmodifiableSortedMap(new TreeMap<>(files));
    }

    /**
     * Creates a new {@link ProjectData} from the given file map, canonicalizing key ordering.
     *
     * @param files in-progress files keyed by name
     * @return new, canonicalized {@link ProjectData}
     */
    public static ProjectData of(final Map<String, String> files) {
        // A new natural-order TreeMap, so any map passed here ends up sorted by key.
        return new ProjectData(new TreeMap<>(files));
    }

    /**
     * Parses a file map into a {@link ProjectData}. Used by the codec's {@code flatXmap}; a violation of
     * any documented invariant fails the decode.
     */
    public static DataResult<ProjectData> parse(final Map<String, String> files) {
        // Only IllegalArgumentException, the constructor's rule violations, becomes a decode
        // error.
        try { return DataResult.success(ProjectData.of(files)); }
        catch (final IllegalArgumentException e) { return Codecs.fail(String.valueOf(e.getMessage())); }
    }

    /**
     * Creates an empty project, with no files.
     *
     * @return empty {@link ProjectData}
     */
    public static ProjectData empty() {
        return ProjectData.of(Map.of());
    }

}
