/**
 * Types directly in telretra.lang are non-null by default; subpackages need their own marking.
 */
@NullMarked
package telretra.lang;

import org.jspecify.annotations.NullMarked;
