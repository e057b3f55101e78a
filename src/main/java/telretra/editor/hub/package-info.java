/**
 * Treats types in this package as non-null unless marked otherwise.
 */
@NullMarked
package telretra.editor.hub;

import org.jspecify.annotations.NullMarked;
