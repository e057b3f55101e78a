package telretra.lang.emit;

import telretra.lang.bytecode.FunctionAddress;
import telretra.lang.ir.IrModule;
import telretra.lang.ir.IrRelocation;

/**
 * The static part of the memory image's address space: where string
 * constants and globals live, computed from the module alone.
 *
 * <p>The first page is never used, so address {@code 0} stays the null
 * address.  String literals follow from there (each at its own alignment),
 * and globals after them, starting on a 16-byte boundary.
 */
public final class StaticLayout {
    /** The page size; the static area starts at this address. */
    public static final int PAGE_SIZE = 4096;

    private final long[] stringAddresses;
    private final long[] globalAddresses;

    public StaticLayout(IrModule module) {
        var strings = module.strings();
        var globals = module.globals();
        stringAddresses = new long[strings.size()];
        globalAddresses = new long[globals.size()];
        // Starting at PAGE_SIZE means no string or global can sit at address 0.
        long cursor = PAGE_SIZE;
        for (var string : strings) {
            // Alignment must be positive, since zero divides by zero in align.
            cursor = align(cursor, string.alignment());
            stringAddresses[string.index()] = cursor;
            cursor += string.size();
        }
        // Globals start on a 16-byte boundary however the strings end.
        cursor = align(cursor, 16);
        for (var global : globals) {
            cursor = align(cursor, global.alignment());
            globalAddresses[global.index()] = cursor;
            cursor += global.size();
        }
    }

    /** The absolute address of a string literal. */
    public long stringAddress(int index) {
        return stringAddresses[index];
    }

    /** The absolute address of a global. */
    public long globalAddress(int index) {
        return globalAddresses[index];
    }

    /** Resolves an address relocation: its base address plus its addend. */
    public long resolve(IrRelocation relocation) {
        long base = switch (relocation.kind()) {
            case GLOBAL -> globalAddress(relocation.index());
            case STRING -> stringAddress(relocation.index());
            // Function addresses come from FunctionAddress, not from this layout.
            case FUNCTION -> FunctionAddress.of(relocation.index());
        };
        // The addend is added as is, so a negative addend yields an address below the base.
        return base + relocation.addend();
    }

    private static long align(long value, long bytes) {
        // Rounds up to a multiple of bytes, e.g. align(4097, 16) = 4112/16*16 = 4112; values
        // already aligned stay unchanged.
        return (value + bytes - 1) / bytes * bytes;
    }
}
