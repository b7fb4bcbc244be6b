// Stand-in for the game and its loader (stubs/, see README): only what the mod calls.
package net.minecraft.world.item.enchantment;

import java.util.function.Predicate;
import net.minecraft.world.item.Item;

/** What an enchantment may be put on; applying enchantments is not played by the stand-in. */
public final class EnchantmentCategory {
    public static final EnchantmentCategory ARMOR = new EnchantmentCategory();
    public static final EnchantmentCategory WEAPON = new EnchantmentCategory();

    private EnchantmentCategory() {}

    /**
     * Drops the predicate, which Forge uses to test items.
     */
    public static EnchantmentCategory create(String name, Predicate<Item> delegate) {
        return new EnchantmentCategory();
    }
}
