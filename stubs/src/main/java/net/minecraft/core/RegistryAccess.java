// Stand-in for Minecraft's RegistryAccess: access to the dynamic registries (none are kept here).
package net.minecraft.core;

public interface RegistryAccess {
    RegistryAccess EMPTY = new RegistryAccess() {
    };
}
