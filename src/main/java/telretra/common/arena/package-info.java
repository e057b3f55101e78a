/**
 * Makes every type in the arena package non-null unless it is annotated otherwise.
 */
@NullMarked
package telretra.common.arena;

import org.jspecify.annotations.NullMarked;
