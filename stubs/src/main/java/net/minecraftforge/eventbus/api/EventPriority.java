// Stand-in for Forge's event bus: listener priorities, highest called first.
package net.minecraftforge.eventbus.api;

/** The order in which listeners are called: HIGHEST first. */
public enum EventPriority {
    HIGHEST, HIGH, NORMAL, LOW, LOWEST
}
