// Stand-in for the game and its loader (stubs/, see README): only what the mod calls.
package net.minecraftforge.common.capabilities;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/** One capability per type name; it becomes usable once that type is registered. */
public final class CapabilityManager {
    private static final Map<String, Capability<?>> CAPABILITIES = new HashMap<>();

    private CapabilityManager() {}

    @SuppressWarnings("unchecked")
    public static synchronized <T> Capability<T> get(CapabilityToken<T> token) {
        Type type = ((ParameterizedType) token.getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        String name = (type instanceof ParameterizedType p ? p.getRawType() : type).getTypeName();
        return (Capability<T>) CAPABILITIES.computeIfAbsent(name, n -> new Capability<>());
    }

    static synchronized void register(Class<?> type) {
        CAPABILITIES.computeIfAbsent(type.getName(), n -> new Capability<>()).registered = true;
    }
}
