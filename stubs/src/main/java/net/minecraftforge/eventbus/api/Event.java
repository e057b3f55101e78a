// Stand-in for Forge's event bus: the base of every event posted on a bus.
package net.minecraftforge.eventbus.api;

/** An event; listeners receive it from {@link IEventBus#post}. */
public class Event {
}
