/**
 * Types in this package are non-null unless explicitly marked nullable.
 */
@NullMarked
package telretra.content.world;

import org.jspecify.annotations.NullMarked;
