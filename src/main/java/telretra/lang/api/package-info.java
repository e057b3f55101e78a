@NullMarked
package telretra.lang.api;

import org.jspecify.annotations.NullMarked;
