package telretra.editor.text;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Optional;

/**
 * Undo and redo for a text buffer, recorded as multi-region edits.
 *
 * <p>A multi-cursor edit is <em>one</em> transaction: an {@link Edit} carries every region a
 * single cursor action rewrote, and undoing it rewrites them all back. The region list is kept
 * in ascending, non-overlapping order, so an edit can be read and inverted without re-deriving
 * where each region landed.
 *
 * <p>Consecutive single-character insertions, each typed right after the last, coalesce into one
 * transaction, so a run of typing undoes as a run rather than character by character. A newline,
 * any other edit, an undo or redo, or {@link #breakGroup()} ends the run. This is a pure data
 * structure: it does not own the buffer, and applying an {@link #undo edit} is the caller's job.
 */
public final class EditHistory {

	/**
	 * One rewritten region: {@code removed} held the space now taken by {@code inserted}.
	 *
	 * <p>Both are stated, so a region can be applied in either direction.
	 *
	 * @param offset   where the rewritten text began, before the edit
	 * @param removed  the text that occupied the region before the edit
	 * @param inserted the text that occupies the region after it
	 */
	public record Region(int offset, String removed, String inserted) {
	}

	/**
	 * One transaction: the regions a cursor action rewrote, applied together.
	 *
	 * @param regions the rewritten regions, ascending, none overlapping
	 */
	public record Edit(List<Region> regions) {

		public Edit {
			// The list is copied before it is checked, so later changes to the caller's list
			// cannot undo the order check. List.copyOf also rejects null regions.
			regions = List.copyOf(regions);
			if (regions.isEmpty()) throw new IllegalArgumentException(
					"An edit has at least one region");
			for (var i = 1; i < regions.size(); i++) {
				// Overlap is tested against where the earlier region *stood*, not where it became.
				final var above = regions.get(i - 1);
				// Each region must start at or after the end of the text the one before it
				// removed. After (2, "ab", …) the next offset must be 4 or more. Two pure
				// insertions at one offset pass.
				if (regions.get(i).offset() < above.offset() + above.removed().length())
					throw new IllegalArgumentException(
							"Regions out of order or overlapping: " + regions);
			}
		}

		/**
		 * A transaction rewriting a single region.
		 */
		public Edit(int offset, String removed, String inserted) {
			this(List.of(new Region(offset, removed, inserted)));
		}

		/**
		 * The edit that takes this one back.
		 *
		 * <p>Each offset is shifted by the length change of the regions before it, so every
		 * inverse region names where its text stands once this edit has been applied.
		 */
		public Edit inverse() {
			final var inverse = new ArrayList<Region>(regions.size());
			// Worked example: (0, "a", "xyz") then (5, "bc", ""). This gives (0, "xyz", "a"), then
			// shift becomes +2, so the second is (7, "", "bc").
			var shift = 0;
			for (final Region region : regions) {
				inverse.add(new Region(region.offset() + shift, region.inserted(),
						region.removed()));
				shift += region.inserted().length() - region.removed().length();
			}
			// The inverse always satisfies the constructor's order check. Each inverse gap equals
			// the original gap between one region's removed end and the next offset.
			return new Edit(inverse);
		}
	}

	private final Deque<Edit> undo = new ArrayDeque<>();
	private final Deque<Edit> redo = new ArrayDeque<>();

	/**
	 * Whether the next single-character insertion may fold into the edit on the top of the undo
	 * stack rather than begin its own.
	 */
	private boolean grouping;

	/**
	 * Record a completed edit, coalescing a character typed onto the end of the last.
	 *
	 * <p>Recording any edit ends redo: a new edit forks the history, and the undone edits can no
	 * longer be replayed faithfully.
	 */
	public void record(Edit edit) {
		// Redo is cleared even when the edit merges into the last one.
		redo.clear();
		final var last = undo.peek();
		// Merging needs grouping, which only a typing edit sets, and a last edit that is a single
		// pure insertion.
		if (grouping && last != null && continuesTyping(last, edit)) {
			final var lastRegion = last.regions().get(0);
			undo.pop();
			// (10, "", "ab") followed by (12, "", "c") becomes (10, "", "abc").
			undo.push(new Edit(lastRegion.offset(), "",
					lastRegion.inserted() + edit.regions().get(0).inserted()));
		} else {
			undo.push(edit);
		}
		// This follows the edit just recorded, so a newline, a deletion or a multi-region edit
		// ends the run.
		grouping = isTyping(edit);
	}

	/**
	 * A single-region insertion of one character other than a newline — the kind of edit that
	 * can start or extend a run of typing.
	 */
	private static boolean isTyping(Edit edit) {
		if (edit.regions().size() != 1) return false;
		final var region = edit.regions().get(0);
		return region.removed().isEmpty()
				&& region.inserted().length() == 1 && region.inserted().charAt(0) != '\n';
	}

	/**
	 * Whether {@code next}, a single-character insertion, lands right at the end of the text
	 * {@code last} inserted.
	 */
	private static boolean continuesTyping(Edit last, Edit next) {
		if (last.regions().size() != 1) return false;
		return isTyping(next) && last.regions().get(0).removed().isEmpty()
				&& next.regions().get(0).offset()
						== last.regions().get(0).offset()
								+ last.regions().get(0).inserted().length();
	}

	/**
	 * End the run of typing: the next insertion begins its own transaction.
	 */
	public void breakGroup() {
		grouping = false;
	}

	/**
	 * The edit to reverse for an undo, moving it onto the redo stack.
	 */
	public Optional<Edit> undo() {
		// After an undo, the top of the undo stack is an older edit. Typing must not merge into
		// it.
		grouping = false;
		final var edit = undo.poll();
		if (edit == null) return Optional.empty();
		// The same Edit moves between the stacks. The caller applies its inverse() to undo and the
		// edit itself to redo.
		redo.push(edit);
		return Optional.of(edit);
	}

	/**
	 * The edit to replay for a redo, moving it back onto the undo stack.
	 */
	public Optional<Edit> redo() {
		// A redone edit is never extended by later typing.
		grouping = false;
		final var edit = redo.poll();
		if (edit == null) return Optional.empty();
		undo.push(edit);
		return Optional.of(edit);
	}

	public boolean canUndo() {
		return !undo.isEmpty();
	}

	/**
	 * How many edits are available to undo.
	 */
	public int depth() {
		return undo.size();
	}

	public boolean canRedo() {
		return !redo.isEmpty();
	}
}
