// Stand-in for Minecraft's AbstractCriterionTriggerInstance: a criterion with its trigger id and player condition.
package net.minecraft.advancements.critereon;

import com.google.gson.JsonObject;

import net.minecraft.advancements.CriterionTriggerInstance;
import net.minecraft.resources.ResourceLocation;

public abstract class AbstractCriterionTriggerInstance implements CriterionTriggerInstance {
    public AbstractCriterionTriggerInstance(ResourceLocation criterion, ContextAwarePredicate player) {
    }

    @Override
    public JsonObject m_7683_(SerializationContext context) {
        return new JsonObject();
    }
}
