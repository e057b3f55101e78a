// Stand-in for Forge: the common setup event, posted on the mod bus after registration.
package net.minecraftforge.fml.event.lifecycle;

/** Posted on the mod bus once registries are filled, on both sides. */
public class FMLCommonSetupEvent extends ParallelDispatchEvent {
}
