@NullMarked
package telretra.compat.codec;

import org.jspecify.annotations.NullMarked;
