@NullMarked
package telretra.compat.trigger;

import org.jspecify.annotations.NullMarked;
