// Stand-in for Forge's client: the in-game HUD that overlays draw on.
package net.minecraftforge.client.gui.overlay;

/** The HUD; overlays receive it with the frame's graphics. */
public class ForgeGui {
}
