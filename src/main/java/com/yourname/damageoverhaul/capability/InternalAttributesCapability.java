/*
 * Gives every Player entity its own store of attribute levels and XP as a Forge capability. The
 * type is registered on the mod bus, then attach adds a provider to each Player as it is created.
 * The store is built only when first asked for, seeded from the base levels in the config at that
 * moment. Callers read and write the returned maps directly.
 */
package com.yourname.damageoverhaul.capability;

import com.yourname.damageoverhaul.DamageOverhaulMod;
import com.yourname.damageoverhaul.config.ConfigLoader;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;

/**
 * 玩家内部属性（等级 & XP），由 ModMessages 同步到客户端。
 */
public class InternalAttributesCapability {

    public static final Capability<InternalAttributes> INTERNAL = CapabilityManager.get(new CapabilityToken<>() {});

    private static final ResourceLocation ID = new ResourceLocation(DamageOverhaulMod.MOD_ID, "internal_attributes");

    /** 每个玩家的数据：等级从 internal_attributes.json 的 base_level 开始，XP 从 0 开始。 */
    public static class InternalAttributes {
        /**
         * A copy of the configured base levels, so a later config change does not alter a store
         * already built; key order follows the config map.
         */
        private final Map<String, Integer> levels = new LinkedHashMap<>(ConfigLoader.getInternalBaseLevels());
        private final Map<String, Double> xp = new LinkedHashMap<>();

        public InternalAttributes() {
            // XP gets the same keys in the same order, each at 0.0.
            for (String name : levels.keySet()) xp.put(name, 0.0);
        }

        /**
         * Returns the live map, so writes by callers change this player's data.
         */
        public Map<String, Integer> getLevels() {
            return levels;
        }

        public Map<String, Double> getXpMap() {
            return xp;
        }
    }

    public static void register(RegisterCapabilitiesEvent event) {
        event.register(InternalAttributes.class);
    }

    public static void attach(AttachCapabilitiesEvent<Entity> event) {
        if (!(event.getObject() instanceof Player)) return;
        // One LazyOptional per entity; the supplier runs on first resolution, not at attach time.
        LazyOptional<InternalAttributes> data = LazyOptional.of(InternalAttributes::new);
        event.addCapability(ID, new ICapabilityProvider() {
            @Override
            public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
                // Answers only for INTERNAL and is empty for every other capability; the side is
                // not used.
                return INTERNAL.orEmpty(cap, data);
            }
        });
    }
}
