@NullMarked
package telretra.content.i18n;

import org.jspecify.annotations.NullMarked;
