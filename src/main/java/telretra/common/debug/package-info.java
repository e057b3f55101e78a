@NullMarked
package telretra.common.debug;

import org.jspecify.annotations.NullMarked;
