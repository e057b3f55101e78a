/**
 * Non-null by default here; nullable references, like QuestStore's installed store, are annotated
 * explicitly.
 */
@NullMarked
package telretra.common.quest;

import org.jspecify.annotations.NullMarked;
