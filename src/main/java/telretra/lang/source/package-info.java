@NullMarked
package telretra.lang.source;

import org.jspecify.annotations.NullMarked;
