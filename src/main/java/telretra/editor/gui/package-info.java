/**
 * Makes types in this package non-null by default unless marked Nullable.
 */
@NullMarked
package telretra.editor.gui;

import org.jspecify.annotations.NullMarked;
