// Stand-in for Minecraft's Packet: one message to a packet listener.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
