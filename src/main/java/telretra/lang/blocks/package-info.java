/**
 * Makes unannotated type uses in this package non-null under JSpecify rules.
 */
@NullMarked
package telretra.lang.blocks;

import org.jspecify.annotations.NullMarked;
