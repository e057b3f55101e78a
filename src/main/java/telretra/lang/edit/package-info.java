@NullMarked
package telretra.lang.edit;

import org.jspecify.annotations.NullMarked;
