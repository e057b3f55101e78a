// Stand-in for Minecraft's CriterionTrigger: a kind of advancement criterion, with the players listening to it.
package net.minecraft.advancements;

import com.google.gson.JsonObject;

import net.minecraft.advancements.critereon.DeserializationContext;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.PlayerAdvancements;

public interface CriterionTrigger<T extends CriterionTriggerInstance> {
    ResourceLocation m_7295_();

    /** Reads a criterion's conditions. */
    T m_5868_(JsonObject json, DeserializationContext context);

    /** A player's advancements wait for the criterion. */
    void addPlayerListener(PlayerAdvancements advancements, Listener<T> listener);

    /** The player's advancements stop waiting on this trigger. */
    void removePlayerListeners(PlayerAdvancements advancements);

    /** A criterion of an advancement, waiting for this trigger. */
    record Listener<T extends CriterionTriggerInstance>(T instance, Advancement advancement, String criterion) {
        /** The criterion is met: the advancement gets it. */
        public void run(PlayerAdvancements advancements) {
            advancements.award(advancement, criterion);
        }
    }
}
