/**
 * NullMarked makes types here non-null by default, so the client fields that may be absent are
 * marked Nullable.
 */
@NullMarked
package telretra.compat.mc;

import org.jspecify.annotations.NullMarked;
