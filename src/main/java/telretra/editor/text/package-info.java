@NullMarked
package telretra.editor.text;

import org.jspecify.annotations.NullMarked;
