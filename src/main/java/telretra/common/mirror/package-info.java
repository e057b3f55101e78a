@NullMarked
package telretra.common.mirror;

import org.jspecify.annotations.NullMarked;
