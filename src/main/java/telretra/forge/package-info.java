@NullMarked
package telretra.forge;

import org.jspecify.annotations.NullMarked;
