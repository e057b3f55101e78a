// Stand-in for Minecraft's SimpleCriterionTrigger: a trigger whose criteria players listen to, met when it fires.
package net.minecraft.advancements.critereon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import com.google.gson.JsonObject;

import net.minecraft.advancements.CriterionTrigger;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerPlayer;

public abstract class SimpleCriterionTrigger<T extends AbstractCriterionTriggerInstance> implements CriterionTrigger<T> {
    private final Map<PlayerAdvancements, List<Listener<T>>> listening = new HashMap<>();

    protected abstract T m_7214_(JsonObject json, ContextAwarePredicate player, DeserializationContext context);

    /** Reads a criterion of this trigger. */
    @Override
    public final T m_5868_(JsonObject json, DeserializationContext context) {
        // Any player condition in the JSON is ignored and the any-player predicate is passed;
        // Minecraft reads it from the "player" field.
        return m_7214_(json, ContextAwarePredicate.f_285567_, context);
    }

    @Override
    public void addPlayerListener(PlayerAdvancements advancements, Listener<T> listener) {
        listening.computeIfAbsent(advancements, a -> new ArrayList<>()).add(listener);
    }

    @Override
    public void removePlayerListeners(PlayerAdvancements advancements) {
        listening.remove(advancements);
    }

    /** Every criterion of the player's that the test accepts is met. */
    protected void m_66234_(ServerPlayer player, Predicate<T> test) {
        PlayerAdvancements advancements = player.m_8960_();
        List<Listener<T>> met = new ArrayList<>();
        for (Listener<T> listener : listening.getOrDefault(advancements, List.of())) {
            if (test.test(listener.instance())) met.add(listener);
        }
        met.forEach(listener -> listener.run(advancements));
    }
}
