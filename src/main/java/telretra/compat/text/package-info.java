@NullMarked
package telretra.compat.text;

import org.jspecify.annotations.NullMarked;
