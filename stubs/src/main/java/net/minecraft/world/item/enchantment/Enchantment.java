// Stand-in for the game and its loader (stubs/, see README): only what the mod calls.
package net.minecraft.world.item.enchantment;

import net.minecraft.world.entity.EquipmentSlot;

public class Enchantment {
    public enum Rarity {
        UNCOMMON
    }

    /**
     * Drops all three arguments, which the game keeps.
     */
    public Enchantment(Rarity rarity, EnchantmentCategory category, EquipmentSlot[] slots) {
    }

    public int m_6586_() {
        return 1;
    }
}
