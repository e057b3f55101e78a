@NullMarked
package telretra.content.exec;

import org.jspecify.annotations.NullMarked;
