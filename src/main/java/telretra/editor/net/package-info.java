/**
 * Every type in this package is non-null unless marked nullable.
 */
@NullMarked
package telretra.editor.net;

import org.jspecify.annotations.NullMarked;
