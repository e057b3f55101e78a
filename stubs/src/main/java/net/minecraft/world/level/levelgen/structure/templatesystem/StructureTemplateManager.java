// Stand-in for Minecraft's StructureTemplateManager: templates by id, from data/<ns>/structures/<path>.nbt on the class path.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;

public class StructureTemplateManager {
    private final Map<ResourceLocation, Optional<StructureTemplate>> templates = new HashMap<>();

    public Optional<StructureTemplate> m_230407_(ResourceLocation id) {
        return templates.computeIfAbsent(id, StructureTemplateManager::load);
    }

    /** Makes a template known under an id. */
    public void add(ResourceLocation id, StructureTemplate template) {
        templates.put(id, Optional.of(template));
    }

    private static Optional<StructureTemplate> load(ResourceLocation id) {
        String path = "data/" + id.m_135827_() + "/structures/" + id.m_135815_() + ".nbt";
        try (InputStream in = StructureTemplateManager.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                return Optional.empty();
            }
            StructureTemplate template = new StructureTemplate();
            template.m_248985_(NbtIo.readCompressed(in));
            return Optional.of(template);
        } catch (IOException e) {
            // A read error throws here; the game logs it and returns an empty result.
            throw new UncheckedIOException("Could not read structure " + id, e);
        }
    }
}
