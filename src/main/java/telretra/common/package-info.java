/**
 * Makes types in this package non-null unless annotated as nullable.
 */
@NullMarked
package telretra.common;

import org.jspecify.annotations.NullMarked;
