// Stand-in for Minecraft's PlayerAdvancements: one player's criteria met, listened for, awarded and saved.
package net.minecraft.server;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.advancements.CriterionTrigger;
import net.minecraft.advancements.CriterionTriggerInstance;
import net.minecraft.advancements.critereon.DeserializationContext;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * The criteria a player has met, kept in the world's advancements/uuid.json. Each criterion not yet met of an
 * advancement not yet done listens on its trigger; when a trigger meets it, it is awarded, and an advancement
 * whose requirements are all met is done and, if its display says so, told in chat.
 */
public class PlayerAdvancements {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final MinecraftServer server;
    private final ServerPlayer player;
    private final Path file;
    private final Map<ResourceLocation, Set<String>> met = new LinkedHashMap<>();
    private final Set<CriterionTrigger<?>> listened = new HashSet<>();

    public PlayerAdvancements(MinecraftServer server, ServerPlayer player, Path file) {
        this.server = server;
        this.player = player;
        this.file = file;
        load();
        registerListeners();
    }

    /** Whether the advancement is done. */
    public boolean isDone(Advancement advancement) {
        return advancement.done(met.getOrDefault(advancement.id(), Set.of()));
    }

    /** Meets one criterion of the advancement; false when it was met already. */
    public boolean award(Advancement advancement, String criterion) {
        boolean wasDone = isDone(advancement);
        if (!met.computeIfAbsent(advancement.id(), id -> new LinkedHashSet<>()).add(criterion)) return false;
        if (!wasDone && isDone(advancement)) {
            reload();
            if (advancement.announceToChat() && advancement.title() != null) {
                server.broadcast(Component.m_237110_("chat.type.advancement.task", player.m_36316_().getName(),
                        Component.m_237113_("[").m_7220_(advancement.title()).m_7220_(Component.m_237113_("]"))));
            }
        }
        return true;
    }

    /** Listens anew for the criteria not met yet of the advancements loaded now. */
    public void reload() {
        stopListening();
        registerListeners();
    }

    /** The player leaves: nothing listens for them any more. */
    public void stopListening() {
        listened.forEach(trigger -> trigger.removePlayerListeners(this));
        listened.clear();
    }

    /** Writes the criteria met. */
    public void save() {
        JsonObject json = new JsonObject();
        met.forEach((id, criteria) -> {
            JsonObject entry = new JsonObject();
            JsonArray names = new JsonArray();
            criteria.forEach(names::add);
            entry.add("criteria", names);
            Advancement advancement = server.m_129889_().m_136041_(id);
            entry.addProperty("done", advancement != null && isDone(advancement));
            json.add(id.toString(), entry);
        });
        try {
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                GSON.toJson(json, writer);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void load() {
        if (!Files.isRegularFile(file)) return;
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            for (Map.Entry<String, JsonElement> entry : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                Set<String> criteria = new LinkedHashSet<>();
                entry.getValue().getAsJsonObject().getAsJsonArray("criteria").forEach(name -> criteria.add(name.getAsString()));
                met.put(new ResourceLocation(entry.getKey()), criteria);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void registerListeners() {
        for (Advancement advancement : server.m_129889_().m_136028_()) {
            if (isDone(advancement)) continue;
            Set<String> done = met.getOrDefault(advancement.id(), Set.of());
            advancement.criteria().forEach((name, criterion) -> {
                if (done.contains(name)) return;
                CriterionTrigger<?> trigger = CriteriaTriggers.m_10597_(criterion.trigger());
                if (trigger != null) listen(trigger, advancement, name, criterion.conditions());
            });
        }
    }

    private <T extends CriterionTriggerInstance> void listen(CriterionTrigger<T> trigger, Advancement advancement, String name, JsonObject conditions) {
        T instance = trigger.m_5868_(conditions, new DeserializationContext(advancement.id()));
        trigger.addPlayerListener(this, new CriterionTrigger.Listener<>(instance, advancement, name));
        listened.add(trigger);
    }
}
