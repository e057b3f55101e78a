/**
 * Types in this package are non-null unless annotated otherwise.
 */
@NullMarked
package telretra.lang.ir;

import org.jspecify.annotations.NullMarked;
