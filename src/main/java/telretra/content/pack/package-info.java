/**
 * Declares types in this package non-null by default under JSpecify's NullMarked rules.
 */
@NullMarked
package telretra.content.pack;

import org.jspecify.annotations.NullMarked;
