/*
 * Chooses where per-ability points for damage scaling come from: the attributes of more_attributes
 * when that mod is loaded, else the internal attributes when the config enables them, else
 * nothing. getAttributeNames and getEffectivePoints test the branches in the same order, so in a
 * given state both describe the same source. isScalingActive is true exactly when one of the two
 * sources applies. Whether the mod is loaded is cached in a static flag.
 */
package com.yourname.damageoverhaul.integration;

import com.yourname.damageoverhaul.client.InternalAttributesClient;
import com.yourname.damageoverhaul.config.ConfigLoader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.fml.ModList;

/**
 * 软依赖 more_attributes：装载时由它提供属性点，内部属性系统休眠；
 * 未装载时由内部属性（internal_attributes.json，同步到 InternalAttributesClient）提供。
 * 有效属性点 = 等级 − 该能力 baseLevel（可为负）。
 */
public final class MoreAttributesBridge {

    private static final String MOD_ID = "more_attributes";
    /** Null until the mod list is asked; invalidate() clears it again. */
    private static Boolean present;

    private MoreAttributesBridge() {}

    public static boolean isPresent() {
        // The mod list is asked once, then the answer is cached until invalidate.
        if (present == null) present = ModList.get().isLoaded(MOD_ID);
        return present;
    }

    public static void invalidate() {
        present = null;
    }

    /** 补正使用的能力列：more_attributes 的属性（注册表顺序），否则启用时的内部属性。 */
    public static List<String> getAttributeNames() {
        List<String> names = new ArrayList<>();
        if (isPresent()) {
            for (Attribute attribute : BuiltInRegistries.f_256951_) {
                ResourceLocation id = BuiltInRegistries.f_256951_.m_7981_(attribute);
                // Only attributes whose id has m_135827_ equal to more_attributes count, and
                // m_135815_ of that id becomes the ability name.
                if (MOD_ID.equals(id.m_135827_())) names.add(id.m_135815_());
            }
        } else if (ConfigLoader.isInternalAttributesEnabled()) {
            names.addAll(ConfigLoader.getInternalAttributeNames());
        }
        return names;
    }

    public static boolean isScalingActive() {
        return isPresent() || ConfigLoader.isInternalAttributesEnabled();
    }

    /** 能力名 → 有效属性点。 */
    public static Map<String, Integer> getEffectivePoints(Player player) {
        Map<String, Integer> points = new LinkedHashMap<>();
        if (isPresent()) {
            for (Attribute attribute : BuiltInRegistries.f_256951_) {
                ResourceLocation id = BuiltInRegistries.f_256951_.m_7981_(attribute);
                // Attributes for which player.m_21051_ returns null are skipped, so this map can
                // hold fewer names than getAttributeNames.
                if (!MOD_ID.equals(id.m_135827_()) || player.m_21051_(attribute) == null) continue;
                // Points are the player's value less the attribute's m_22082_, rounded: 12.6
                // against 10 gives 3, and 7.4 against 10 gives -3.
                points.put(id.m_135815_(), (int) Math.round(player.m_21133_(attribute) - attribute.m_22082_()));
            }
        } else if (ConfigLoader.isInternalAttributesEnabled()) {
            // This branch reads the levels held by InternalAttributesClient, not the player's
            // capability; the player argument goes unused here.
            for (Map.Entry<String, Integer> e : InternalAttributesClient.getLevels().entrySet()) {
                // Strength at level 12 with a base of 10 yields 2; at level 8 it yields -2.
                points.put(e.getKey(), e.getValue() - ConfigLoader.getInternalBaseLevel(e.getKey()));
            }
        }
        return points;
    }
}
