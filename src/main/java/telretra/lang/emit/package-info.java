/**
 * Treats every type use in this package as non-null unless annotated otherwise.
 */
@NullMarked
package telretra.lang.emit;

import org.jspecify.annotations.NullMarked;
