// Stand-in for Forge's network: which way a message travels.
package net.minecraftforge.network;

/** The direction of a message in play. */
public enum NetworkDirection {
    PLAY_TO_SERVER, PLAY_TO_CLIENT
}
