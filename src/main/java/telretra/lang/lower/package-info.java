@NullMarked
package telretra.lang.lower;

import org.jspecify.annotations.NullMarked;
