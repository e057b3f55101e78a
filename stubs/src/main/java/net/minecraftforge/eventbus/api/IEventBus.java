// Stand-in for Forge's event bus: the bus interface the mod registers listeners on.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

/** A bus: listeners added for an event type are called, by priority, when such an event is posted. */
public interface IEventBus {
    <T extends Event> void addListener(Consumer<T> consumer);

    <T extends Event> void addListener(EventPriority priority, Consumer<T> consumer);

    /** Calls every listener whose parameter type accepts the event. */
    void post(Event event);
}
