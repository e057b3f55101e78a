@NullMarked
package telretra.lang.libc;

import org.jspecify.annotations.NullMarked;
