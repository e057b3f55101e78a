package telretra.lang.blocks;

import java.util.List;

import telretra.lang.edit.TextEdit;

/**
 * The outcome of a block edit: the text edits to apply, the document they produce, and where a
 * caret placed in it should point.
 *
 * @param edits the text edits
 * @param focusStart the caret offset in the new text
 * @param focusEnd the offset past what the caret selects
 * @param after the document those edits produce
 */
public record BlockChange(List<TextEdit> edits, int focusStart, int focusEnd, BlockDocument after) {

  public BlockChange {
    // Only the edit list is copied; the focus offsets and the document are kept as given.
    edits = List.copyOf(edits);
  }
}
