@NullMarked
package telretra.content.sim;

import org.jspecify.annotations.NullMarked;
