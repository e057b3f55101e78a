@NullMarked
package telretra.compat.render;

import org.jspecify.annotations.NullMarked;
