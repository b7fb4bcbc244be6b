// Stand-in for the game and its loader (stubs/, see README): only what the mod calls.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    <T extends Event> void addListener(Consumer<T> consumer);

    <T extends GenericEvent<? extends F>, F> void addGenericListener(Class<F> genericClassFilter, Consumer<T> consumer);

    /** Each {@link SubscribeEvent} instance method of the object becomes a listener. */
    void register(Object target);

    boolean post(Event event);
}
