@NullMarked
package telretra.content.lite;

import org.jspecify.annotations.NullMarked;
