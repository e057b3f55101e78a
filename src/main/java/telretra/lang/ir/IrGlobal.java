/*
 * Holds one static data entry and validates its size, alignment and initial bytes when it is
 * constructed. The byte array is copied on the way in and on every read, and the relocation list
 * is copied once. An empty byte array marks a zero-initialised global; otherwise its length must
 * equal the size. Equality compares every field. The hash mixes a subset of those fields, so equal
 * globals still hash alike.
 */
package telretra.lang.ir;

import java.util.Arrays;
import java.util.List;

import org.jspecify.annotations.Nullable;

import telretra.lang.source.Span;

/**
 * One global data entry: the bytes of a static, their alignment, and their relocations.
 * @implNote equality covers the initial bytes too, with an explicit hash override so that {@link #hashCode} stays consistent with it.
 */
public final class IrGlobal {
    private final int index;
    private final String name;
    private final String typeSpelling;
    private final long size;
    private final int alignment;
    /**
     * Either empty, for zero-initialised, or exactly size bytes long; it is never exposed
     * directly.
     */
    private final byte[] initialBytes;
    private final List<IrRelocation> relocations;
    private final boolean isConst;
    private final Span declaration;
    private final IrLinkage linkage;
    private final boolean isImport;

    /**
     * Defaults linkage to NONE and marks the global as defined here rather than imported.
     */
    public IrGlobal(int index, String name, String typeSpelling, long size, int alignment,
                    byte[] initialBytes, List<IrRelocation> relocations, boolean isConst, Span declaration) {
        this(index, name, typeSpelling, size, alignment, initialBytes, relocations, isConst, declaration,
                IrLinkage.NONE, false);
    }

    public IrGlobal(int index, String name, String typeSpelling, long size, int alignment,
                    byte[] initialBytes, List<IrRelocation> relocations, boolean isConst, Span declaration,
                    IrLinkage linkage, boolean isImport) {
        if (size < 0) {
            throw new IllegalArgumentException("Global " + name + " has negative size " + size);
        }
        // Alignment must be a power of two between 1 and 16: 8 has one set bit and passes, 12 has
        // two set bits and is rejected, and 32 exceeds the cap.
        if (alignment < 1 || alignment > 16 || Integer.bitCount(alignment) != 1) {
            throw new IllegalArgumentException("Global " + name + ": invalid alignment " + alignment);
        }
        // With size 4, an empty array or a 4-byte array passes and a 3-byte array throws; size 0
        // admits only the empty array.
        if (initialBytes.length != 0 && initialBytes.length != size) {
            throw new IllegalArgumentException("Global " + name + ": " + initialBytes.length
                    + " initial bytes for size " + size);
        }
        this.index = index;
        this.name = name;
        this.typeSpelling = typeSpelling;
        this.size = size;
        this.alignment = alignment;
        // The copy keeps later writes to the caller's array from changing this global's bytes, its
        // equality or its hash.
        this.initialBytes = initialBytes.clone();
        this.relocations = List.copyOf(relocations);
        this.isConst = isConst;
        this.declaration = declaration;
        this.linkage = linkage;
        this.isImport = isImport;
    }

    public int index() {
        return index;
    }

    public String name() {
        return name;
    }

    public String typeSpelling() {
        return typeSpelling;
    }

    public long size() {
        return size;
    }

    public int alignment() {
        return alignment;
    }

    /** A copy of the initial bytes, or an empty array when the global is zero-initialised. */
    public byte[] initialBytes() {
        // Each call returns a fresh copy, so changing the result leaves the global untouched.
        return initialBytes.clone();
    }

    /** Whether the global carries explicit initial bytes rather than being zero-initialised. */
    public boolean isInitialised() {
        return initialBytes.length != 0;
    }

    public List<IrRelocation> relocations() {
        return relocations;
    }

    /** Whether the global is declared constant. */
    public boolean isConst() {
        return isConst;
    }

    public Span declaration() {
        return declaration;
    }

    /** The global's linkage; {@link IrLinkage#NONE} by default. */
    public IrLinkage linkage() {
        return linkage;
    }

    /** Whether the global is imported rather than defined here. */
    public boolean isImport() {
        return isImport;
    }

    @Override
    public boolean equals(@Nullable Object other) {
        // Arrays.equals compares byte content rather than array identity, so globals built from
        // separate arrays holding the same bytes are equal.
        return other instanceof IrGlobal global
                && index == global.index
                && name.equals(global.name)
                && typeSpelling.equals(global.typeSpelling)
                && size == global.size
                && alignment == global.alignment
                && Arrays.equals(initialBytes, global.initialBytes)
                && relocations.equals(global.relocations)
                && isConst == global.isConst
                && declaration.equals(global.declaration)
                && linkage == global.linkage
                && isImport == global.isImport;
    }

    @Override
    public int hashCode() {
        // Only index, name, size, bytes and relocations feed the hash; equals checks each of them,
        // so equal globals always hash alike, while globals differing only in other fields share a
        // hash.
        int hash = index;
        hash = 31 * hash + name.hashCode();
        hash = 31 * hash + Long.hashCode(size);
        hash = 31 * hash + Arrays.hashCode(initialBytes);
        return 31 * hash + relocations.hashCode();
    }

    @Override
    public String toString() {
        // Bytes, relocations and linkage are left out of the text.
        return "IrGlobal[" + index + " " + name + " : " + typeSpelling + ", " + size + " bytes]";
    }
}
