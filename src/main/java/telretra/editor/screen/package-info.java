/**
 * Treats unannotated type uses in this package as non-null, per JSpecify.
 */
@NullMarked
package telretra.editor.screen;

import org.jspecify.annotations.NullMarked;
