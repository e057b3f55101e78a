package telretra.lang.vm;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.jspecify.annotations.Nullable;

import telretra.lang.bytecode.BytecodeProgram;
import telretra.lang.bytecode.ConstantEntry;
import telretra.lang.bytecode.FrameRegion;
import telretra.lang.bytecode.FunctionInfo;
import telretra.lang.bytecode.GlobalInfo;
import telretra.lang.diag.Diagnostic;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.DiagnosticNote;
import telretra.lang.source.Span;

/// VM memory: the byte array, shadow state, constant and global placement, the heap,
/// the stack frame registry, and the snapshot state.
///
/// In pedagogical mode every byte carries a shadow code and every load and store is
/// shadow-checked; otherwise checks reduce to bounds checks.
public final class VmMemory {

    /// Page size: the first page is never mapped, so null dereferences trap.
    public static final int PAGE_SIZE = 4096;
    /// Red zone: slot and header padding, always shadowed as out of bounds.
    public static final int RED_ZONE_BYTES = 16;

    /**
     * Plain get and set on byte-array views allow unaligned offsets. The raw accessors therefore
     * need no alignment.
     */
    private static final VarHandle INT16 = MethodHandles.byteArrayViewVarHandle(short[].class, ByteOrder.LITTLE_ENDIAN);
    private static final VarHandle INT32 = MethodHandles.byteArrayViewVarHandle(int[].class, ByteOrder.LITTLE_ENDIAN);
    private static final VarHandle INT64 = MethodHandles.byteArrayViewVarHandle(long[].class, ByteOrder.LITTLE_ENDIAN);
    /// Word views of the shadow byte array: one two-, four- or eight-byte comparison
    /// checks every shadow byte of an access at once.
    private static final VarHandle SHADOW16 = INT16;
    private static final VarHandle SHADOW32 = INT32;
    private static final VarHandle SHADOW64 = INT64;
    /// A clean (INITIALISED) shadow word: every coalesced access takes one test.
    private static final short ALL_INITIALISED_16 = 0x0101;
    private static final int ALL_INITIALISED_32 = 0x01010101;
    private static final long ALL_INITIALISED_64 = 0x0101010101010101L;
    /// Store masks: a shadow word passes the store fast path only when no bit outside
    /// the low bit of each byte is set.
    private static final short NOT_WRITABLE_16 = (short)0xFEFE;
    private static final int NOT_WRITABLE_32 = 0xFEFEFEFE;
    private static final long NOT_WRITABLE_64 = 0xFEFEFEFEFEFEFEFEL;
    /// Shadow codes, copied from `ShadowState` for the hot load path.
    private static final byte UNINITIALISED = ShadowState.UNINITIALISED.code();
    private static final byte INITIALISED = ShadowState.INITIALISED.code();
    private static final byte RED_ZONE = ShadowState.RED_ZONE.code();
    private static final byte QUARANTINED = ShadowState.QUARANTINED.code();
    private static final byte UNMAPPED = ShadowState.UNMAPPED.code();

    private final byte[] bytes;
    private final byte[] shadow;
    private final int size;
    private final boolean pedagogical;
    private final int quarantineLimit;
    private final List<FunctionInfo> functions;

    private final int[] constantAddresses;
    private final List<GlobalInfo> globals;
    private final int[] globalAddresses;
    private final int dataStart;
    private final int heapStart;
    private final int heapEnd;
    private final int stackStart;

    private final TreeMap<Integer, HeapBlock> blocks = new TreeMap<>();
    private final ArrayDeque<HeapBlock> quarantine = new ArrayDeque<>();
    /// Free ranges keyed by start address; adjacent ranges coalesce on release.
    private final TreeMap<Integer, Integer> freeRanges = new TreeMap<>();
    private int nextBlockId = 1;
    /// Footprint of the blocks not yet released to the free list.
    private long liveHeapBytes;
    /// High-water mark of the live heap footprint.
    private long peakHeapBytes;

    /// Live (entered, not exited) frames, oldest first: `{frame pointer, frame size,
    /// function}` per frame. Consulted to name the function owning a stack address.
    private int[] liveFrames = new int[48];
    private int liveFrameCount;
    /// Frames that returned, keyed by frame pointer, until a new frame covers them.
    private final TreeMap<Integer, ReturnedFrame> returnedFrames = new TreeMap<>();

    private DiagnosticCode faultCode = DiagnosticCode.INVALID_ADDRESS;
    private long faultAddress;
    private int faultSize;
    /// The byte whose shadow state produced the fault.
    private int faultByte;

    private VmMemory(final BytecodeProgram program, final VmOptions options) {
        this.size = options.memoryBytes();
        this.pedagogical = options.pedagogicalMode();
        this.quarantineLimit = options.quarantineBlocks();
        this.functions = program.functions();
        this.bytes = new byte[size];
        this.shadow = new byte[size];

        final List<ConstantEntry> constants = program.constants();
        this.globals = program.globals();
        this.constantAddresses = new int[constants.size()];
        this.globalAddresses = new int[globals.size()];
        long cursor = PAGE_SIZE;
        for (int i = 0; i < constants.size(); i++) {
            final ConstantEntry constant = constants.get(i);
            cursor = align(cursor, constant.alignment());
            // `create` has already checked that the image fits, so these clamps never change a
            // placed address.
            constantAddresses[i] = (int) Math.min(cursor, Integer.MAX_VALUE);
            cursor += constant.size();
        }
        cursor = align(cursor, RED_ZONE_BYTES);
        this.dataStart = (int) Math.min(cursor, Integer.MAX_VALUE);
        for (int i = 0; i < globals.size(); i++) {
            final GlobalInfo global = globals.get(i);
            cursor = align(cursor, global.alignment());
            globalAddresses[i] = (int) Math.min(cursor, Integer.MAX_VALUE);
            cursor += global.size();
        }
        cursor = align(cursor, RED_ZONE_BYTES);
        this.heapStart = (int) Math.min(cursor, Integer.MAX_VALUE);
        this.stackStart = size - options.stackBytes();
        // The page between `heapEnd` and `stackStart` is never handed out and keeps its UNMAPPED
        // shadow. In `classify` it counts as stack, because it lies at or above `heapEnd`.
        this.heapEnd = stackStart - PAGE_SIZE;
    }

    /// The size of the static program image: the unmapped page, the placed constants and
    /// globals, and trailing alignment.
    public static long staticBytes(final BytecodeProgram program) {
        long cursor = PAGE_SIZE;
        for (final ConstantEntry constant : program.constants()) {
            cursor = align(cursor, constant.alignment()) + constant.size();
        }
        cursor = align(cursor, RED_ZONE_BYTES);
        for (final GlobalInfo global : program.globals()) {
            cursor = align(cursor, global.alignment()) + global.size();
        }
        return align(cursor, RED_ZONE_BYTES);
    }

    /// The stack bytes a frame of `frameBytes` occupies: the frame rounded up to the red
    /// zone size, plus one red zone.
    public static int frameFootprint(final int frameBytes) {
        // Frames are rounded up to 16 and followed by one red zone. A 20-byte frame occupies 32 +
        // 16 = 48 bytes, and a 0-byte frame occupies none.
        return frameBytes == 0 ? 0 : ((frameBytes + RED_ZONE_BYTES - 1) & ~(RED_ZONE_BYTES - 1)) + RED_ZONE_BYTES;
    }

    /// Creates the memory image for `program`, copying constants and initial globals in.
    public static VmMemory create(final BytecodeProgram program, final VmOptions options) {
        final long needed = staticBytes(program);
        // The static image must end below the unmapped page that separates heap and stack. For
        // example, with 65536 bytes of memory and 16384 of stack, `stackStart` is 49152, `heapEnd`
        // is 45056, and static data may use at most 45056 bytes.
        if (needed > options.memoryBytes() - options.stackBytes() - PAGE_SIZE) {
            throw new IllegalArgumentException("Static data of " + needed + " bytes does not fit in "
                + options.memoryBytes());
        }
        final VmMemory memory = new VmMemory(program, options);
        memory.initialise(program);
        return memory;
    }

    private void initialise(final BytecodeProgram program) {
        Arrays.fill(shadow, UNMAPPED);
        // Constants, globals and the alignment padding between them all start INITIALISED. The
        // heap and stack keep UNMAPPED until allocate or enterFrame opens them.
        Arrays.fill(shadow, PAGE_SIZE, heapStart, INITIALISED);
        final List<ConstantEntry> constants = program.constants();
        for (int i = 0; i < constants.size(); i++) {
            constants.get(i).copyTo(bytes, constantAddresses[i]);
        }
        for (int i = 0; i < globals.size(); i++) {
            globals.get(i).copyInitialBytesTo(bytes, globalAddresses[i]);
        }
        // When the static data leaves no heap, the free list stays empty and every allocation
        // returns 0.
        if (heapEnd > heapStart) {
            freeRanges.put(heapStart, heapEnd - heapStart);
        }
    }

    private static long align(final long value, final int alignment) {
        // Rounds up to a multiple of `alignment`, which must be a power of two for the mask to
        // work. For example, align(4100, 16) is 4112, and align(4096, 16) stays 4096.
        return (value + alignment - 1) & -(long) alignment;
    }

    public int size() {
        return size;
    }

    public boolean isPedagogical() {
        return pedagogical;
    }

    public int dataStart() {
        return dataStart;
    }

    public int heapStart() {
        return heapStart;
    }

    public int heapEnd() {
        return heapEnd;
    }

    public int stackStart() {
        return stackStart;
    }

    public int constantAddress(final int index) {
        return constantAddresses[index];
    }

    public int globalAddress(final int index) {
        return globalAddresses[index];
    }

    /// A byte offset within a global: which global, its descriptor, and the offset inside.
    public record GlobalOffset(int index, GlobalInfo global, long offset) {}

    /// The last global placed at or before `address`, or null below the data segment
    /// or when there are no globals. Placement is ascending, so a binary search finds it.
    public @Nullable GlobalOffset globalAt(final long address) {
        if (address < dataStart) {
            return null;
        }
        int found = -1;
        for (int lo = 0, hi = globalAddresses.length - 1; lo <= hi; ) {
            final int mid = (lo + hi) >>> 1;
            // `globalAddresses` is ascending because placement only moves the cursor forward.
            if (globalAddresses[mid] <= address) {
                found = mid;
                lo = mid + 1;
            } else {
                hi = mid - 1;
            }
        }
        return found < 0 ? null
            : new GlobalOffset(found, globals.get(found), address - globalAddresses[found]);
    }

    // Raw byte accessors for the interpreter hot loop: no shadow checks. Multi-byte
    // values are little-endian.

    public byte getByte(final int address) {
        return bytes[address];
    }

    public short getShort(final int address) {
        return (short) INT16.get(bytes, address);
    }

    public int getInt(final int address) {
        return (int) INT32.get(bytes, address);
    }

    public long getLong(final int address) {
        return (long) INT64.get(bytes, address);
    }

    public void putByte(final int address, final byte value) {
        bytes[address] = value;
    }

    public void putShort(final int address, final short value) {
        INT16.set(bytes, address, value);
    }

    public void putInt(final int address, final int value) {
        INT32.set(bytes, address, value);
    }

    public void putLong(final int address, final long value) {
        INT64.set(bytes, address, value);
    }

    /// Copies `length` bytes out of memory, for host results and debugging.
    public byte[] copyOut(final int address, final int length) {
        return Arrays.copyOfRange(bytes, address, address + length);
    }

    /// Copies `length` bytes into memory, for host arguments.
    public void copyIn(final int address, final byte[] source, final int offset, final int length) {
        System.arraycopy(source, offset, bytes, address, length);
    }

    /// The shadow state of the byte at `address`, for tests and diagnostics.
    public ShadowState shadowAt(final int address) {
        return ShadowState.fromCode(shadow[address]);
    }

    // Pedagogical shadow checks. In production mode these reduce to bounds checks that
    // allow every in-capacity access.

    /// Checks a load; returns false with a fault recorded on any rule violation.
    public boolean checkLoad(final long address, final int width) {
        if (address < PAGE_SIZE) {
            return failOutside(address, width);
        }
        // The cast to long keeps `size - width` from wrapping. Negative addresses were already
        // rejected above as being below PAGE_SIZE.
        if (address > (long) size - width) {
            return failOutside(address, width);
        }
        if (!pedagogical) {
            return true;
        }
        // This alignment test assumes `width` is 1, 2, 4 or 8.
        if ((address & (width - 1)) != 0) {
            return fail(DiagnosticCode.MISALIGNED_ACCESS, address, width, (int) address);
        }
        final int start = (int) address;
        // Fast path: one word test proves every shadow byte of the access INITIALISED;
        // the byte-wise scan only runs on failure.
        final boolean initialised = switch (width) {
            case 1 -> shadow[start] == INITIALISED;
            case 2 -> (short) SHADOW16.get(shadow, start) == ALL_INITIALISED_16;
            case 4 -> (int) SHADOW32.get(shadow, start) == ALL_INITIALISED_32;
            // Any width other than 1, 2 or 4 is treated as 8.
            default -> (long) SHADOW64.get(shadow, start) == ALL_INITIALISED_64;
        };
        // The byte-wise scan runs only after the word test fails, and it records the fault for the
        // first offending byte.
        return initialised || classifyFirst(address, width, true);
    }

    /// Checks a store; returns false with a fault recorded on any rule violation. A
    /// successful store marks its bytes initialised.
    public boolean checkStore(final long address, final int width) {
        if (address < PAGE_SIZE) {
            return failOutside(address, width);
        }
        if (address > (long) size - width) {
            return failOutside(address, width);
        }
        // Constants occupy [PAGE_SIZE, dataStart). A store there is reported as
        // HEAP_OUT_OF_BOUNDS, and `faultDiagnostic` later names the segment rodata.
        if (address < dataStart) {
            // Writes to rodata are rejected in every mode.
            return fail(DiagnosticCode.HEAP_OUT_OF_BOUNDS, address, width, (int) address);
        }
        if (!pedagogical) {
            return true;
        }
        if ((address & (width - 1)) != 0) {
            return fail(DiagnosticCode.MISALIGNED_ACCESS, address, width, (int) address);
        }
        final int start = (int) address;
        // Fast path: a word test proves every shadow byte writable, then marks the
        // whole word INITIALISED.
        final boolean written = switch (width) {
            case 1 -> {
                // The single-byte test accepts any code up to INITIALISED, but the word masks
                // accept only byte values 0 and 1. The two agree only while every writable code is
                // 0 or 1. Fresh allocations are filled UNINITIALISED, so stores into them pass
                // only if that code is not above INITIALISED.
                if (shadow[start] > INITIALISED) {
                    yield false;
                }
                shadow[start] = INITIALISED;
                yield true;
            }
            case 2 -> {
                final short word = (short) SHADOW16.get(shadow, start);
                if ((word & NOT_WRITABLE_16) != 0) {
                    yield false;
                }
                SHADOW16.set(shadow, start, ALL_INITIALISED_16);
                yield true;
            }
            case 4 -> {
                final int word = (int) SHADOW32.get(shadow, start);
                if ((word & NOT_WRITABLE_32) != 0) {
                    yield false;
                }
                SHADOW32.set(shadow, start, ALL_INITIALISED_32);
                yield true;
            }
            default -> {
                final long word = (long) SHADOW64.get(shadow, start);
                if ((word & NOT_WRITABLE_64) != 0) {
                    yield false;
                }
                SHADOW64.set(shadow, start, ALL_INITIALISED_64);
                yield true;
            }
        };
        return written || classifyFirst(address, width, false);
    }

    /// Classifies a failing word check byte by byte, first match wins (the fast paths
    /// only fail on byte values the word test rejects, so the scan always finds one).
    private boolean classifyFirst(final long address, final int width, final boolean load) {
        final int start = (int) address;
        for (int i = 0; i < width; i++) {
            final byte state = shadow[start + i];
            final boolean clean = load ? state == INITIALISED : state <= INITIALISED;
            if (!clean) {
                return classify(address, width, start + i);
            }
        }
        // This is reachable only if the word masks and the per-byte rule disagree about which
        // codes are clean.
        throw new IllegalStateException("Word check rejected clean shadow bytes at " + address);
    }

    /// Checks that `length` bytes at `address` can be read as a `memcpy` source.
    public boolean checkCopySource(final long address, final int length) {
        if (length == 0) {
            return true;
        }
        if (length < 0 || address < PAGE_SIZE || address > (long) size - length) {
            return failOutside(address, length);
        }
        if (!pedagogical) {
            return true;
        }
        final int start = (int) address;
        for (int i = 0; i < length; i++) {
            // Only codes above INITIALISED stop a copy, so a source may hold uninitialised bytes.
            // Their shadow travels with the data in `copyWithin`.
            if (shadow[start + i] > INITIALISED) {
                return classify(address, length, start + i);
            }
        }
        return true;
    }

    /// Checks that `length` bytes at `address` can be written: `memcpy`'s destination
    /// must mirror a plain store's range check and pass the pedagogical shadow check,
    /// without marking anything initialised.
    public boolean checkCopyTarget(final long address, final int length) {
        if (length == 0) {
            return true;
        }
        if (length < 0 || address < PAGE_SIZE || address > (long) size - length) {
            return failOutside(address, length);
        }
        if (address < dataStart) {
            return fail(DiagnosticCode.HEAP_OUT_OF_BOUNDS, address, length, (int) address);
        }
        if (!pedagogical) {
            return true;
        }
        final int start = (int) address;
        for (int i = 0; i < length; i++) {
            // Unlike `checkStore`, nothing is marked initialised here. The caller is expected to
            // mark the target after copying.
            if (shadow[start + i] > INITIALISED) {
                return classify(address, length, start + i);
            }
        }
        return true;
    }

    /// Copies `length` bytes within memory (bytes and shadow), for reallocate growth.
    public void copyWithin(final int target, final int source, final int length) {
        System.arraycopy(bytes, source, bytes, target, length);
        if (pedagogical) {
            System.arraycopy(shadow, source, shadow, target, length);
        }
    }

    /// Fills `length` bytes with `value`, marking them initialized (memset).
    public void fill(final int address, final int length, final byte value) {
        Arrays.fill(bytes, address, address + length, value);
        markInitialised(address, length);
    }

    /// Marks `length` bytes at `address` initialized. No-op outside pedagogical mode.
    public void markInitialised(final int address, final int length) {
        if (pedagogical) {
            Arrays.fill(shadow, address, address + length, INITIALISED);
        }
    }

    private boolean failOutside(final long address, final int width) {
        // Addresses 0 to 4095 report NULL_DEREFERENCE, and negative or past-the-end addresses
        // report INVALID_ADDRESS. In both cases no faulting byte is recorded (0).
        return address >= 0 && address < PAGE_SIZE
            ? fail(DiagnosticCode.NULL_DEREFERENCE, address, width, 0)
            : fail(DiagnosticCode.INVALID_ADDRESS, address, width, 0);
    }

    private boolean fail(final DiagnosticCode code, final long address, final int width, final int byteAddress) {
        faultCode = code;
        faultAddress = address;
        faultSize = width;
        faultByte = byteAddress;
        return false;
    }

    private boolean classify(final long address, final int width, final int byteAddress) {
        final byte state = shadow[byteAddress];
        final DiagnosticCode code;
        if (state == QUARANTINED) {
            code = DiagnosticCode.USE_AFTER_FREE;
        } else if (state == UNINITIALISED) {
            code = DiagnosticCode.UNINITIALIZED_READ;
        } else if (byteAddress >= heapEnd) {
            code = DiagnosticCode.STACK_OUT_OF_BOUNDS;
        } else {
            code = DiagnosticCode.HEAP_OUT_OF_BOUNDS;
        }
        return fail(code, address, width, byteAddress);
    }

    public DiagnosticCode faultCode() {
        return faultCode;
    }

    /// The recorded fault as a diagnostic at `site`, annotated with the object, block or
    /// frame the faulting byte belongs to when one can be named.
    public Diagnostic faultDiagnostic(final Span site) {
        Diagnostic diagnostic = Diagnostic.of(faultCode, site,
            "address", faultAddress, "size", faultSize);
        if (faultCode == DiagnosticCode.USE_AFTER_FREE) {
            // Freed heap blocks lie below `heapEnd`, and returned stack frames lie at or above it.
            diagnostic = diagnostic.withArgument("kind", faultByte < heapEnd ? "freed" : "returned");
        }
        if (faultCode == DiagnosticCode.NULL_DEREFERENCE
            || faultCode == DiagnosticCode.INVALID_ADDRESS
            || faultCode == DiagnosticCode.MISALIGNED_ACCESS) {
            return diagnostic;
        }
        if (faultByte < dataStart) {
            // rodata: one segment, no object within it.
            return diagnostic.withArgument("object", "rodata").withArgument("segment", "rodata");
        }
        if (faultByte < heapStart) {
            return diagnostic; // global padding: no named object to point at
        }
        if (faultByte < heapEnd) {
            final HeapBlock block = blockNear(faultByte);
            if (faultCode != DiagnosticCode.HEAP_OUT_OF_BOUNDS) {
                return describeHeap(diagnostic, block);
            }
            // Before the first allocation, name the preceding global if there is one.
            final GlobalOffset global = nextBlockId == 1 ? globalAt(faultByte) : null;
            if (global == null) {
                return describeHeap(diagnostic.withArgument("segment", "heap"), block);
            }
            return describeGlobal(diagnostic.withArgument("segment", "static"), global);
        }
        return describeStack(diagnostic, faultByte);
    }

    private Diagnostic describeGlobal(final Diagnostic diagnostic, final GlobalOffset global) {
        final @Nullable String name = declaredName(global.global().name());
        if (name == null) {
            return diagnostic;
        }
        // `start` is the global's address. The note's offset is measured from the access start
        // (`faultAddress`), which can precede the faulting byte.
        final long start = faultByte - global.offset();
        return diagnostic.withArgument("object", name)
            .withArgument("offset", global.offset())
            .withNote(new DiagnosticNote("declared_here", global.global().declaration(),
                Notes.arguments("name", name, "type", global.global().typeSpelling(),
                    "width", faultSize, "offset", faultAddress - start)));
    }

    /// The user-facing name of a global: the last segment of its mangled name that does
    /// not start with a digit, or null for literals and unnamed globals.
    private static @Nullable String declaredName(final String mangled) {
        // The limit -1 keeps trailing empty segments, and the loop skips them. For example,
        // "f.count.2" gives "count", "f.literal.0" gives null, and "3.4" gives null.
        final String[] segments = mangled.split("\\.", -1);
        for (int i = segments.length - 1; i >= 0; i--) {
            final String segment = segments[i];
            if (!segment.isEmpty() && !Character.isDigit(segment.charAt(0))) {
                return segment.equals("literal") ? null : segment;
            }
        }
        return null;
    }

    private Diagnostic describeHeap(final Diagnostic diagnostic, final @Nullable HeapBlock block) {
        if (block == null) {
            return diagnostic;
        }
        final int byteAddress = faultByte;
        // The offset is negative when the faulting byte is in the block's leading red zone.
        Diagnostic found = diagnostic.withArgument("object", "block #" + block.id())
            .withArgument("blockSize", block.size())
            .withArgument("offset", (long) byteAddress - block.address())
            .withNote(new DiagnosticNote("allocated_here", block.allocationSite(),
                Notes.arguments("size", block.size(), "width", faultSize,
                    "offset", faultAddress - block.address())));
        if (block.isFreed()) {
            found = found.withNote(DiagnosticNote.of("freed_here", block.freeSite()));
        }
        return found;
    }

    private Diagnostic describeStack(final Diagnostic diagnostic, final int byteAddress) {
        // The search runs newest first, so if frames overlap, the innermost one names the
        // function.
        for (int i = liveFrameCount - 1; i >= 0; i--) {
            final int framePointer = liveFrames[3 * i];
            final int frameSize = liveFrames[3 * i + 1];
            if (byteAddress >= framePointer && byteAddress < framePointer + frameSize) {
                final FunctionInfo function = functions.get(liveFrames[3 * i + 2]);
                final Diagnostic found = diagnostic.withArgument("function", function.name());
                final FrameRegion region = nearestRegion(function, byteAddress - framePointer);
                if (region == null) {
                    return found;
                }
                return found.withArgument("object", region.name())
                    .withArgument("offset", (long) byteAddress - framePointer - region.offset())
                    .withNote(new DiagnosticNote("declared_here", region.declaration(),
                        Notes.arguments("name", region.name(), "type", region.typeSpelling(),
                            "width", faultSize,
                            "offset", faultAddress - framePointer - region.offset())));
            }
        }
        final Map.Entry<Integer, ReturnedFrame> returned = returnedFrames.floorEntry(byteAddress);
        // The floor entry only counts when its recorded size still covers the byte, since entries
        // may have been trimmed by a later frame.
        if (returned != null && byteAddress < returned.getKey() + returned.getValue().frameSize()) {
            final ReturnedFrame frame = returned.getValue();
            final String name = functions.get(frame.function()).name();
            return diagnostic.withArgument("function", name)
                .withNote(new DiagnosticNote("returned_here", frame.returnSite(),
                    Notes.arguments("name", name)));
        }
        return diagnostic;
    }

    /// The region containing `offset`, else the nearest inventory entry to it: a stray
    /// write into alignment padding next to a slot names that slot.
    private static @Nullable FrameRegion nearestRegion(final FunctionInfo function, final int offset) {
        FrameRegion best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (final FrameRegion region : function.frameRegions()) {
            final int distance;
            if (offset < region.offset()) {
                distance = region.offset() - offset;
            } else if (offset < region.end()) {
                return region;
            } else {
                // A byte just past a region and a byte just before one both have distance 1. On
                // ties the earlier region in the inventory wins, because the comparison is strict.
                distance = offset - region.end() + 1;
            }
            if (distance < bestDistance) {
                bestDistance = distance;
                best = region;
            }
        }
        return best;
    }

    // Heap: a first-fit free-list allocator with coalescing. Every block is surrounded
    // by red zones; freed blocks are quarantined and only returned to the free list once
    // the quarantine exceeds its limit. Pedagogical mode also poisons the shadow of red
    // zones and quarantined blocks. Reallocate moves data and invalidates the old handle.

    /// Allocates a block of `size` bytes, returning its address, or 0 when the heap is
    /// exhausted or the size is negative.
    public long allocate(final int size, final Span site) {
        return allocate(size, site, false);
    }

    /// Allocates a runtime-owned cell: exempt from `free`, live-block enumeration and
    /// block size queries. 0 when the heap is exhausted.
    public long allocateRuntimeCell(final int size) {
        return allocate(size, Span.NONE, true);
    }

    private long allocate(final int size, final Span site, final boolean runtimeOwned) {
        if (size < 0) {
            return 0;
        }
        // Slot layout is red zone, body rounded up to 16, red zone. A request for 20 bytes takes
        // 16 + 32 + 16 = 64 bytes, and a request for 0 still takes 32. The arithmetic is done in
        // long, so a size near Integer.MAX_VALUE is rejected instead of wrapping.
        final long total = 2 * RED_ZONE_BYTES + align(size, RED_ZONE_BYTES);
        if (total > Integer.MAX_VALUE) {
            return 0;
        }
        final int start = takeFreeRange((int) total);
        if (start < 0) {
            return 0;
        }
        final int address = start + RED_ZONE_BYTES;
        final HeapBlock block = new HeapBlock(nextBlockId++, address, size, site, runtimeOwned);
        blocks.put(address, block);
        // The footprint counts the whole slot including red zones. It stays counted while the
        // block sits in quarantine and drops only on release.
        liveHeapBytes += total;
        peakHeapBytes = Math.max(peakHeapBytes, liveHeapBytes);
        if (pedagogical) {
            // Order matters here. The whole slot is poisoned first, and then only the requested
            // bytes are opened. The tail from `size` up to the 16-byte boundary stays RED_ZONE, so
            // a 20-byte block faults on its 21st byte.
            Arrays.fill(shadow, start, start + (int) total, RED_ZONE);
            Arrays.fill(shadow, address, address + size, UNINITIALISED);
        }
        return address;
    }

    public enum FreeResult { FREED, DOUBLE_FREE, INVALID }

    /// Frees the block at `address`. Freed blocks are quarantined (poisoned in
    /// pedagogical mode) and the oldest ones are released once the quarantine is full.
    public FreeResult free(final long address, final Span site) {
        if (address == 0) {
            // Freeing address 0 always succeeds and changes nothing.
            return FreeResult.FREED; // null free is defined as a no-op (C semantics)
        }
        // Blocks are keyed by the address returned from allocate. An interior or red-zone pointer
        // finds no block and is INVALID.
        final HeapBlock block = address >= heapStart && address < heapEnd
            ? blocks.get((int) address) : null;
        // A runtime-owned cell is invalid to free: its lifetime is the runtime's.
        if (block == null || block.isRuntimeOwned()) {
            return FreeResult.INVALID;
        }
        if (block.isFreed()) {
            return FreeResult.DOUBLE_FREE;
        }
        block.markFreed(site);
        if (pedagogical) {
            // Only the rounded body is poisoned. The surrounding red zones keep RED_ZONE.
            Arrays.fill(shadow, block.address(), block.address() + (int) align(block.size(), RED_ZONE_BYTES),
                QUARANTINED);
        }
        quarantine.addLast(block);
        // With a limit of 0, a freed block is released immediately.
        while (quarantine.size() > quarantineLimit) {
            release(quarantine.removeFirst());
        }
        return FreeResult.FREED;
    }

    /// Resizes the block at `address` to `newSize`, preserving the common prefix and
    /// invalidating the old handle. Returns the new address, 0 when the heap is
    /// exhausted, or -1 for an address that is not a live block.
    public long reallocate(final long address, final int newSize, final Span site) {
        if (address == 0) {
            // A null handle makes this an allocation. A negative `newSize` then yields 0.
            return allocate(newSize, site);
        }
        final HeapBlock block = address >= heapStart && address < heapEnd
            ? blocks.get((int) address) : null;
        if (block == null || block.isFreed() || block.isRuntimeOwned()) {
            return -1;
        }
        // The new block is allocated before anything is freed. If the heap is exhausted, 0 is
        // returned with the old block still live and untouched.
        final long target = allocate(newSize, site);
        if (target == 0) {
            return 0;
        }
        final int common = Math.min(block.size(), newSize);
        // Bytes and shadow both move, so uninitialised bytes stay uninitialised in the new block.
        // Bytes beyond the old size keep the UNINITIALISED state set by allocate.
        copyWithin((int) target, block.address(), common);
        // The old block is only quarantined, not released, so its address keeps faulting as
        // USE_AFTER_FREE. Its free site is recorded as the reallocation site.
        free(address, site);
        return target;
    }

    /// The usable size of the block at `address`, or -1 when the address is not the
    /// start of a live block.
    public int blockSize(final long address) {
        final HeapBlock block = address >= heapStart && address < heapEnd ? blocks.get((int) address) : null;
        return block == null || block.isFreed() || block.isRuntimeOwned() ? -1 : block.size();
    }

    /// The live (not freed, not runtime-owned) blocks, in address order.
    public List<HeapBlock> liveBlocks() {
        final List<HeapBlock> live = new ArrayList<>();
        for (final HeapBlock block : blocks.values()) {
            if (!block.isFreed() && !block.isRuntimeOwned()) {
                live.add(block);
            }
        }
        return Collections.unmodifiableList(live);
    }

    /// The high-water live heap footprint in bytes.
    public long peakHeapBytes() {
        return peakHeapBytes;
    }

    /// Restores the high-water mark.
    void restorePeakHeapBytes(final long peak) {
        peakHeapBytes = peak;
    }

    /// The block owning, or next to, `address`: for heap diagnostics.
    public @Nullable HeapBlock blockNear(final int address) {
        final Map.Entry<Integer, HeapBlock> entry = blocks.floorEntry(address);
        if (entry != null) {
            final HeapBlock block = entry.getValue();
            // A floor block owns addresses from its body through its trailing red zone. Otherwise
            // the next block owns its leading red zone. Released blocks are gone from `blocks` and
            // are never named.
            if (address < block.address() + align(block.size(), RED_ZONE_BYTES) + RED_ZONE_BYTES) {
                return block;
            }
        }
        final Map.Entry<Integer, HeapBlock> upper = blocks.ceilingEntry(address);
        return upper != null && address >= upper.getValue().address() - RED_ZONE_BYTES ? upper.getValue() : null;
    }

    /// First-fit: splits the first sufficient free range, or returns -1.
    private int takeFreeRange(final int total) {
        int start = -1;
        int length = 0;
        // Entries iterate in ascending address order, so the lowest-addressed sufficient range
        // wins. The scan is linear in the number of free ranges.
        for (final Map.Entry<Integer, Integer> entry : freeRanges.entrySet()) {
            if (entry.getValue() >= total) {
                start = entry.getKey();
                length = entry.getValue();
                break;
            }
        }
        if (start < 0) {
            return -1;
        }
        freeRanges.remove(start);
        if (length > total) {
            freeRanges.put(start + total, length - total);
        }
        return start;
    }

    /// Returns a block's whole slot to the free list, coalescing with neighbours.
    private void release(final HeapBlock block) {
        int start = block.address() - RED_ZONE_BYTES;
        final int total = 2 * RED_ZONE_BYTES + (int) align(block.size(), RED_ZONE_BYTES);
        blocks.remove(block.address());
        liveHeapBytes -= total;
        if (pedagogical) {
            // A released slot becomes UNMAPPED. Stale accesses into it then report
            // HEAP_OUT_OF_BOUNDS rather than USE_AFTER_FREE.
            Arrays.fill(shadow, start, start + total, UNMAPPED);
        }
        int end = start + total;
        final Map.Entry<Integer, Integer> before = freeRanges.floorEntry(start);
        // The slot merges with a preceding range only if that range ends exactly where the slot
        // starts. The next check merges a range that starts exactly at the slot's end.
        if (before != null && before.getKey() + before.getValue() == start) {
            start = before.getKey();
            freeRanges.remove(start);
        }
        final Integer afterLength = freeRanges.get(end);
        if (afterLength != null) {
            freeRanges.remove(end);
            end += afterLength;
        }
        freeRanges.put(start, end - start);
    }

    // The frame registry and the returned-frame record. Both exist to name the function
    // owning a stack address and the declaration site of the slot an access targeted.
    // Outside pedagogical mode both stay empty.

    /// Enters one activation occupying `[framePointer, framePointer + frameSize)`.
    public void enterFrame(final int framePointer, final int frameSize, final int function) {
        // Zero-size frames are neither registered nor popped. Enter and leave must agree on the
        // size, or `liveFrameCount` drifts.
        if (!pedagogical || frameSize == 0) {
            return;
        }
        // The whole frame starts as red zone; only the declared regions become
        // UNINITIALISED. Returned frames overlapping the new one are trimmed or dropped.
        Arrays.fill(shadow, framePointer, framePointer + frameSize, RED_ZONE);
        for (final FrameRegion region : functions.get(function).frameRegions()) {
            final int start = framePointer + region.offset();
            Arrays.fill(shadow, start, start + region.size(), UNINITIALISED);
        }
        // A returned frame that starts below this one but reaches into it is cut to end at
        // `framePointer`. Returned frames that start inside the new frame are dropped, even if
        // they extend past its end.
        final Map.Entry<Integer, ReturnedFrame> below = returnedFrames.lowerEntry(framePointer);
        if (below != null && below.getKey() + below.getValue().frameSize() > framePointer) {
            final ReturnedFrame dead = below.getValue();
            returnedFrames.put(below.getKey(), new ReturnedFrame(below.getKey(),
                framePointer - below.getKey(), dead.function(), dead.returnSite()));
        }
        returnedFrames.subMap(framePointer, true, framePointer + frameSize, false).clear();
        pushLiveFrame(framePointer, frameSize, function);
    }

    /// Exits one activation.
    public void leaveFrame(final int framePointer, final int frameSize, final int function,
            final int returnPc) {
        if (!pedagogical || frameSize == 0) {
            return;
        }
        // The whole returned frame is poisoned as QUARANTINED. A dangling pointer to a local
        // therefore reports USE_AFTER_FREE, and the diagnostic tells it apart from a heap free by
        // the address being at or above `heapEnd`.
        Arrays.fill(shadow, framePointer, framePointer + frameSize, QUARANTINED);
        returnedFrames.put(framePointer, new ReturnedFrame(
            framePointer, frameSize, function, functions.get(function).spanAt(returnPc)));
        // This pops the newest live frame without comparing it to `framePointer`. Calls must leave
        // frames in strict reverse order of entry, with the same `frameSize` used on entry.
        liveFrameCount--;
    }

    private void pushLiveFrame(final int framePointer, final int frameSize, final int function) {
        final int top = 3 * liveFrameCount;
        // The growth test is exact, so the array length must stay a multiple of 3. With 48 and
        // doubling it always is, and 48 ints hold 16 frames.
        if (top == liveFrames.length) {
            liveFrames = Arrays.copyOf(liveFrames, liveFrames.length * 2);
        }
        liveFrames[top] = framePointer;
        liveFrames[top + 1] = frameSize;
        liveFrames[top + 2] = function;
        liveFrameCount++;
    }

    // Snapshot state.

    record ReturnedFrame(int framePointer, int frameSize, int function, Span returnSite) {}

    /// Writes the snapshot state groups: byte and shadow stores (run-length encoded),
    /// the heap set, the quarantine order, the free list, and the frame registries.
    void writeState(final DataOutput out) throws IOException {
        // `readState` reads these groups in exactly this order. Any change to either method must
        // be mirrored in the other.
        RunLength.write(bytes, out);
        RunLength.write(shadow, out);
        out.writeInt(nextBlockId);
        out.writeInt(blocks.size());
        for (final HeapBlock block : blocks.values()) {
            out.writeInt(block.id());
            out.writeInt(block.address());
            out.writeInt(block.size());
            SnapshotCodec.writeSpan(block.allocationSite(), out);
            out.writeBoolean(block.isFreed());
            SnapshotCodec.writeSpan(block.freeSite(), out);
            out.writeBoolean(block.isRuntimeOwned());
        }
        out.writeInt(quarantine.size());
        for (final HeapBlock block : quarantine) {
            out.writeInt(block.address());
        }
        out.writeInt(freeRanges.size());
        for (final Map.Entry<Integer, Integer> range : freeRanges.entrySet()) {
            out.writeInt(range.getKey());
            out.writeInt(range.getValue());
        }
        out.writeInt(liveFrameCount);
        for (int i = 0; i < 3 * liveFrameCount; i++) {
            out.writeInt(liveFrames[i]);
        }
        out.writeInt(returnedFrames.size());
        for (final ReturnedFrame frame : returnedFrames.values()) {
            out.writeInt(frame.framePointer());
            out.writeInt(frame.frameSize());
            out.writeInt(frame.function());
            SnapshotCodec.writeSpan(frame.returnSite(), out);
        }
    }

    /// The reconstituted state groups, validated against the memory shape before they
    /// are applied, leaving [#applyState] with nothing left to reject.
    static final class RestoredState {
        private final byte[] bytes;
        private final byte[] shadow;
        private final int nextBlockId;
        private final Map<Integer, HeapBlock> blocks;
        private final ArrayDeque<HeapBlock> quarantine;
        private final Map<Integer, Integer> freeRanges;
        private final int[] liveFrames;
        private final int liveFrameCount;
        private final Map<Integer, ReturnedFrame> returnedFrames;

        private RestoredState(final byte[] bytes, final byte[] shadow, final int nextBlockId,
                final Map<Integer, HeapBlock> blocks, final ArrayDeque<HeapBlock> quarantine,
                final Map<Integer, Integer> freeRanges, final int[] liveFrames, final int liveFrameCount,
                final Map<Integer, ReturnedFrame> returnedFrames) {
            this.bytes = bytes;
            this.shadow = shadow;
            this.nextBlockId = nextBlockId;
            this.blocks = blocks;
            this.quarantine = quarantine;
            this.freeRanges = freeRanges;
            this.liveFrames = liveFrames;
            this.liveFrameCount = liveFrameCount;
            this.returnedFrames = returnedFrames;
        }
    }

    /// Reconstitutes and validates the state groups: heap blocks, quarantine, free
    /// ranges and frame ranges are checked here; the live frames are later matched
    /// against the call stack through [#requireLiveFrames].
    RestoredState readState(final DataInput in) throws IOException {
        final byte[] newBytes = new byte[size];
        final byte[] newShadow = new byte[size];
        RunLength.readInto(newBytes, in);
        RunLength.readInto(newShadow, in, UNINITIALISED, UNMAPPED);

        final int newNextBlockId = in.readInt();
        final TreeMap<Integer, HeapBlock> newBlocks = new TreeMap<>();
        final int blockCount = SnapshotCodec.count(in, size);
        for (int i = 0; i < blockCount; i++) {
            final int id = in.readInt();
            final int address = in.readInt();
            final int blockSize = in.readInt();
            final Span allocationSite = SnapshotCodec.readSpan(in);
            final boolean freed = in.readBoolean();
            final Span freeSite = SnapshotCodec.readSpan(in);
            final boolean runtimeOwned = in.readBoolean();
            // A block's whole slot, including both red zones, must lie inside [heapStart,
            // heapEnd).
            if (blockSize < 0 || address - RED_ZONE_BYTES < heapStart
                    || address + align(blockSize, RED_ZONE_BYTES) + RED_ZONE_BYTES > heapEnd) {
                throw new IOException("Corrupt heap block at " + address);
            }
            final HeapBlock block = new HeapBlock(id, address, blockSize, allocationSite, runtimeOwned);
            if (freed) {
                block.markFreed(freeSite);
            }
            if (newBlocks.put(address, block) != null) {
                throw new IOException("Duplicate heap block at " + address);
            }
        }
        final ArrayDeque<HeapBlock> newQuarantine = new ArrayDeque<>();
        final TreeSet<Integer> quarantinedAddresses = new TreeSet<>();
        final int quarantined = SnapshotCodec.count(in, blockCount);
        for (int i = 0; i < quarantined; i++) {
            final int address = in.readInt();
            final HeapBlock block = newBlocks.get(address);
            // Each quarantine entry must name a freed block, and no block may appear twice.
            if (block == null || !block.isFreed() || !quarantinedAddresses.add(address)) {
                throw new IOException("Corrupt quarantine entry at " + address);
            }
            newQuarantine.addLast(block);
        }
        final TreeMap<Integer, Integer> newFreeRanges = new TreeMap<>();
        final int rangeCount = SnapshotCodec.count(in, size);
        for (int i = 0; i < rangeCount; i++) {
            final int start = in.readInt();
            final int length = in.readInt();
            if (start < heapStart || length <= 0 || (long) start + length > heapEnd) {
                throw new IOException("Corrupt free range at " + start);
            }
            newFreeRanges.put(start, length);
        }
        // Ranges arrive sorted by start. Each must begin at or after the end of the one before it.
        int previousEnd = heapStart;
        for (final Map.Entry<Integer, Integer> range : newFreeRanges.entrySet()) {
            if (range.getKey() < previousEnd) {
                throw new IOException("Overlapping free ranges at " + range.getKey());
            }
            previousEnd = range.getKey() + range.getValue();
        }

        final int frameCount = SnapshotCodec.count(in, size);
        // The floor of 48 keeps the restored array a multiple of 3 and no smaller than a fresh
        // one, which `pushLiveFrame`'s growth test relies on.
        final int[] newLiveFrames = new int[Math.max(48, 3 * frameCount)];
        for (int i = 0; i < frameCount; i++) {
            newLiveFrames[3 * i] = in.readInt();
            newLiveFrames[3 * i + 1] = in.readInt();
            newLiveFrames[3 * i + 2] = function(in.readInt());
            checkStackRange(newLiveFrames[3 * i], newLiveFrames[3 * i + 1]);
        }
        final TreeMap<Integer, ReturnedFrame> newReturnedFrames = new TreeMap<>();
        final int returnedCount = SnapshotCodec.count(in, size);
        for (int i = 0; i < returnedCount; i++) {
            final ReturnedFrame frame = new ReturnedFrame(in.readInt(), in.readInt(),
                function(in.readInt()), SnapshotCodec.readSpan(in));
            checkStackRange(frame.framePointer(), frame.frameSize());
            newReturnedFrames.put(frame.framePointer(), frame);
        }
        return new RestoredState(newBytes, newShadow, newNextBlockId, newBlocks, newQuarantine,
            newFreeRanges, newLiveFrames, frameCount, newReturnedFrames);
    }

    /// Requires the restored live frames to match the verified call stack's frames.
    static void requireLiveFrames(final RestoredState state, final int[] expected, final int count)
            throws IOException {
        // Frames are compared as whole `{pointer, size, function}` triples.
        if (state.liveFrameCount != count
                || !Arrays.equals(state.liveFrames, 0, 3 * count, expected, 0, 3 * count)) {
            throw new IOException("Corrupt snapshot: " + state.liveFrameCount
                + " live frames do not match " + count);
        }
    }

    /// Installs validated state and recomputes the live heap footprint.
    void applyState(final RestoredState state) {
        System.arraycopy(state.bytes, 0, bytes, 0, size);
        System.arraycopy(state.shadow, 0, shadow, 0, size);
        nextBlockId = state.nextBlockId;
        blocks.clear();
        blocks.putAll(state.blocks);
        liveHeapBytes = 0;
        for (final HeapBlock block : blocks.values()) {
            // The footprint is recomputed from every block still in the map, including quarantined
            // ones, matching allocate and release. The peak is not part of the state and is
            // restored through `restorePeakHeapBytes`.
            liveHeapBytes += 2 * RED_ZONE_BYTES + align(block.size(), RED_ZONE_BYTES);
        }
        quarantine.clear();
        quarantine.addAll(state.quarantine);
        freeRanges.clear();
        freeRanges.putAll(state.freeRanges);
        // The restored array is adopted as is and becomes this memory's registry.
        liveFrames = state.liveFrames;
        liveFrameCount = state.liveFrameCount;
        returnedFrames.clear();
        returnedFrames.putAll(state.returnedFrames);
    }

    private void checkStackRange(final int framePointer, final int frameSize) throws IOException {
        // Frames must lie wholly in [stackStart, size). The long sum keeps a large pointer from
        // wrapping.
        if (framePointer < stackStart || frameSize < 0 || (long) framePointer + frameSize > size) {
            throw new IOException("Corrupt stack frame at " + framePointer);
        }
    }

    private int function(final int index) throws IOException {
        if (index >= 0 && index < functions.size()) {
            return index;
        }
        throw new IOException("Corrupt function index " + index);
    }
}
