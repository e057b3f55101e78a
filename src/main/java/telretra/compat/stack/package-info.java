@NullMarked
package telretra.compat.stack;

import org.jspecify.annotations.NullMarked;
