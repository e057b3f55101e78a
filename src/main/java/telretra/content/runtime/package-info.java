/**
 * Treats every type in this package as non-null unless annotated otherwise.
 */
@NullMarked
package telretra.content.runtime;

import org.jspecify.annotations.NullMarked;
