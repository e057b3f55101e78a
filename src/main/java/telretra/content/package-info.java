@NullMarked
package telretra.content;

import org.jspecify.annotations.NullMarked;
