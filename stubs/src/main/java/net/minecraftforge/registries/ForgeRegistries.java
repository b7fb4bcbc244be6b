// Stand-in for the game and its loader (stubs/, see README): only what the mod calls.
package net.minecraftforge.registries;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.enchantment.Enchantment;

public final class ForgeRegistries {
    public static final IForgeRegistry<Enchantment> ENCHANTMENTS = BuiltInRegistries.f_256876_;

    private ForgeRegistries() {}
}
