/**
 * Types in this package are non-null unless marked Nullable.
 */
@NullMarked
package telretra.editor;

import org.jspecify.annotations.NullMarked;
