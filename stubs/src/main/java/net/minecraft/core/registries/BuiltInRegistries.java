// Stand-in for the game and its loader (stubs/, see README): only what the mod calls.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.enchantment.Enchantment;

public final class BuiltInRegistries {
    /** Items; an unknown id answers air. */
    public static final Registry<Item> f_257033_ = new Registry<>(Registries.f_256913_, new ResourceLocation("air"));
    public static final Registry<EntityType<?>> f_256780_ =
            new Registry<>(ResourceKey.m_135788_(new ResourceLocation("entity_type")), null);
    public static final Registry<Attribute> f_256951_ =
            new Registry<>(ResourceKey.m_135788_(new ResourceLocation("attribute")), null);
    public static final Registry<Enchantment> f_256876_ =
            new Registry<>(ResourceKey.m_135788_(new ResourceLocation("enchantment")), null);

    private BuiltInRegistries() {}
}
