@NullMarked
package telretra.i18n.text;

import org.jspecify.annotations.NullMarked;
