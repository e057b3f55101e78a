// Stand-in for Minecraft's Advancement: one advancement, by id, with its display, criteria and requirements.
package net.minecraft.advancements;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.jspecify.annotations.Nullable;

/**
 * An advancement as its data file declares it: the parent, the title and description shown, whether
 * earning it is told in chat, the criteria (a trigger and its conditions each) and the requirements
 * (every group must have one criterion met; by default each criterion is its own group).
 */
public record Advancement(ResourceLocation id, @Nullable ResourceLocation parent, @Nullable Component title,
                          @Nullable Component description, boolean announceToChat,
                          Map<String, Criterion> criteria, List<List<String>> requirements) {
    /** One criterion: the trigger's id and the conditions handed to it. */
    public record Criterion(ResourceLocation trigger, JsonObject conditions) {
    }

    public ResourceLocation m_138327_() {
        return id;
    }

    /** Whether the criteria met complete the advancement. */
    public boolean done(Set<String> met) {
        return requirements.stream().allMatch(group -> group.stream().anyMatch(met::contains));
    }

    /** Reads an advancement's data file. */
    public static Advancement read(ResourceLocation id, JsonObject json) {
        ResourceLocation parent = json.has("parent") ? new ResourceLocation(json.get("parent").getAsString()) : null;
        JsonObject display = json.has("display") ? json.getAsJsonObject("display") : null;
        Map<String, Criterion> criteria = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("criteria").entrySet()) {
            JsonObject criterion = entry.getValue().getAsJsonObject();
            JsonObject conditions = criterion.has("conditions") ? criterion.getAsJsonObject("conditions") : new JsonObject();
            criteria.put(entry.getKey(), new Criterion(new ResourceLocation(criterion.get("trigger").getAsString()), conditions));
        }
        List<List<String>> requirements = new ArrayList<>();
        if (json.has("requirements")) {
            for (JsonElement group : json.getAsJsonArray("requirements")) {
                requirements.add(group.getAsJsonArray().asList().stream().map(JsonElement::getAsString).toList());
            }
        } else {
            criteria.keySet().forEach(name -> requirements.add(List.of(name)));
        }
        return new Advancement(id, parent,
                display == null ? null : text(display.get("title")),
                display == null ? null : text(display.get("description")),
                display != null && (!display.has("announce_to_chat") || display.get("announce_to_chat").getAsBoolean()),
                criteria, List.copyOf(requirements));
    }

    /** A text component as data files write it: a string, {"text": ...} or {"translate": ...}. */
    private static Component text(JsonElement json) {
        if (json.isJsonPrimitive()) return Component.m_237113_(json.getAsString());
        JsonObject object = json.getAsJsonObject();
        return object.has("translate") ? Component.m_237115_(object.get("translate").getAsString())
                : Component.m_237113_(object.get("text").getAsString());
    }
}
