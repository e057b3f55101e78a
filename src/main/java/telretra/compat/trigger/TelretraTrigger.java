/*
 * Provides one advancement trigger whose conditions name an event and a minimum value. register
 * enlists the single shared EventTrigger, which reads each advancement's JSON into an Instance
 * holding an EventCriterion. fire then tests every listening instance for the player against the
 * event name and value, and the Instance writes both fields back to JSON when serialized.
 */
package telretra.compat.trigger;

import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.advancements.critereon.AbstractCriterionTriggerInstance;
import net.minecraft.advancements.critereon.ContextAwarePredicate;
import net.minecraft.advancements.critereon.DeserializationContext;
import net.minecraft.advancements.critereon.SerializationContext;
import net.minecraft.advancements.critereon.SimpleCriterionTrigger;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.entity.Entity;

import telretra.common.TelretraMod;
import telretra.compat.loader.Enlist;

/**
 * The advancement trigger: one trigger at `telretra:event` whose conditions are an
 * [EventCriterion] and nothing more.
 */
public final class TelretraTrigger {
    private static final String PATH = "event";
    /**
     * One shared trigger object, so the instance fire reaches is the one register enlisted.
     */
    private static final EventTrigger TRIGGER = new EventTrigger(TelretraMod.id(PATH));

    private TelretraTrigger() {}

    /** Enlists the trigger. Every event travels [fire], so the path is fixed:
     *  any other path is rejected. */
    public static void register(String path) {
        // Any path other than the fixed one would enlist a trigger under an id that the instances
        // and fire do not use.
        if (!PATH.equals(path)) {
            throw new IllegalArgumentException("the one trigger is telretra:" + PATH + ", not " + path);
        }
        Enlist.trigger(path, TRIGGER);
    }

    public static void fire(ServerPlayer player, String event, int value) {
        TRIGGER.fire(player, event, value);
    }

    /** Fires the stock summoned-entity trigger for the player and the entity. */
    public static void summoned(ServerPlayer player, Entity entity) {
        // Uses the game's own summoned-entity criterion, not the mod's event trigger.
        CriteriaTriggers.f_10580_.m_68256_(player, entity);
    }

    private static final class EventTrigger extends SimpleCriterionTrigger<EventTrigger.Instance> {
        private final ResourceLocation id;

        EventTrigger(ResourceLocation id) {
            this.id = id;
        }

        public ResourceLocation m_7295_() {
            return id;
        }

        @Override
        protected Instance m_7214_(JsonObject json, ContextAwarePredicate player, DeserializationContext context) {
            String event = GsonHelper.m_13906_(json, "event");
            int count = GsonHelper.m_13824_(json, "count", 1);
            if (count < 1) {
                throw new JsonSyntaxException("count must be at least 1, not " + count);
            }
            return new Instance(id, player, new EventCriterion(event, count));
        }

        void fire(ServerPlayer player, String event, int value) {
            // Each listening instance for this player is checked; with count 5, values 5 or higher
            // for the same event meet it, and 4 does not.
            m_66234_(player, instance -> instance.criterion().met(event, value));
        }

        /** The instance serializes its own event and count. */
        private static final class Instance extends AbstractCriterionTriggerInstance {
            private final EventCriterion criterion;

            Instance(ResourceLocation id, ContextAwarePredicate player, EventCriterion criterion) {
                super(id, player);
                this.criterion = criterion;
            }

            EventCriterion criterion() {
                return criterion;
            }

            @Override
            public JsonObject m_7683_(SerializationContext context) {
                // The parent writes the player conditions first, and the event and count are added
                // beside them.
                JsonObject json = super.m_7683_(context);
                json.addProperty("event", criterion.event());
                json.addProperty("count", criterion.count());
                return json;
            }
        }
    }
}
