// Stand-in for the game and its loader (stubs/, see README): only what the mod calls.
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    private final EntityFactory<T> factory;
    private final Class<? extends T> baseClass;

    public EntityType(EntityFactory<T> factory, Class<? extends T> baseClass) {
        this.factory = factory;
        this.baseClass = baseClass;
    }

    public T m_20615_(Level level) {
        return factory.create(this, level);
    }

    public Class<? extends T> m_142225_() {
        return baseClass;
    }

    /**
     * A slash in the path stays a slash here, where the game turns it into a dot.
     */
    public String m_20675_() {
        ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(this);
        return "entity." + id.m_135827_() + "." + id.m_135815_();
    }
}
