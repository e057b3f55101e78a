@NullMarked
package telretra.compat.base;

import org.jspecify.annotations.NullMarked;
