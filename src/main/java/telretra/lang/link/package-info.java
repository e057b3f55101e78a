/**
 * Makes types in this package non-null by default under JSpecify.
 */
@NullMarked
package telretra.lang.link;

import org.jspecify.annotations.NullMarked;
