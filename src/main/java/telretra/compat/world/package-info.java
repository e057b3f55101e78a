@NullMarked
package telretra.compat.world;

import org.jspecify.annotations.NullMarked;
