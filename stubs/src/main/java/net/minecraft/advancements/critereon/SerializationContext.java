// Stand-in for Minecraft's SerializationContext: what writing a criterion needs to know.
package net.minecraft.advancements.critereon;

public final class SerializationContext {
    private SerializationContext() {
    }
}
