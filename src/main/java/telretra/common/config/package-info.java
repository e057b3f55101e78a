@NullMarked
package telretra.common.config;

import org.jspecify.annotations.NullMarked;
