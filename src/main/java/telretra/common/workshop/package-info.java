@NullMarked
package telretra.common.workshop;

import org.jspecify.annotations.NullMarked;
