package telretra.lang.vm;

import telretra.lang.diag.Diagnostic;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.source.Span;

/**
 * The view a {@link Syscall} handler gets onto the calling task.
 */
public interface SyscallContext {
    /**
     * The number of arguments passed to the syscall.
     */
    int argumentCount();

    /**
     * Arguments are raw 64-bit values. Narrower types are read from their low bits.
     */
    long argument(int index);

    /**
     * Keeps only the low 32 bits, so 0x1_0000_0005 gives 5 and 0xFFFFFFFF gives -1.
     */
    default int intArgument(int index) {
        return (int) argument(index);
    }

    /**
     * Sets the result the calling task reads back.
     */
    void result(long value);

    /**
     * The VM memory.
     */
    VmMemory memory();

    /**
     * The source span of the call.
     */
    Span span();

    /**
     * The VM options.
     */
    VmOptions options();

    /**
     * Faults the calling task with a diagnostic built from {@code code} and {@code arguments}.
     */
    void fault(DiagnosticCode code, Object... arguments);

    /**
     * Faults the calling task with a fully built diagnostic.
     */
    void fault(Diagnostic diagnostic);

    /**
     * Faults the calling task with a memory fault.
     */
    void memoryFault();

    /**
     * Reports a diagnostic without faulting the task.
     */
    void warn(Diagnostic diagnostic);

    /**
     * Writes guest output to the console.
     */
    void writeConsole(byte[] bytes, int offset, int length);

    /**
     * Writes guest output to the console.
     */
    void writeConsole(int value);

    /**
     * The length of the console output so far.
     */
    int consoleLength();

    /**
     * Halts the program with {@code status}.
     */
    void halt(int status);

    /**
     * Suspends the calling task.
     */
    void suspend();

    /**
     * The next value of the VM's random stream.
     */
    long nextRandom();

    /**
     * The cycle counter at this syscall.
     */
    long cycles();

    /**
     * Bills {@code units} to the run's cycle budget.
     */
    void charge(long units);

    /**
     * The host state stored under {@code name}.
     */
    byte[] hostState(String name);

    /**
     * Stores host state under {@code name}.
     */
    void hostState(String name, byte[] state);
}
