package telretra.editor.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.OptionalInt;
import java.util.TreeMap;
import java.util.TreeSet;

import org.jspecify.annotations.Nullable;

import telretra.lang.edit.Range;

/// The folding of one document: which line ranges can collapse, and which of them currently are. The model takes the ranges already computed, as {@link Range}s.
///
/// Folding operates on whole lines. Regions are keyed by their first line, so a later range with the same start line replaces an earlier one.
public final class FoldingModel {
    /// Every foldable region by its first line, value the last line.
    private final TreeMap<Integer, Integer> regions = new TreeMap<>();
    /// The folded regions, by their first line.
    private final TreeSet<Integer> folded = new TreeSet<>();
    /// The cached [#visibleLines(int)], `null` when it must be rebuilt.
    private @Nullable List<Integer> visible;
    /// The line count [#visible] was built for, `-1` before the first build.
    private int visibleCount = -1;

    /// Installs the regions, one [Range] per foldable block. Folds whose region is gone are dropped, the rest stay folded. Only a range spanning more than one line becomes a region.
    public void setRegions(final List<Range> ranges) {
        regions.clear();
        for (final Range range : ranges) {
            final int start = range.start().line();
            final int end = range.end().line();
            if (end > start) {
                regions.put(start, end);
            }
        }
        folded.retainAll(regions.keySet());
        visible = null;
    }

    /// Drops every region and every fold.
    public void clear() {
        regions.clear();
        folded.clear();
        visible = null;
    }

    /// Whether the line opens a region.
    public boolean isFoldable(final int line) {
        return regions.containsKey(line);
    }

    /// Whether the region opened on the line is currently folded.
    public boolean isFolded(final int line) {
        return folded.contains(line);
    }

    /// The first line of the nearest region starting at or before the line, when that region reaches the line.
    public OptionalInt regionAt(final int line) {
        final Map.Entry<Integer, Integer> region = regions.floorEntry(line);
        return region != null && region.getValue() >= line ? OptionalInt.of(region.getKey()) : OptionalInt.empty();
    }

    /// The last line of the region with the highest start line, or nothing with no regions.
    public OptionalInt lastRegionEnd() {
        return regions.isEmpty() ? OptionalInt.empty() : OptionalInt.of(regions.lastEntry().getValue());
    }

    /// The opener of the outermost folded region that hides the line.
    public OptionalInt hiddenBy(final int line) {
        for (final int start : folded.headSet(line)) {
            if (endOf(start) >= line) {
                return OptionalInt.of(start);
            }
        }
        return OptionalInt.empty();
    }

    /// The last line of the region a line opens.
    private int endOf(final int start) {
        return Objects.requireNonNull(regions.get(start));
    }

    /// Folds the region the line opens, or unfolds it when it already is; a line that opens none does nothing.
    public void toggle(final int line) {
        if (!regions.containsKey(line)) {
            return;
        }
        if (!folded.remove(line)) {
            folded.add(line);
        }
        visible = null;
    }

    /// Unfolds the region the line opens. Nested folds under it stay folded.
    public void unfold(final int line) {
        folded.remove(line);
        visible = null;
    }

    /// Folds every region, or unfolds them all.
    public void foldAll(final boolean fold) {
        folded.clear();
        if (fold) {
            folded.addAll(regions.keySet());
        }
        visible = null;
    }

    /// The document lines in display order, the hidden body lines of folds left out. The unmodifiable result is cached and rebuilt only after a change or for another line count.
    public List<Integer> visibleLines(final int lineCount) {
        List<Integer> cached = visible;
        if (cached == null || visibleCount != lineCount) {
            final List<Integer> lines = new ArrayList<>(lineCount);
            for (int line = 0; line < lineCount; ) {
                lines.add(line);
                line = folded.contains(line) ? endOf(line) + 1 : line + 1;
            }
            cached = Collections.unmodifiableList(lines);
            visible = cached;
            visibleCount = lineCount;
        }
        return cached;
    }

    /// The visible line one step away, a step forward jumping a folded block, a step back landing on the opener that hides the line.
    public int step(final int line, final int delta, final int lineCount) {
        if (delta > 0) {
            final int next = folded.contains(line) ? endOf(line) + 1 : line + 1;
            return next < lineCount ? next : line;
        }
        final int previous = line - 1;
        return previous < 0 ? line : hiddenBy(previous).orElse(previous);
    }

    /// Re-anchors every region after an edit that replaced `removed` lines after `line` with `inserted` ones: regions below the edit shift by the difference, regions reaching the edited line keep their start and move their end, and a region starting inside the removed lines is dropped.
    public void shift(final int line, final int removed, final int inserted) {
        if (removed == 0 && inserted == 0) {
            return;
        }
        final int delta = inserted - removed;
        final int joined = line + removed;
        final TreeMap<Integer, Integer> moved = new TreeMap<>();
        final TreeSet<Integer> movedFolds = new TreeSet<>();
        for (final Map.Entry<Integer, Integer> region : regions.entrySet()) {
            int start = region.getKey();
            int end = region.getValue();
            if (start > line) {
                /* Starts below the edit: a start inside the removed lines has nowhere to go, so the region is dropped. */
                if (start < joined) {
                    continue;
                }
                start += delta;
                end += delta;
            } else if (end >= line) {
                /* Reaches the edited line: only the end moves, never above the edited line. */
                end = Math.max(line, end + delta);
            }
            if (end > start) {
                moved.put(start, end);
                if (folded.contains(region.getKey())) {
                    movedFolds.add(start);
                }
            }
        }
        regions.clear();
        regions.putAll(moved);
        folded.clear();
        folded.addAll(movedFolds);
        visible = null;
    }
}
