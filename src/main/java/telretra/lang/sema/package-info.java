@NullMarked
package telretra.lang.sema;

import org.jspecify.annotations.NullMarked;
