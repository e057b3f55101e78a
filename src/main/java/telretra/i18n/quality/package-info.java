/**
 * Declares type usages in the quality package non-null unless annotated nullable.
 */
@NullMarked
package telretra.i18n.quality;

import org.jspecify.annotations.NullMarked;
