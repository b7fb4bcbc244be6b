// Stand-in for the game and its loader (stubs/, see README): only what the mod calls.
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceLocation;

public interface IForgeRegistry<V> {
    <T extends V> T register(ResourceLocation key, T value);
}
