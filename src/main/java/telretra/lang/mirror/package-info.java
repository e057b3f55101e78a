/**
 * Under JSpecify, types in this package default to non-null unless annotated.
 */
@NullMarked
package telretra.lang.mirror;

import org.jspecify.annotations.NullMarked;
