/**
 * Under JSpecify's NullMarked, types in this package are non-null unless annotated Nullable.
 */
@NullMarked
package telretra.compat.marker;

import org.jspecify.annotations.NullMarked;
