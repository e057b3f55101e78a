@NullMarked
package telretra.common.automaton;

import org.jspecify.annotations.NullMarked;
