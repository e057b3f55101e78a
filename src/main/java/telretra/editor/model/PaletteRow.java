package telretra.editor.model;

/**
 * One entry in the palette's picker.
 *
 * @param label the entry's name
 * @param summary the description shown beside it
 * @param snippet the code inserted at the caret when picked
 */
public record PaletteRow(String label, String summary, String snippet) {}
