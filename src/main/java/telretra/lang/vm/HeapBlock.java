/*
 * Records one heap allocation: its id, the byte range it covers, where it was allocated and
 * whether the VM or the program owns it. Only the freed flag and free site change, and only
 * through markFreed.
 */
package telretra.lang.vm;

import telretra.lang.source.Span;

/**
 * One heap allocation, with where it was allocated and freed.
 */
public final class HeapBlock {

    private final int id;
    private final int address;
    private final int size;
    private final Span allocationSite;
    /** Whether the VM itself made this block, and not the program. */
    private final boolean runtimeOwned;

    /**
     * Stays Span.NONE until the block is freed.
     */
    private Span freeSite = Span.NONE;
    private boolean freed;

    /**
     * Blocks made through this constructor are owned by the program.
     */
    HeapBlock(int id, int address, int size, Span allocationSite) {
        this(id, address, size, allocationSite, false);
    }

    HeapBlock(int id, int address, int size, Span allocationSite, boolean runtimeOwned) {
        this.id = id;
        this.address = address;
        this.size = size;
        this.allocationSite = allocationSite;
        this.runtimeOwned = runtimeOwned;
    }

    public int id() {
        return id;
    }

    public int address() {
        return address;
    }

    public int size() {
        return size;
    }

    /**
     * Exclusive end of the block: address 1000 with size 16 ends at 1016.
     */
    public int end() {
        return address + size;
    }

    public Span allocationSite() {
        return allocationSite;
    }

    public Span freeSite() {
        return freeSite;
    }

    public boolean isFreed() {
        return freed;
    }

    public boolean isRuntimeOwned() {
        return runtimeOwned;
    }

    /**
     * A second call overwrites the recorded free site.
     */
    void markFreed(Span site) {
        freed = true;
        freeSite = site;
    }

    @Override
    public String toString() {
        return "HeapBlock#" + id + "[" + address + ", +" + size + (freed ? ", freed]" : "]");
    }
}
