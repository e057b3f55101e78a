/**
 * Makes types in this package non-null unless marked Nullable.
 */
@NullMarked
package telretra.lang.vm;

import org.jspecify.annotations.NullMarked;
