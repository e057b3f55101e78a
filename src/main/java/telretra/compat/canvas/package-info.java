@NullMarked
package telretra.compat.canvas;

import org.jspecify.annotations.NullMarked;
