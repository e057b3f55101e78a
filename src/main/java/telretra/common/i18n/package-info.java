/**
 * Every type in this package is non-null unless it is marked Nullable.
 */
@NullMarked
package telretra.common.i18n;

import org.jspecify.annotations.NullMarked;
