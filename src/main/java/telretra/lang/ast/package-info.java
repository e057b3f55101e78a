/**
 * Marks every type in this package non-null unless annotated Nullable.
 */
@NullMarked
package telretra.lang.ast;

import org.jspecify.annotations.NullMarked;
