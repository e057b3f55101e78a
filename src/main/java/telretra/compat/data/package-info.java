/**
 * Makes types in this package non-null unless annotated Nullable.
 */
@NullMarked
package telretra.compat.data;

import org.jspecify.annotations.NullMarked;
