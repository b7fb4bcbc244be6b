// Stand-in for the game and its loader (stubs/, see README): only what the mod calls.
package net.minecraft.world.item;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class Item {
    public static class Properties {
        int maxDamage;

        public Properties m_41503_(int maxDamage) {
            this.maxDamage = maxDamage;
            return this;
        }
    }

    private final int maxDamage;
    /** The main-hand attack damage modifier of a weapon or tool; 0 for other items. */
    private final double attackDamage;

    public Item(Properties properties) {
        this(properties, 0);
    }

    protected Item(Properties properties, double attackDamage) {
        this.maxDamage = properties.maxDamage;
        this.attackDamage = attackDamage;
    }

    /**
     * Gives only an attack damage modifier, in the main hand, while the game's weapons and tools
     * also add attack speed.
     */
    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) {
        return slot == EquipmentSlot.MAINHAND && attackDamage != 0
                ? ImmutableMultimap.of(Attributes.f_22281_, new AttributeModifier("Weapon modifier", attackDamage))
                : ImmutableMultimap.of();
    }

    public int getMaxDamage(ItemStack stack) {
        return maxDamage;
    }

    public String m_5524_() {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(this);
        return "item." + id.m_135827_() + "." + id.m_135815_();
    }
}
