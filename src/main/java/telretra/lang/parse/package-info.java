/**
 * Marks every type in this package as non-null unless annotated nullable.
 */
@NullMarked
package telretra.lang.parse;

import org.jspecify.annotations.NullMarked;
