/**
 * JSpecify's NullMarked makes every type use in this package non-null unless marked Nullable.
 */
@NullMarked
package telretra.compat.locale;

import org.jspecify.annotations.NullMarked;
