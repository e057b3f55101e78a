/**
 * Treats unannotated type usages in this package as non-null, per JSpecify.
 */
@NullMarked
package telretra.common.net;

import org.jspecify.annotations.NullMarked;
