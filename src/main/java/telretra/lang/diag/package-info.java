/**
 * Treats every unannotated type use in this package as non-null, per JSpecify.
 */
@NullMarked
package telretra.lang.diag;

import org.jspecify.annotations.NullMarked;
