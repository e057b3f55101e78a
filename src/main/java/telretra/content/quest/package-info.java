@NullMarked
package telretra.content.quest;

import org.jspecify.annotations.NullMarked;
