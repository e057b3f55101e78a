/*
 * Classifies an address as a function, literal, global, local, or heap block. `of` copies the
 * current frames' declared regions into a list of locals sorted by start address, and `resolve`
 * then checks, in order, zero, function addresses, the memory range, heap blocks, and the literal,
 * global or local region below the heap. If nothing matches, it retries one byte lower. The locals
 * list is fixed when the instance is built, so frames the machine enters or leaves later are not
 * seen.
 */
package telretra.lang.vm.debug;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.IntToLongFunction;

import org.jspecify.annotations.Nullable;

import telretra.lang.bytecode.BytecodeProgram;
import telretra.lang.bytecode.FrameRegion;
import telretra.lang.bytecode.FunctionAddress;
import telretra.lang.vm.FrameView;
import telretra.lang.vm.HeapBlock;
import telretra.lang.vm.VirtualMachine;
import telretra.lang.vm.VmMemory;

/**
 * Resolves a pointer value to what it refers to, on demand from a live machine
 * address — classification never lives in the heap block or stored state, so it
 * is recomputed against any scrubbed frame.
 *
 * <p>Function names drop the internal {@code __telretra_trampoline.} prefix, and
 * frames of internal {@code __telretra_} functions contribute no locals.
 */
public final class PointerTargets {
  /**
   * Shared result for unmatched addresses, with empty names and zero index and offset.
   */
  private static final PointerTarget INVALID =
      new PointerTarget(PointerTarget.Kind.INVALID, "", "", 0, 0);

  /** A live local slot from a frame's declared regions. */
  private record Local(long start, int size, String name, String function, int depth) {}

  private final BytecodeProgram program;
  private final VmMemory memory;
  /**
   * Kept sorted by start, which the binary search in floor needs.
   */
  private final List<Local> locals;

  private PointerTargets(BytecodeProgram program, VmMemory memory, List<Local> locals) {
    this.program = program;
    this.memory = memory;
    this.locals = locals;
  }

  /** A target reading of the machine's current, possibly scrubbed, state. */
  public static PointerTargets of(VirtualMachine vm) {
    BytecodeProgram program = vm.program();
    List<FrameView> frames = vm.frames();
    List<Local> locals = new ArrayList<>();
    int depth = 0;
    // Frames are walked from the end of the list backwards; depth counts only the frames kept, so
    // the last frame in the list gets depth 0.
    for (int index = frames.size() - 1; index >= 0; index--) {
      FrameView frame = frames.get(index);
      if (frame.name().startsWith("__telretra_")) continue; // synthetic runtime frame
      for (FrameRegion region : program.function(frame.function()).frameRegions()) {
        // Regions with no declaration add no local.
        if (region.declaration().isNone()) continue;
        locals.add(new Local(frame.framePointer() + region.offset(), region.size(),
            region.name(), frame.name(), depth));
      }
      depth++;
    }
    locals.sort(Comparator.comparingLong(Local::start));
    return new PointerTargets(program, vm.memory(), List.copyOf(locals));
  }

  public PointerTarget resolve(long value) {
    // Zero is checked before anything else, so a null pointer is never INVALID.
    if (value == 0) return PointerTarget.NONE;
    // Function addresses are tested before the memory bounds, so they are recognised wherever they
    // lie.
    int function = FunctionAddress.indexOf(value, program.functions().size());
    if (function >= 0) {
      return new PointerTarget(
          PointerTarget.Kind.FUNCTION, playerName(program.function(function).name()), "", 0, 0);
    }
    // A value equal to memory.size() passes this test and can still match as one past the last
    // object.
    if (value < VmMemory.PAGE_SIZE || value > memory.size()) return INVALID;
    PointerTarget heap = heap(value);
    if (heap != null) return heap;
    PointerTarget exact = inside(value);
    if (exact != null) return exact;
    // The one-past-end pointer a loop leaves is still that object's, offset by size.
    PointerTarget previous = inside(value - 1);
    return previous == null
        ? INVALID
        : new PointerTarget(previous.kind(), previous.name(), previous.function(),
            previous.index(), previous.offset() + 1);
  }

  private static String playerName(String name) {
    return name.startsWith("__telretra_trampoline.")
        ? name.substring("__telretra_trampoline.".length()) : name;
  }

  private @Nullable PointerTarget heap(long value) {
    if (value < memory.heapStart() || value >= memory.heapEnd()) return null;
    HeapBlock block = memory.blockNear((int) value);
    // Any value from the block's address up to and including block.end() counts as inside the
    // block.
    if (block == null || value < block.address() || value > block.end()) return null;
    // Runtime ownership is checked before freed, so a freed runtime block still reports LIBRARY.
    PointerTarget.Kind kind = block.isRuntimeOwned() ? PointerTarget.Kind.LIBRARY
        : block.isFreed() ? PointerTarget.Kind.FREED : PointerTarget.Kind.HEAP;
    return new PointerTarget(kind, "", "", block.id(), (int) (value - block.address()));
  }

  private @Nullable PointerTarget inside(long address) {
    // Below the data segment, the last constant starting at or before the address must also cover
    // it.
    if (address < memory.dataStart()) {
      int literal = floor(program.constants().size(),
          index -> memory.constantAddress(index), address);
      long literalOffset = literal < 0 ? -1 : address - memory.constantAddress(literal);
      return literalOffset < 0 || literalOffset >= program.constants().get(literal).size()
          ? null
          : new PointerTarget(PointerTarget.Kind.LITERAL, "", "", 0, (int) literalOffset);
    }
    // Between the data start and the heap, the address is looked up as a global.
    if (address < memory.heapStart()) {
      var global = memory.globalAt(address);
      return global == null || global.offset() >= global.global().size()
          ? null
          : new PointerTarget(PointerTarget.Kind.GLOBAL, global.global().name(), "", 0, (int) global.offset());
    }
    // The last local starting at or before the address must also cover it.
    int index = floor(locals.size(), location -> locals.get(location).start(), address);
    if (index < 0 || address - locals.get(index).start() >= locals.get(index).size()) return null;
    Local local = locals.get(index);
    return new PointerTarget(PointerTarget.Kind.LOCAL, local.name(), local.function(),
        local.depth(), (int) (address - local.start()));
  }

  /** Largest index whose start does not exceed {@code address}, or -1. */
  private static int floor(int count, IntToLongFunction start, long address) {
    int low = 0;
    int high = count - 1;
    int found = -1;
    while (low <= high) {
      // The unsigned shift keeps the midpoint right even if low + high overflows.
      int middle = (low + high) >>> 1;
      if (start.applyAsLong(middle) <= address) {
        found = middle;
        low = middle + 1;
      } else {
        high = middle - 1;
      }
    }
    return found;
  }
}
