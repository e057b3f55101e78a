@NullMarked
package telretra.forge.client;

import org.jspecify.annotations.NullMarked;
