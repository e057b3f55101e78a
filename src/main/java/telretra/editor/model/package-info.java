/**
 * Every type in this package is non-null unless marked nullable.
 */
@NullMarked
package telretra.editor.model;

import org.jspecify.annotations.NullMarked;
