/*
 * Registers three enchantments per damage type: one for armour, one for melee weapons and one for
 * bows and crossbows. Each family is kept in a map keyed by type for lookup. Registration happens
 * in the static initializer, which runs when the class is first used, so the type list is read
 * then. All three families share a level cap asked of the config on each call, while the per-level
 * values of the armour and weapon families are constants.
 */
package com.yourname.damageoverhaul.registry;

import com.yourname.damageoverhaul.DamageOverhaulMod;
import com.yourname.damageoverhaul.config.ConfigLoader;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentCategory;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * 每种伤害类型三个附魔：protect_&lt;type&gt;（护甲）、strike_&lt;type&gt;（武器）、
 * projectile_strike_&lt;type&gt;（弓/弩）。伤害类型取模组构造时 damage_types.json 中的列表，
 * 等级上限三系列共用 max_enchant_level。
 */
public class ModEnchantments {

    /**
     * The static block below adds the entries, and they are created when the mod bus given to
     * register fires.
     */
    public static final DeferredRegister<Enchantment> ENCHANTMENTS =
            DeferredRegister.create(ForgeRegistries.ENCHANTMENTS, DamageOverhaulMod.MOD_ID);

    /**
     * Accepts BowItem and CrossbowItem, subclasses included.
     */
    private static final EnchantmentCategory RANGED = EnchantmentCategory.create("damageoverhaul_ranged",
            item -> item instanceof BowItem || item instanceof CrossbowItem);
    private static final EquipmentSlot[] ARMOR_SLOTS =
            {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
    /**
     * Strike enchantments apply from the main hand only.
     */
    private static final EquipmentSlot[] HAND_SLOTS = {EquipmentSlot.MAINHAND};

    // 伤害类型 → 附魔，按伤害类型顺序
    public static final Map<String, RegistryObject<DamageTypeProtectionEnchantment>> PROTECTION_ENCHANTMENTS = new LinkedHashMap<>();
    public static final Map<String, RegistryObject<DamageTypeStrikeEnchantment>> STRIKE_ENCHANTMENTS = new LinkedHashMap<>();
    public static final Map<String, RegistryObject<DamageTypeProjectileStrikeEnchantment>> PROJECTILE_STRIKE_ENCHANTMENTS = new LinkedHashMap<>();

    static {
        // For the type fire this registers protect_fire, strike_fire and projectile_strike_fire;
        // each map keeps the order of the type list.
        for (String type : ConfigLoader.getEarlyDamageTypes()) {
            PROTECTION_ENCHANTMENTS.put(type, ENCHANTMENTS.register("protect_" + type, DamageTypeProtectionEnchantment::new));
            STRIKE_ENCHANTMENTS.put(type, ENCHANTMENTS.register("strike_" + type, DamageTypeStrikeEnchantment::new));
            PROJECTILE_STRIKE_ENCHANTMENTS.put(type, ENCHANTMENTS.register("projectile_strike_" + type, DamageTypeProjectileStrikeEnchantment::new));
        }
    }

    /** 三系列共用的等级上限（damage_types.json 的 max_enchant_level）。 */
    abstract static class DamageTypeEnchantment extends Enchantment {
        DamageTypeEnchantment(EnchantmentCategory category, EquipmentSlot[] slots) {
            // All three families share the same rarity.
            super(Rarity.UNCOMMON, category, slots);
        }

        @Override
        public int m_6586_() {
            // Asked of ConfigLoader on every call rather than stored, so the cap follows the
            // loaded config.
            return ConfigLoader.getMaxEnchantLevel();
        }
    }

    /** 抗性附魔：每级为该类型增加的抗性点数，如 4 级 +10.0。 */
    public static class DamageTypeProtectionEnchantment extends DamageTypeEnchantment {
        public DamageTypeProtectionEnchantment() {
            super(EnchantmentCategory.ARMOR, ARMOR_SLOTS);
        }

        public float getResistancePerLevel() {
            return 2.5f;
        }
    }

    /** 武器打击附魔：每级为该类型增加的武器伤害占比，如 3 级 +0.3。 */
    public static class DamageTypeStrikeEnchantment extends DamageTypeEnchantment {
        public DamageTypeStrikeEnchantment() {
            super(EnchantmentCategory.WEAPON, HAND_SLOTS);
        }

        public float getRatioPerLevel() {
            return 0.1f;
        }
    }

    /** 射弹打击附魔：每级加成取自 projectile_strike_config.json 的 bonus_levels。 */
    public static class DamageTypeProjectileStrikeEnchantment extends DamageTypeEnchantment {
        public DamageTypeProjectileStrikeEnchantment() {
            super(RANGED, HAND_SLOTS);
        }
    }
}
