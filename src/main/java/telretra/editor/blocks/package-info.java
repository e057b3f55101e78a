/**
 * Makes types in this package non-null by default, so Sentence marks its nullable body role
 * explicitly.
 */
@NullMarked
package telretra.editor.blocks;

import org.jspecify.annotations.NullMarked;
