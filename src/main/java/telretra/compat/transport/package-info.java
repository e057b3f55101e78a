@NullMarked
package telretra.compat.transport;

import org.jspecify.annotations.NullMarked;
