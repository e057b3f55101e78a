// Stand-in for Forge: the physical side the game runs as.
package net.minecraftforge.api.distmarker;

/** The physical side: a client (with an integrated server) or a dedicated server. */
public enum Dist {
    CLIENT, DEDICATED_SERVER
}
