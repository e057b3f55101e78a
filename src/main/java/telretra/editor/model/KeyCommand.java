package telretra.editor.model;

/// The keyboard commands of the editor, each naming the operation a key press maps to.
public enum KeyCommand {
    LEFT, RIGHT, UP, DOWN, HOME, END, BACKSPACE, DELETE, ENTER,
    TAB, UNINDENT, COMMENT, DUPLICATE, MOVE_UP, MOVE_DOWN,
    COPY, CUT, PASTE, FIND, REPLACE, UNDO, REDO, SELECT_ALL, COMPLETE, ESCAPE, FOLD, FOLD_ALL, ADD_CARET_UP, ADD_CARET_DOWN
}
