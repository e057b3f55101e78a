// Stand-in for Minecraft's ServerStatsCounter: one player's stat values, kept in the world's stats folder.
package net.minecraft.stats;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/** The values by stat; written as {"stats": {"minecraft:custom": {"namespace:path": value}, "minecraft:used": ...}}. */
public class ServerStatsCounter {
    private final Map<Stat<?>, Integer> values = new HashMap<>();

    public int m_13015_(Stat<?> stat) {
        return values.getOrDefault(stat, 0);
    }

    /** Adds to a stat. */
    public void increment(Stat<?> stat, int amount) {
        // Can overflow past Integer.MAX_VALUE here; the game caps the sum at that value.
        values.merge(stat, amount, Integer::sum);
    }

    /** Reads the values saved in the file, if there is one. */
    public void load(Path file) {
        if (!Files.isRegularFile(file)) return;
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            JsonObject stats = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("stats");
            for (Map.Entry<String, JsonElement> type : stats.entrySet()) {
                for (Map.Entry<String, JsonElement> value : type.getValue().getAsJsonObject().entrySet()) {
                    ResourceLocation id = new ResourceLocation(value.getKey());
                    Stat<?> stat = switch (type.getKey()) {
                        case "minecraft:custom" -> Stats.f_12988_.m_12902_(id);
                        case "minecraft:used" -> BuiltInRegistries.f_257033_.m_6612_(id).map(Stats.f_12982_::m_12902_).orElse(null);
                        // Stats of any other type are dropped here, unlike the game, which reads
                        // every registered stat type.
                        default -> null;
                    };
                    if (stat != null) values.put(stat, value.getValue().getAsInt());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Writes the values to the file. */
    public void save(Path file) {
        Map<String, Map<String, Integer>> byType = new TreeMap<>();
        values.forEach((stat, value) -> {
            String id = stat.value() instanceof Item item ? BuiltInRegistries.f_257033_.m_7981_(item).toString() : stat.value().toString();
            byType.computeIfAbsent("minecraft:" + stat.type(), type -> new TreeMap<>()).put(id, value);
        });
        JsonObject json = new JsonObject();
        // The game also writes a DataVersion entry beside stats.
        json.add("stats", new GsonBuilder().create().toJsonTree(byType));
        try {
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                new GsonBuilder().setPrettyPrinting().create().toJson(json, writer);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
