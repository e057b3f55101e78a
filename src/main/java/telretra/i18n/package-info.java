/**
 * Declares type usages in the i18n package non-null by default, following JSpecify.
 */
@NullMarked
package telretra.i18n;

import org.jspecify.annotations.NullMarked;
