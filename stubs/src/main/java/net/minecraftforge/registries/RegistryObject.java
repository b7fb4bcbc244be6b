// Stand-in for the game and its loader (stubs/, see README): only what the mod calls.
package net.minecraftforge.registries;

import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

/** The entry a DeferredRegister registers under its id; empty until registration ran. */
public class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation id;
    private T value;

    RegistryObject(ResourceLocation id) {
        this.id = id;
    }

    /**
     * Only bind fills the value here, whereas Forge looks it up by id.
     */
    void bind(T value) {
        this.value = value;
    }

    @Override
    public T get() {
        if (value == null) throw new NullPointerException("Registry Object not present: " + id);
        return value;
    }

    public T orElse(T other) {
        return value != null ? value : other;
    }

    public ResourceLocation getId() {
        return id;
    }
}
