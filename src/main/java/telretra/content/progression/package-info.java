/**
 * Makes types here non-null by default; Nullable marks exceptions such as the session.
 */
@NullMarked
package telretra.content.progression;

import org.jspecify.annotations.NullMarked;
