/**
 * Unannotated type usages in this package are treated as non-null, per JSpecify.
 */
@NullMarked
package telretra.lang.preprocess;

import org.jspecify.annotations.NullMarked;
