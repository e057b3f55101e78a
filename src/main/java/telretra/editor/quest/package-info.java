@NullMarked
package telretra.editor.quest;

import org.jspecify.annotations.NullMarked;
