@NullMarked
package telretra.common.content;

import org.jspecify.annotations.NullMarked;
