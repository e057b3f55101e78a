@NullMarked
package telretra.forge.net;

import org.jspecify.annotations.NullMarked;
