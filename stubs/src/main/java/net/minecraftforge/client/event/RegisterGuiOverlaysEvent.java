// Stand-in for Forge's client: the event on which HUD overlays are registered.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.eventbus.api.Event;

/** Posted on the mod bus at client start; the mod's overlays are kept in the order registered, to be drawn over the world. */
public class RegisterGuiOverlaysEvent extends Event {
    /** An overlay, with the mod id as namespace of its id. */
    public record Entry(ResourceLocation id, IGuiOverlay overlay) {
    }

    private final String modId;
    public final List<Entry> overlays = new ArrayList<>();

    public RegisterGuiOverlaysEvent(String modId) {
        this.modId = modId;
    }

    /** Adds an overlay that goes below the given vanilla one; no vanilla layer is drawn here. */
    public void registerBelow(ResourceLocation other, String id, IGuiOverlay overlay) {
        overlays.add(new Entry(new ResourceLocation(modId, id), overlay));
    }
}
