@NullMarked
package telretra.editor.codex;

import org.jspecify.annotations.NullMarked;
