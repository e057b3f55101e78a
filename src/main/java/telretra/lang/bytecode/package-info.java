@NullMarked
package telretra.lang.bytecode;

import org.jspecify.annotations.NullMarked;
