package telretra.lang.libc;

import org.jspecify.annotations.Nullable;

import telretra.lang.vm.SyscallContext;

/**
 * A {@link CFormatter.Arguments} view over C variadic argument slots: numbers read from consecutive 8-byte guest
 * slots, and strings read from the guest addresses those numbers give.
 */
final class VaSlots implements CFormatter.Arguments {

    /** The execution context, used to read the guest cells. */
    private final SyscallContext context;

    /** The guest address of the first numeric slot. */
    private final long base;

    /** The number of numeric slots available. */
    private final long count;

    /** The index of the next slot to consume. */
    private long index;

    /**
     * Binds a variadic view over a trailing argument area.
     *
     * @param context the execution context
     * @param base the guest address of the first slot
     * @param count the number of slots, a negative count meaning none
     */
    VaSlots(SyscallContext context, long base, long count) {
        this.context = context;
        this.base = base;
        // A negative count is clamped to zero, so hasNext is false from the start.
        this.count = Math.max(0L, count);
    }

    /**
     * Builds a view over the trailing variadic block of a variadic builtin: the argument after the named ones is the
     * slot count, and the one after that is the address of the first slot.
     *
     * @param context the execution context
     * @param namedArguments the number of leading named arguments
     * @return the variadic view
     */
    static VaSlots trailing(SyscallContext context, int namedArguments) {
        // The slot count comes first, then the address. With one named argument, the count is
        // argument 1 and the first slot's address is argument 2.
        return new VaSlots(context, context.argument(namedArguments + 1), context.intArgument(namedArguments));
    }

    /**
     * Builds a view reading a caller's {@code va_list} through its two guest cells: the address of the next slot and
     * the end address of the slots, from which the slot count is derived.
     *
     * @param context the execution context
     * @param address the guest address of the list
     * @return the view, or {@code null} when a cell could not be read
     */
    static @Nullable VaSlots ofList(SyscallContext context, long address) {
        Long next = Access.loadLong(context, address);
        if (next == null) {
            return null;
        }
        Long end = Access.loadLong(context, address + 8L);
        if (end == null) {
            return null;
        }
        // The count is the byte span divided by 8. For example, next 0x1000 and end 0x1018 give 3
        // slots; an end below next gives a negative count, which the constructor clamps to zero.
        return new VaSlots(context, next, (end - next) / 8L);
    }

    @Override
    public boolean hasNext() {
        return index < count;
    }

    @Override
    public @Nullable Long next() {
        // The index advances even when the load fails and returns null, so a failed slot is not
        // retried. next does not check hasNext, so callers must.
        Long value = Access.loadLong(context, base + 8L * index);
        index++;
        return value;
    }

    @Override
    public byte @Nullable [] string(long address, int limit) {
        return Access.readString(context, address, limit);
    }
}
