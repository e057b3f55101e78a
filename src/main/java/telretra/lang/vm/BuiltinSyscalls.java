/*
 * Defines the seven libc functions the VM offers to programs and binds each name to its argument
 * count, cycle cost, C signature and handler in one SyscallTable, built when the class is
 * initialised. Handlers read their arguments from the SyscallContext and report through it by
 * setting a result, raising a fault or halting. The puts and free handlers turn memory failures
 * into diagnostics with notes about the memory involved.
 */
package telretra.lang.vm;

import telretra.lang.diag.Diagnostic;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.DiagnosticNote;

/**
 * The built-in libc syscalls, with their argument counts, costs in cycles and C signatures.
 */
public final class BuiltinSyscalls {

    /**
     * Cycles charged per call to putchar and puts; abort, exit and rand are charged 1 each.
     */
    public static final int CONSOLE_COST = 1;

    /**
     * Cycles charged per call to malloc and free.
     */
    public static final int ALLOCATOR_COST = 10;

    private static final SyscallTable TABLE = SyscallTable.builder()
            // stdio
            .bind("putchar",
                    1,
                    CONSOLE_COST,
                    "int putchar(int c)",
                    BuiltinSyscalls::putchar)
            .bind("puts",
                    1,
                    CONSOLE_COST,
                    "int puts(const char *s)",
                    BuiltinSyscalls::puts)
            // stdlib
            .bind("abort",
                    0,
                    1,
                    "void abort(void)",
                    BuiltinSyscalls::abort)
            .bind("exit",
                    1,
                    1,
                    "void exit(int status)",
                    BuiltinSyscalls::exit)
            .bind("malloc",
                    1,
                    ALLOCATOR_COST,
                    "void *malloc(size_t size)",
                    BuiltinSyscalls::malloc)
            .bind("free",
                    1,
                    ALLOCATOR_COST,
                    "void free(void *ptr)",
                    BuiltinSyscalls::free)
            .bind("rand",
                    0,
                    1,
                    "int rand(void)",
                    BuiltinSyscalls::rand)
            .build();

    private BuiltinSyscalls() {
    }

    public static SyscallTable table() {
        return TABLE;
    }

    private static void putchar(SyscallContext context) {
        final int value;
        // Only the low byte is written and returned: an argument of 0x141 prints and returns 0x41,
        // and -1 gives 0xFF.
        value = context.intArgument(0) & 0xFF;
        context.writeConsole(value);
        context.result(value);
    }

    private static void puts(SyscallContext context) {
        final VmMemory memory;
        final long address;
        final long[] length;
        final Diagnostic overflow;
        Diagnostic unterminated;
        final DiagnosticCode code;
        byte value;

        memory = context.memory();
        length = new long[1];
        address = context.argument(0);
        // Each byte is bounds-checked before it is read, and each non-zero byte goes to the
        // console as soon as it is read, so a string that later fails has already been partly
        // printed. On the zero terminator a newline is written in its place and 1 is returned.
        if (memory.checkLoad(address, 1)) {
            while (memory.checkLoad(address + length[0], 1)) {
                value = memory.getByte((int) (address + length[0]));
                if (value == 0) {
                    context.writeConsole('\n');
                    context.result(1);
                    return;
                }
                context.writeConsole(value);
                length[0] += 1;
            }
        }
        // Running off the end of the heap or stack means the string was never terminated.
        code = memory.faultCode();
        // Reached when the first byte or a later one fails its check. A heap or stack bounds
        // failure becomes an unterminated-string fault with the start address, the count of bytes
        // scanned and the notes of the memory's own diagnostic; any other failure is reported as a
        // plain memory fault.
        if (code == DiagnosticCode.HEAP_OUT_OF_BOUNDS ||
                code == DiagnosticCode.STACK_OUT_OF_BOUNDS) {
            overflow = memory.faultDiagnostic(context.span());
            unterminated = Diagnostic.of(DiagnosticCode.UNTERMINATED_STRING_ARGUMENT,
                    context.span(),
                    "address", address,
                    "scanned", length[0]);
            for (DiagnosticNote note : overflow.notes()) {
                unterminated = unterminated.withNote(note);
            }
            context.fault(unterminated);
            return;
        }
        context.memoryFault();
    }

    private static void abort(SyscallContext context) {
        context.fault(DiagnosticCode.ABORTED, "reason", "abort");
    }

    private static void exit(SyscallContext context) {
        context.halt(context.intArgument(0));
    }

    private static void malloc(SyscallContext context) {
        long size = context.argument(0);
        // Sizes that do not fit an int, negative ones included, return 0 without reaching the
        // allocator: 3000000000 and -1 both give 0.
        if (size < 0 || size > Integer.MAX_VALUE) {
            context.result(0);
        } else {
            context.result(context.memory().allocate((int) size, context.span()));
        }
    }

    private static void free(SyscallContext context) {
        VmMemory memory = context.memory();
        long address = context.argument(0);
        // FREED returns 0; any other outcome besides the two handled below sets no result and
        // raises no fault.
        switch (memory.free(address, context.span())) {
            case FREED -> context.result(0);
            case DOUBLE_FREE -> {
                // The block near the address tells where it was allocated and first freed.
                HeapBlock block = memory.blockNear((int) address);
                Diagnostic diagnostic = Diagnostic.of(DiagnosticCode.DOUBLE_FREE,
                        context.span(),
                        "address", address);
                // Without a nearby block the fault carries only the address.
                if (block != null) {
                    diagnostic = diagnostic.withNote(allocatedHere(block))
                            .withNote(DiagnosticNote.of("freed_here", block.freeSite()));
                }
                context.fault(diagnostic);
            }
            case INVALID -> {
                Diagnostic diagnostic = Diagnostic.of(DiagnosticCode.INVALID_FREE,
                        context.span(),
                        "address", address);
                // A block is looked up only for addresses inside the heap. The offset tells how
                // far the pointer lies from the block's start: freeing 1010 inside a block at 1000
                // reports offset 10.
                HeapBlock block = address >= memory.heapStart() && address < memory.heapEnd()
                        ? memory.blockNear((int) address)
                        : null;
                if (block != null) {
                    diagnostic = diagnostic.withArgument("offset", address - block.address())
                            .withNote(allocatedHere(block));
                }
                context.fault(diagnostic);
            }
            default -> {
            }
        }
    }

    /**
     * The note points at the block's allocation site and carries its size.
     */
    private static DiagnosticNote allocatedHere(HeapBlock block) {
        return new DiagnosticNote("allocated_here",
                block.allocationSite(),
                Notes.arguments("size", block.size()));
    }

    private static void rand(SyscallContext context) {
        // Keeps the high 31 bits of the next random value, so the result lies in 0..2147483647 and
        // is never negative.
        context.result((context.nextRandom() >>> 33) & 0x7FFF_FFFFL);
    }
}
