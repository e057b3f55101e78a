@NullMarked
package telretra.editor.progress;

import org.jspecify.annotations.NullMarked;
