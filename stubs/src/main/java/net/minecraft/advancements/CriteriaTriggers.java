// Stand-in for Minecraft's CriteriaTriggers: the registered triggers, by id.
package net.minecraft.advancements;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.advancements.critereon.SummonedEntityTrigger;
import net.minecraft.resources.ResourceLocation;

import org.jspecify.annotations.Nullable;

public final class CriteriaTriggers {
    private static final Map<ResourceLocation, CriterionTrigger<?>> TRIGGERS = new LinkedHashMap<>();
    /**
     * Only trigger registered here; the game registers every vanilla trigger, so other ids look up
     * null.
     */
    public static final SummonedEntityTrigger f_10580_ = m_10595_(new SummonedEntityTrigger());

    private CriteriaTriggers() {
    }

    public static <T extends CriterionTrigger<?>> T m_10595_(T trigger) {
        if (TRIGGERS.putIfAbsent(trigger.m_7295_(), trigger) != null) {
            throw new IllegalArgumentException("Duplicate criterion id " + trigger.m_7295_());
        }
        return trigger;
    }

    public static @Nullable CriterionTrigger<?> m_10597_(ResourceLocation id) {
        return TRIGGERS.get(id);
    }
}
