// Stand-in for Minecraft's LootContextParam: a named value handed to loot functions.
package net.minecraft.world.level.storage.loot.parameters;

public record LootContextParam<T>(String name) {
}
