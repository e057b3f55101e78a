/**
 * Makes every type in this package non-null by default under JSpecify's rules.
 */
@NullMarked
package telretra.content.objective;

import org.jspecify.annotations.NullMarked;
