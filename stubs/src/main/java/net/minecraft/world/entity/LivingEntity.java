// Stand-in for the game and its loader (stubs/, see README): only what the mod calls.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.level.Level;

/** Carries an instance of every attribute registered when it is created. */
public class LivingEntity extends Entity {
    private final Map<Attribute, AttributeInstance> attributes = new HashMap<>();

    public LivingEntity(EntityType<?> type, Level level) {
        super(type, level);
        // Every registered attribute is added; the game adds only those its entity type supplies.
        for (Attribute attribute : BuiltInRegistries.f_256951_) attributes.put(attribute, new AttributeInstance(attribute));
    }

    public AttributeInstance m_21051_(Attribute attribute) {
        return attributes.get(attribute);
    }

    public double m_21133_(Attribute attribute) {
        return attributes.get(attribute).m_22135_();
    }
}
