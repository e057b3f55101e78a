@NullMarked
package telretra.content.compile;

import org.jspecify.annotations.NullMarked;
