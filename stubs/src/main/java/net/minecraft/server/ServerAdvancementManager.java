// Stand-in for Minecraft's ServerAdvancementManager: the advancements the data packs declare.
package net.minecraft.server;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementList;
import net.minecraft.resources.ResourceLocation;

import org.jspecify.annotations.Nullable;

/** Reads data/namespace/advancements/path.json from each data root; a later root's file replaces an earlier one's. */
public class ServerAdvancementManager {
    private AdvancementList advancements = new AdvancementList();

    /** Loads the advancements of the data roots, in order, in place of those loaded before. */
    public void load(List<Path> roots) throws IOException {
        advancements = new AdvancementList();
        for (Path root : roots) {
            Path data = root.resolve("data");
            if (!Files.isDirectory(data)) continue;
            try (Stream<Path> namespaces = Files.list(data)) {
                for (Path namespace : namespaces.sorted().toList()) {
                    Path folder = namespace.resolve("advancements");
                    if (!Files.isDirectory(folder)) continue;
                    try (Stream<Path> files = Files.walk(folder)) {
                        for (Path file : files.filter(f -> f.toString().endsWith(".json")).sorted().toList()) {
                            String path = folder.relativize(file).toString().replace(file.getFileSystem().getSeparator(), "/");
                            ResourceLocation id = new ResourceLocation(namespace.getFileName().toString().replace("/", ""),
                                    path.substring(0, path.length() - ".json".length()));
                            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                                // A file that is not a JSON object throws here and stops the whole
                                // load, while Minecraft logs the parse error and skips that one
                                // file.
                                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                                advancements.add(Advancement.read(id, json));
                            }
                        }
                    }
                }
            }
        }
    }

    public Collection<Advancement> m_136028_() {
        return advancements.all();
    }

    public @Nullable Advancement m_136041_(ResourceLocation id) {
        return advancements.m_139337_(id);
    }
}
