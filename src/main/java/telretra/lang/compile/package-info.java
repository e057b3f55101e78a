@NullMarked
package telretra.lang.compile;

import org.jspecify.annotations.NullMarked;
