// Stand-in for Forge's event bus: the bus that really calls its listeners.
package net.minecraftforge.eventbus;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;

/**
 * Calls listeners in priority order, then in the order they were added. A listener's event type is
 * the parameter type of its lambda or method reference; it is found on first delivery: an event the
 * listener's parameter cannot take fails the lambda's own cast before any of its code runs, and that
 * pairing is remembered and skipped.
 */
public final class EventBus implements IEventBus {
    private record Listener(EventPriority priority, Consumer<Event> consumer, Set<Class<?>> refused) {
    }

    private final List<Listener> listeners = new ArrayList<>();

    @Override
    public <T extends Event> void addListener(Consumer<T> consumer) {
        addListener(EventPriority.NORMAL, consumer);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, Consumer<T> consumer) {
        listeners.add(new Listener(priority, (Consumer<Event>) consumer, new HashSet<>()));
    }

    @Override
    public void post(Event event) {
        List<Listener> ordered = new ArrayList<>(listeners);
        ordered.sort(Comparator.comparing(Listener::priority));
        for (Listener listener : ordered) {
            if (!listener.refused().contains(event.getClass())) deliver(listener, event);
        }
    }

    private void deliver(Listener listener, Event event) {
        try {
            listener.consumer().accept(event);
        } catch (ClassCastException e) {
            // The cast in the lambda's own bridge shows no frame of its own: the top frame is this method.
            StackTraceElement[] trace = e.getStackTrace();
            if (trace.length == 0 || !trace[0].getClassName().equals(EventBus.class.getName())) throw e;
            listener.refused().add(event.getClass());
        }
    }
}
