// Stand-in for Minecraft's DeserializationContext: what reading a criterion needs to know.
package net.minecraft.advancements.critereon;

import net.minecraft.resources.ResourceLocation;

public record DeserializationContext(ResourceLocation advancement) {
}
