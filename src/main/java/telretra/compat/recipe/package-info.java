@NullMarked
package telretra.compat.recipe;

import org.jspecify.annotations.NullMarked;
