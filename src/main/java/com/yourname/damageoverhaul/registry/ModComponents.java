/*
 * Reads the per-type damage shares stored in an item stack's tag.
 */
package com.yourname.damageoverhaul.registry;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/**
 * 物品堆叠上保存的数据。
 */
public final class ModComponents {

    private ModComponents() {}

    /** 堆叠 NBT 中的 DamageDistribution（伤害类型 → 占比，按标签顺序）；没有则返回 null。 */
    public static Map<String, Float> getDamageDistribution(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // 10 = compound tag
        if (tag == null || !tag.m_128425_("DamageDistribution", 10)) return null;
        CompoundTag dist = tag.m_128469_("DamageDistribution");
        Map<String, Float> result = new LinkedHashMap<>();
        // Each key of the compound is read as a float with m_128457_, in the order m_128431_
        // yields them; an empty compound gives an empty map, not null.
        for (String type : dist.m_128431_()) result.put(type, dist.m_128457_(type));
        return result;
    }
}
