/**
 * Makes JSpecify's non-null default apply to every type in this package.
 */
@NullMarked
package telretra.common.progression;

import org.jspecify.annotations.NullMarked;
