// Stand-in for Minecraft's Pack: a resource or data pack that can be enabled.
package net.minecraft.server.packs.repository;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

public record Pack(String id, Component title, boolean required, ResourcesSupplier resources, PackType type,
        Position defaultPosition, PackSource source) {
    public static Pack m_245429_(String id, Component title, boolean required, ResourcesSupplier resources, PackType type,
            Position position, PackSource source) {
        return new Pack(id, title, required, resources, type, position, source);
    }

    /** Opens the pack's files. */
    public PackResources open() {
        return resources.open(id);
    }

    /** Where a pack goes in the list. */
    public enum Position {
        TOP, BOTTOM
    }

    /** Opens a pack's files by pack id. */
    @FunctionalInterface
    public interface ResourcesSupplier {
        PackResources open(String id);
    }
}
