/**
 * Makes types in this package non-null unless marked Nullable.
 */
@NullMarked
package telretra.lang.vm.debug;

import org.jspecify.annotations.NullMarked;
