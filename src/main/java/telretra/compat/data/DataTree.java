package telretra.compat.data;

/**
 * Lets multiple codec objects share one saved data tree.
 */
public interface DataTree {
    /**
     * Returns the output side.
     */
    DataOut out();

    /**
     * Returns a readable snapshot of values already written.
     */
    DataIn in();
}
