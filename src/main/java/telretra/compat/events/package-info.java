/**
 * Treats every unannotated type use in this package as non-null.
 */
@NullMarked
package telretra.compat.events;

import org.jspecify.annotations.NullMarked;
