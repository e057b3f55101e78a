package telretra.lang.bytecode;

import java.util.List;

import telretra.lang.source.Span;

/**
 * Maps instruction positions to the source spans of the code that produced them.
 *
 * <p>Entries are sorted by pc; a lookup returns the span of the greatest entry not
 * after {@code pc}, so one entry covers every instruction until the next, and
 * {@link Span#NONE} governs instructions before the first entry.
 */
public record SpanTable(List<SpanTable.SpanEntry> entries) {

    /** Span table of a program carrying no location info. */
    public static final SpanTable EMPTY = new SpanTable(List.of());

    /**
     * The copy keeps later changes to the caller's list out of the table, and List.copyOf rejects
     * null entries.
     */
    public SpanTable {
        entries = List.copyOf(entries);
        // Starting below every valid pc lets the first entry pass; a repeated pc fails the strict
        // comparison.
        int previousPc = -1;
        for (SpanEntry entry : entries) {
            if (entry.pc() <= previousPc) {
                throw new IllegalArgumentException("Span table entries must be strictly "
                        + "increasing, got pc " + entry.pc());
            }
            previousPc = entry.pc();
        }
    }

    /** Maps an instruction pc to the responsible source span, or {@link Span#NONE}. */
    public Span spanAt(int pc) {
        // An empty table leaves high at -1, so the loop is skipped and NONE is returned.
        int low = 0;
        int high = entries.size() - 1;
        Span result = Span.NONE;
        // With entries at pc 0, 4 and 10, a query of 7 returns the span at 4 and 12 returns the
        // span at 10.
        while (low <= high) { // binary search for the greatest pc <= query
            // Unsigned shift keeps the midpoint non-negative even if low + high overflows.
            int middle = (low + high) >>> 1;
            SpanEntry entry = entries.get(middle);
            if (entry.pc() <= pc) {
                result = entry.span();
                low = middle + 1;
            } else {
                high = middle - 1;
            }
        }
        return result;
    }

    /** One source mapping; covers instructions from {@code pc} to the next entry. */
    public record SpanEntry(int pc, Span span) {
        public SpanEntry {
            if (pc < 0) {
                throw new IllegalArgumentException("Negative pc " + pc + " in span table");
            }
        }
    }
}
