/**
 * Treats every unannotated type use in this package as non-null.
 */
@NullMarked
package telretra.lang.types;

import org.jspecify.annotations.NullMarked;
