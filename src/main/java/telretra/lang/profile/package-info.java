@NullMarked
package telretra.lang.profile;

import org.jspecify.annotations.NullMarked;
