// Stand-in for the game and its loader (stubs/, see README): only what the mod calls.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import net.jodah.typetools.TypeResolver;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.GenericEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** Delivers a posted event to every listener of its type, in the order they were added. */
public class EventBus implements IEventBus {
    private record Listener(Class<?> eventType, Class<?> genericFilter, Consumer<Event> handler) {}

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public <T extends Event> void addListener(Consumer<T> consumer) {
        add(consumer, null);
    }

    @Override
    public <T extends GenericEvent<? extends F>, F> void addGenericListener(Class<F> genericClassFilter, Consumer<T> consumer) {
        add(consumer, genericClassFilter);
    }

    @SuppressWarnings("unchecked")
    private <T extends Event> void add(Consumer<T> consumer, Class<?> filter) {
        Class<?> type = TypeResolver.resolveRawArgument(Consumer.class, consumer.getClass());
        if (type == TypeResolver.Unknown.class) throw new IllegalArgumentException("Cannot resolve the event type of " + consumer);
        listeners.add(new Listener(type, filter, event -> consumer.accept((T) event)));
    }

    @Override
    public void register(Object target) {
        for (Method method : target.getClass().getMethods()) {
            // Only instance methods are taken: a Class passed in is not scanned for static
            // handlers as in the game, and parameter counts go unchecked.
            if (!method.isAnnotationPresent(SubscribeEvent.class) || Modifier.isStatic(method.getModifiers())) continue;
            listeners.add(new Listener(method.getParameterTypes()[0], null, event -> {
                try {
                    method.invoke(target, event);
                } catch (InvocationTargetException e) {
                    throw new RuntimeException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }));
        }
    }

    @Override
    public boolean post(Event event) {
        for (Listener listener : listeners) {
            if (!listener.eventType.isInstance(event)) continue;
            if (listener.genericFilter != null && (!(event instanceof GenericEvent<?> generic)
                    || generic.getGenericType() != listener.genericFilter)) continue;
            listener.handler.accept(event);
        }
        // Always false, since nothing here cancels events, while the game's bus returns whether
        // the event was cancelled.
        return false;
    }
}
