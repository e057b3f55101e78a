@NullMarked
package telretra.common.playtest;

import org.jspecify.annotations.NullMarked;
