// Stand-in for Forge: the client setup event, posted on the mod bus after common setup.
package net.minecraftforge.fml.event.lifecycle;

/** Posted on the mod bus after common setup, on a physical client only. */
public class FMLClientSetupEvent extends ParallelDispatchEvent {
}
