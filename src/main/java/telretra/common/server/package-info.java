@NullMarked
package telretra.common.server;

import org.jspecify.annotations.NullMarked;
