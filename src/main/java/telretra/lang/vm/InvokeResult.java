package telretra.lang.vm;

import telretra.lang.diag.Diagnostic;

/**
 * How an invocation ended: a returned value, a fault diagnostic, or a stop with the VM's status.
 */
public sealed interface InvokeResult {

    /**
     * @param value
     *          The value the function returned.
     * @param stackBytes
     *          Bytes of stack used.
     * @param heapBytes
     *          Bytes of heap used.
     */
    record Returned(long value, long stackBytes, long heapBytes) implements InvokeResult {
    }

    record Faulted(Diagnostic fault) implements InvokeResult {
    }

    record Stopped(VmStatus status) implements InvokeResult {
    }
}
