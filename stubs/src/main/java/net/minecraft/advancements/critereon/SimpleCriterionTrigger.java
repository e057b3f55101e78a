// Stand-in for Minecraft's SimpleCriterionTrigger: a trigger whose criteria players listen to, met when it fires.
package net.minecraft.advancements.critereon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import com.google.gson.JsonObject;

import net.minecraft.advancements.CriterionTrigger;
import net.minecraft.server.level.ServerPlayer;

public abstract class SimpleCriterionTrigger<T extends AbstractCriterionTriggerInstance> implements CriterionTrigger<T> {
    private final Map<UUID, List<T>> listening = new HashMap<>();
    private final Map<UUID, List<T>> met = new HashMap<>();

    protected abstract T m_7214_(JsonObject json, ContextAwarePredicate player, DeserializationContext context);

    /** Reads a criterion of this trigger. */
    public final T m_5868_(JsonObject json, DeserializationContext context) {
        return m_7214_(json, ContextAwarePredicate.f_285567_, context);
    }

    /** The player listens for a criterion. */
    public void addPlayerListener(ServerPlayer player, T instance) {
        listening.computeIfAbsent(player.m_20148_(), id -> new ArrayList<>()).add(instance);
    }

    /** The criteria the player has met. */
    public List<T> met(ServerPlayer player) {
        return met.getOrDefault(player.m_20148_(), List.of());
    }

    protected void m_66234_(ServerPlayer player, Predicate<T> test) {
        List<T> waiting = listening.getOrDefault(player.m_20148_(), List.of());
        for (T instance : List.copyOf(waiting)) {
            if (test.test(instance)) {
                waiting.remove(instance);
                met.computeIfAbsent(player.m_20148_(), id -> new ArrayList<>()).add(instance);
            }
        }
    }
}
