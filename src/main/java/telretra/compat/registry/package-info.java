/**
 * NullMarked makes all types in this package non-null unless annotated Nullable.
 */
@NullMarked
package telretra.compat.registry;

import org.jspecify.annotations.NullMarked;
