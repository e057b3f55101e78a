@NullMarked
package telretra.common.persistence;

import org.jspecify.annotations.NullMarked;
