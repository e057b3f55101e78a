/**
 * Treats unannotated type uses in this package as non-null, following JSpecify.
 */
@NullMarked
package telretra.lang.lex;

import org.jspecify.annotations.NullMarked;
