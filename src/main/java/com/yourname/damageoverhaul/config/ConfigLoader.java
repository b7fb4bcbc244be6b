/*
 * Loads, migrates and rewrites the damageoverhaul JSON files under the Forge config directory, and
 * serves the loaded values to the rest of the mod through static getters. loadAllConfigs runs one
 * loader per file in a fixed order, starting with the damage type list, because every later loader
 * strips, pads or filters its rows against that list. Each loader parses its file, records every
 * change in a shared migration log, copies the old file into a per-session backup folder, and
 * writes a normalized file back. Server start stores a Level for registry scans, loads everything,
 * then adds mappings for registry damage types that have none. Commands reload, report migrations
 * and show status, and applySyncedConfig replaces most caches at once from values passed in.
 */
package com.yourname.damageoverhaul.config;

import com.google.common.collect.Multimap;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.yourname.damageoverhaul.DamageOverhaulMod;
import com.yourname.damageoverhaul.integration.MoreAttributesBridge;
import com.yourname.damageoverhaul.registry.ModEnchantments;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Fireball;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Has no instance state. The final caches are cleared and refilled in place on every load, so code
 * that holds one of the live maps returned below, such as the mappings or mana repair map, sees
 * the new contents after a reload rather than a stale copy.
 */
public class ConfigLoader {

    /**
     * Resolved once, when the class is initialized. Every file path below, and the backups folder,
     * is resolved from it, so all files live in one damageoverhaul folder inside the Forge config
     * directory.
     */
    private static final Path CONFIG_PATH =
            FMLPaths.CONFIGDIR.get().resolve("damageoverhaul");
    /**
     * Holds the master damage type list and max_enchant_level. It is loaded first, and on a
     * missing or empty list it falls back to the eight built-in types.
     */
    private static final Path DAMAGE_TYPES_FILE = CONFIG_PATH.resolve("damage_types.json");
    private static final Path RESISTANCE_FILE =
            CONFIG_PATH.resolve("entity_resistances.json");
    private static final Path WEAPON_FILE =
            CONFIG_PATH.resolve("weapon_distributions.json");
    private static final Path BLOCK_DIST_FILE =
            CONFIG_PATH.resolve("block_distributions.json");
    private static final Path ARMOR_FILE =
            CONFIG_PATH.resolve("armor_resistances.json");
    private static final Path UNARMED_FILE =
            CONFIG_PATH.resolve("unarmed_distributions.json");
    /**
     * Maps vanilla or modded damage type ids and damage type tags to ratios over the configured
     * damage types. It is read by getMappedDamageDistribution and extended by
     * syncDamageTypeMappingsWithRegistry.
     */
    private static final Path MAPPINGS_FILE =
            CONFIG_PATH.resolve("damage_type_mappings.json");

    // 配置文件路径
    private static final Path RANGED_FILE =
            CONFIG_PATH.resolve("ranged_config.json");
    /**
     * Holds the deflection settings (enabled, x_value, z_value, affected_damage_types) and the
     * debug logging switch.
     */
    private static final Path MECHANICS_FILE =
            CONFIG_PATH.resolve("special_mechanics.json");

    // ====== 文件路径 ======
    private static final Path MANA_REPAIR_FILE =
            CONFIG_PATH.resolve("mana_repair_config.json");
    /**
     * Unlike most files here, this one is versioned with PROJ_STRIKE_SCHEMA rather than
     * CONFIG_SCHEMA_VERSION.
     */
    private static final Path PROJECTILE_STRIKE_FILE =
            CONFIG_PATH.resolve("projectile_strike_config.json");
    /**
     * Versioned with DISPLAY_SCHEMA, and holds only the show_* switches found in DISPLAY_CONFIG.
     */
    private static final Path DISPLAY_CONFIG_FILE =
            CONFIG_PATH.resolve("display_config.json");
    /**
     * Versioned with PROJ_ITEM_MAP_SCHEMA. Item ids map to projectile entity ids plus a replace
     * flag.
     */
    private static final Path PROJ_ITEM_MAP_FILE =
            CONFIG_PATH.resolve("projectile_item_mappings.json");
    /**
     * Charms are stored as a JSON array of objects keyed by an id field, not as an object keyed by
     * id.
     */
    private static final Path CHARMS_FILE =
            CONFIG_PATH.resolve("charms.json");
    /**
     * Rows are keyed by item id strings, and each row carries attack and defense factor maps over
     * every current damage type.
     */
    private static final Path EXTERNAL_CHARMS_FILE =
            CONFIG_PATH.resolve("external_charms.json");

    // ===== 路径常量 =====
    private static final Path MOB_EFFECTS_FILE =
            CONFIG_PATH.resolve("mob_effects_config.json");
    /**
     * The weapon and armor scaling files share one loader, loadOneScalingConfig, which is told
     * apart by its isWeapon flag.
     */
    private static final Path WEAPON_SCALING_FILE =
            CONFIG_PATH.resolve("weapon_scaling.json");
    private static final Path ARMOR_SCALING_FILE =
            CONFIG_PATH.resolve("armor_scaling.json");
    /**
     * Configures the fallback level system: the attribute list, the level curve, the kill divisor
     * and the experience sources.
     */
    private static final Path INTERNAL_ATTRIBUTES_FILE =
            CONFIG_PATH.resolve("internal_attributes.json");

    // ===== 工具 =====
    private static final Gson GSON =
            new GsonBuilder().setPrettyPrinting().create();

    // ==================== 默认伤害类型 ====================
    private static final List<String> DEFAULT_DAMAGE_TYPES = Arrays.asList(
            "slashing", "blunt", "piercing",
            "magic", "fire", "lightning", "dark", "holy"
    );

    // runtime
    // ===== 缓存注册表 =====
    // 当前配置中使用的伤害类型键
    /**
     * This list sets which damage types each entry has, and the order they are written in. If it
     * is empty when a loader runs, every entry is stripped to no values and the file is rewritten.
     */
    // 运行时缓存
    // 当前伤害类型列表（运行时）
    private static List<String> damageTypes = new ArrayList<>();

    /**
     * Default upper limit. It is replaced from damage_types.json, and a value of at least 1 is
     * guaranteed after a successful load.
     */
    // ===== 附魔等级上限 =====
    private static int maxEnchantLevel = 255;
    /**
     * Used both when damage_types.json is first created and when an existing file lacks
     * max_enchant_level. A value read from the file goes through Math.max(1, value), so 0 or -5 in
     * the file becomes 1.
     */
    private static final int DEFAULT_MAX_ENCHANT_LEVEL = 255;

    // ==================== 实体抗性 ====================
    /** 实体抗性数据结构 */
    public static class EntityResistance {
        /**
         * Read from display_name. When that key is absent, the path part of the entity id is used,
         * for example zombie for minecraft:zombie.
         */
        public String displayName;
        /**
         * An empty string when the file entry has no translation_key. Entries added from the
         * entity registry take theirs from the EntityType instead.
         */
        public String translationKey;
        /**
         * After a successful load this holds exactly one value for each current damage type. The
         * loader pads missing types with 0.0 and drops types that are no longer configured.
         */
        public Map<String, Float> modifiers; // 键为伤害类型
    }

    /**
     * Shared by weapon_distributions.json (keyed by item id) and unarmed_distributions.json (keyed
     * by entity id). Both loaders fill damageDistribution with every current damage type.
     */
    public static class WeaponDistribution {
        public String displayName;
        public Map<String, Float> damageDistribution;  // key=伤害类型, value=分配值
    }

    /** 方块伤害分配 — 默认开关 + 单独设置 */
    /** 方块破坏伤害分布条目。 */
    public static class BlockDistEntry {
        /**
         * The loader also reads a missing use_default key as true, so an entry with only
         * damage_distribution still uses the default until the key is set to false.
         */
        public boolean useDefault = true; // true=用默认普通伤害；false=用本表 damageDistribution
        /**
         * The loaders and addLearnedBlock put one value for each current damage type into this
         * map, using 0.0 for any type the file lacks.
         */
        public Map<String, Float> damageDistribution = new LinkedHashMap<>();
    }

    /**
     * Values are keyed by damage type. getDefaultArmorResistance computes vanilla defaults from
     * material and slot, and armor from other namespaces gets 10 for every type.
     */
    public static class ArmorResistance {
        public String displayName;
        /**
         * Filled with every current damage type on load. Keys the file has for types no longer
         * configured are removed and logged.
         */
        public Map<String, Float> resistances;  // key=伤害类型
    }

    /**
     * These caches are keyed by registry id. Their sizes are reported after each reload.
     */
    // 实体抗性数据：实体ID -> EntityResistance
    // 实体抗性内存缓存
    private static final Map<ResourceLocation, EntityResistance> RESISTANCE_CACHE = new HashMap<>();

    // 武器数据：武器ID -> WeaponDistribution
    // ===== 武器分布缓存 =====
    /** 物品ID → 武器分布 */
    private static final Map<ResourceLocation, WeaponDistribution> WEAPON_CACHE = new HashMap<>();
    /**
     * Maps armor item ids to resistances. It is filled from armor_resistances.json and then padded
     * with every registered ArmorItem the file lacks.
     */
    private static final Map<ResourceLocation, ArmorResistance> ARMOR_CACHE = new HashMap<>();
    /**
     * Maps entity type ids to the distribution used when that entity attacks with no weapon. On
     * load, every entity type in the registry that the file lacks is added.
     */
    private static final Map<ResourceLocation, WeaponDistribution> UNARMED_CACHE = new HashMap<>();

    /**
     * A key is either an exact damage type id such as minecraft:lava or a tag written as
     * #namespace:path. Its value holds a ratio per configured damage type. Insertion order
     * matters, because getMappedDamageDistribution returns the first tag key that matches, so a
     * tag listed earlier in the file wins over a later one.
     */
    private static final Map<String, Map<String, Float>> DAMAGE_TYPE_MAPPINGS = new LinkedHashMap<>();

    // ==================== 伤害来源映射 ====================
    private static boolean autoInferEnabled = true;
    /**
     * Each key is a #namespace:path tag or the * fallback, and each value is one damage type name.
     * syncDamageTypeMappingsWithRegistry tries the tag rules in insertion order and uses * only
     * when no tag matches, wherever * sits in the map.
     */
    private static final Map<String, String> AUTO_INFER_RULES = new LinkedHashMap<>();

    // ==================== 远程系统 ====================
    // ===== 远程武器默认分布来源 =====
    // "projectile" = 默认使用射弹分布；"weapon" = 默认使用武器分布
    // 全局远程伤害来源: "weapon" 或 "projectile"
    private static String rangedDamageSource = "projectile";

    // ===== 远程抛射物分布缓存 =====
    // true = 跟随全局 rangedDamageSource（weapon 或 projectile）
    // false = 拒绝默认，使用与全局开关相反的来源
    // 每个射弹的远程伤害分布
    public static class ProjectileConfig {
        /**
         * When true, the projectile uses rangedDamageSource as it is. When false, it uses the
         * other of weapon and projectile, as getRangedDamageSourceForProjectile shows.
         */
        public boolean followDefault;
        /**
         * Always holds one value per current damage type after a load, with 0.0 for types the file
         * did not list.
         */
        public Map<String, Float> damageDistribution;
        /**
         * Keeps the map reference it is given. getProjectileCacheSnapshot copies the map before
         * constructing, so snapshots do not share rows with the cache.
         */
        public ProjectileConfig(boolean followDefault, Map<String, Float> damageDistribution) {
            this.followDefault = followDefault; this.damageDistribution = damageDistribution;
        }
    }

    /**
     * A HashMap, so the order of rows written to ranged_config.json follows hashing, not the order
     * of the file or of the default list.
     */
    private static final Map<ResourceLocation, ProjectileConfig> PROJECTILE_CACHE = new HashMap<>();

    // 是否自动学习弓/弩类远程武器（默认 true）
    private static boolean autoLearnRangedWeapons = true;

    // 方块源性伤害分布：方块ID -> BlockDistEntry
    private static final Map<ResourceLocation, BlockDistEntry> BLOCK_DIST_CACHE = new LinkedHashMap<>();

    // 是否自动学习方块源性伤害方块（默认 true）
    private static boolean autoLearnBlockDamage = true;

    /** projectile_strike_<damage_type> 「附魔 等级 → 占比加成数值」映射；value = 该类型的额外占比增量（只加法，不降低其他类型）。 */
    private static final Map<String, Float> PROJECTILE_STRIKE_BONUS_LEVELS = new LinkedHashMap<>();

    /**
     * Returns true if the projectile entity id is treated as a weapon projectile (dual-use).
     *
     * Detection signals:
     *   (a) The id already has an explicit weapon distribution entry
     *   (b) The entity is an arrow / throwable item projectile and no item is
     *       registered under the same id
     *
     * Entities that share their id with an item (arrow / snowball / ender_pearl ...)
     * are not dual-use unless they have an explicit entry.
     */
    private static boolean isWeaponProjectileDualUse(ResourceLocation projectileId) {
        // Explicit weapon distribution present → must be treated as weapon projectile
        if (WEAPON_CACHE.containsKey(projectileId)) return true;

        // A null EntityType for this id means the id is not treated as dual-use, since the
        // weapon-entry check above already failed.
        EntityType<?> etype = BuiltInRegistries.f_256780_.m_7745_(projectileId);
        // From here on, the answer depends only on the entity class and on whether an item exists
        // with the same id.
        if (etype == null) return false;

        // Check the entity class: true projectile types only
        Class<? extends Entity> eclass = etype.m_142225_();
        // Only arrow-like and thrown-item projectile classes can be dual-use. Fireballs and other
        // projectiles return false here.
        boolean isThrowableProjectileType = AbstractArrow.class.isAssignableFrom(eclass)
                || ThrowableItemProjectile.class.isAssignableFrom(eclass);
        // Non-arrow, non-thrown-item entity classes are settled here, before any item lookup.
        if (!isThrowableProjectileType) return false;

        // Look for an item registered under the same id
        Item sameIdItem = BuiltInRegistries.f_257033_.m_7745_(projectileId);
        // The item counts as sharing the id only if it is not Items.f_41852_ and its own
        // registered id equals projectileId. For minecraft:snowball both hold, so a snowball
        // entity is not dual-use.
        boolean hasSameIdItem = sameIdItem != null && sameIdItem != Items.f_41852_
                && BuiltInRegistries.f_257033_.m_7981_(sameIdItem) != null
                && BuiltInRegistries.f_257033_.m_7981_(sameIdItem).equals(projectileId);

        // Same-id item (arrow itself, snowball, ender pearl, etc.) → NOT dual-use
        if (hasSameIdItem) {
            // only explicit WEAPON_CACHE entry makes it dual-use
            return false;
        }
        // No same-id item at all → projectile entity of a weapon → dual-use
        return true;
    }

    /** Default followDefault for a projectile entity:
     *  false for dual-use weapon projectiles, true otherwise */
    private static boolean defaultFollowDefaultFor(ResourceLocation projectileId) {
        // Example: minecraft:arrow has an item with the same id, so the result is true and the
        // entry follows the global source. An arrow-class entity from a mod with no same-id item
        // gives false, so that entry uses the opposite source.
        return !isWeaponProjectileDualUse(projectileId);
    }

    // ==================== 格挡偏转 ====================
    // ===== 弹开机制配置 =====
    // 特殊机制缓存
    private static boolean deflectionEnabled = true;

    /**
     * Defaults to 1/6, about 0.1667. It is replaced from x_value when the mechanics file is read.
     */
    private static float deflectionX = 1.0f / 6.0f;
    /**
     * Defaults to 0.1, and is replaced from z_value when the mechanics file is read.
     */
    private static float deflectionZ = 0.1f;
    /**
     * Not empty after a successful mechanics load. A list that is missing, empty, or made only of
     * unknown types is reset to slashing, blunt and piercing.
     */
    private static final List<String> deflectionAffectedTypes = new ArrayList<>();

    // ==================== 调试 ====================
    // ===== 调试日志开关 =====
    // 默认关闭
    private static boolean debugLoggingEnabled = false;

    // ==================== Special Mechanics (Mana Repair) ====================
    // ===== 魔力修复配置 =====
    // 主开关
    // 魔力修复配置
    private static boolean manaRepairEnabled = false;
    /**
     * Used for item entries that lack mana_per_durability, and for every damageable item added
     * from the registry.
     */
    private static int defaultManaPerDurability = 60;

    // ===== 魔力修复缓存 =====
    private static final Map<ResourceLocation, ManaRepairEntry> MANA_REPAIR_CACHE = new HashMap<>();

    // ==== 数据结构 ====
    /** 魔力修复单个物品 */
    public static class ManaRepairEntry {
        /**
         * Defaults to false for entries that lack enabled and for every item added automatically,
         * so repair is opt-in per item as well as globally.
         */
        public boolean enabled;
        public int manaPerDurability;
        /**
         * A plain holder. getManaRepairCacheSnapshot builds new instances, so changing a snapshot
         * entry does not touch the cache.
         */
        public ManaRepairEntry(boolean enabled, int manaPerDurability) { this.enabled = enabled; this.manaPerDurability = manaPerDurability; }
    }

    // ==================== Static Repair Mechanic ====================
    // 静态修复：间隔 ticks 与每次修复点数
    // 静态修复（背包持有时持续修复，默认开启）
    private static boolean staticRepairEnabled = true;

    /**
     * Read from static_repair_interval, with 40 when the key is absent.
     */
    private static int staticRepairInterval = 40;   // ticks between repairs
    /**
     * Read from static_repair_per_tick, with 1 when the key is absent.
     */
    private static int staticRepairPerTick  = 1;    // durability repaired per interval

    // ==================== Charm Config System ====================
    // ===== 自家饰品配置缓存 =====
    // 饰品数据
    private static final Map<String, CharmConfig> CHARM_CACHE = new LinkedHashMap<>();

    // charms.json 全局默认帧播放速度
    private static int charmDefaultFrameSpeed = 8;

    /** 带贴图的内置护符类型id列表 */
    /** 内置 5 种伤害类型的饰品预设贴图。其余类型使用通用贴图 charm_base_0。 */
    private static final Set<String> CHARM_WITH_TEXTURE = new LinkedHashSet<>(Arrays.asList(
            "fire", "magic", "lightning", "holy", "dark"));

    /**
     * Every construction here passes an empty tint, and saveCharmsConfig never writes one, so any
     * tint in the file is dropped on the next rewrite.
     */
    public static class CharmConfig {
        public final String id;
        public final String displayName;
        public final String damageType;
        public final float attackDamageBonus;
        public final float defenseResistance;
        public final float attackDamageFlat;
        public final float defenseResistanceFlat;
        /**
         * Not empty when built by the loaders here. An empty frames list is replaced by the single
         * default frame for the charm's damage type.
         */
        public final List<String> textureFrames;
        /**
         * An empty frame_order in the file becomes [0], so one frame is shown.
         */
        public final List<Integer> frameOrder;
        /**
         * Falls back to the file's default_frame_speed, and that falls back to 8.
         */
        public final int frameSpeed;
        public final String tint;

        /**
         * Keeps the lists it is given. Those from defaultFramesFor and singleOrder are immutable
         * single-element lists, so callers must not try to add frames to them.
         */
        public CharmConfig(String id, String displayName, String damageType,
                           float attackDamageBonus, float defenseResistance,
                           float attackDamageFlat, float defenseResistanceFlat,
                           List<String> textureFrames, List<Integer> frameOrder,
                           int frameSpeed, String tint) {
            this.id = id;
            this.displayName = displayName;
            this.damageType = damageType;
            this.attackDamageBonus = attackDamageBonus;
            this.defenseResistance = defenseResistance;
            this.attackDamageFlat = attackDamageFlat;
            this.defenseResistanceFlat = defenseResistanceFlat;
            this.textureFrames = textureFrames;
            this.frameOrder = frameOrder;
            this.frameSpeed = frameSpeed;
            this.tint = tint;
        }
    }

    // ==================== External Charm Config ====================
    // ===== 第三方饰品加成配置 =====
    // ==================== 第三方饰品因子表 ====================
    //   启动时扫描注册表中带curios标签的第三方物品、运行时学习到的新装备饰品，收录为全0默认条目;
    //   每个饰品一行，列出全部伤害类型的因子。
    //   attack_bonuses=伤害增幅(该类型伤害×(1+值))，defense_resistances=类型抗性(×(1-值))
    private static final Map<String, ExternalCharmConfig> EXTERNAL_CHARM_CACHE = new LinkedHashMap<>();

    // 第三方饰品加成总开关
    private static boolean externalCharmsEnabled = true;

    // 启动扫描开关
    private static boolean externalCharmsAutoScan = true;

    /**
     * Rows live in EXTERNAL_CHARM_CACHE keyed by itemId. Both maps are padded to every current
     * damage type by normalizeFactorRow.
     */
    public static class ExternalCharmConfig {
        public final String itemId;
        public final Map<String, Float> attackBonuses; // damageType -> 伤害增幅(该类型伤害 × (1+值))
        public final Map<String, Float> defenseResistances; // damageType -> 类型抗性(该类型伤害 × (1-值))
        public ExternalCharmConfig(String itemId, Map<String, Float> attackBonuses, Map<String, Float> defenseResistances) {
            this.itemId = itemId;
            // A null map becomes an empty one. The given map is otherwise kept by reference, and
            // normalizeFactorRow later clears and refills that same map in place.
            this.attackBonuses = attackBonuses == null ? new LinkedHashMap<>() : attackBonuses;
            this.defenseResistances = defenseResistances == null ? new LinkedHashMap<>() : defenseResistances;
        }
    }

    // ==================== 药水效果配置 ====================
    // ===== 药水效果配置 =====
    private static final Map<String, MobEffectValues> MOB_EFFECT_CACHE = new LinkedHashMap<>();

    // 药水效果系统的开关
    private static boolean mobEffectsEnabled = true;

    /**
     * One shared instance. Rows filled from it share the object, which is harmless because every
     * MobEffectValues field is final.
     */
    private static final MobEffectValues DEFAULT_MOB_EFFECT_VALUES =
            new MobEffectValues(5f, 5f, 0.1f, 0.1f);

    /**
     * Reset to the built-in values at the start of each load, then replaced from the file's
     * defaults block. Rows added for new damage types and per_type fields the file omits take
     * their values from it.
     */
    private static MobEffectValues mobEffectDefaults = DEFAULT_MOB_EFFECT_VALUES;

    // ===== 药水效果数值表缓存 =====
    /**
     * 每种伤害类型的药水效果每级数值（resist_/vulnerable_/amplify_/weaken_&lt;type&gt;）。
     * resistUpPerLevel/resistDownPerLevel 单位百分比（5.0=每级±5%抗性）；
     * damageUpPerLevel/damageDownPerLevel 单位乘区小数（0.10=每级±10%伤害）。
     */
    public static class MobEffectValues {
        public final float resistUpPerLevel;   // resist_up_per_level
        public final float resistDownPerLevel; // resist_down_per_level
        public final float damageUpPerLevel;   // damage_up_per_level
        public final float damageDownPerLevel; // damage_down_per_level
        public MobEffectValues(float resistUpPerLevel, float resistDownPerLevel,
                               float damageUpPerLevel, float damageDownPerLevel) {
            this.resistUpPerLevel = resistUpPerLevel;
            this.resistDownPerLevel = resistDownPerLevel;
            this.damageUpPerLevel = damageUpPerLevel;
            this.damageDownPerLevel = damageDownPerLevel;
        }
    }

    // ==================== Scaling System ====================

    /** 单条 scaling 记录：itemId + 乘数 */
    /** 装备补正缩放的单行数据 */
    public static class ScalingRow {
        /**
         * Stored as a string rather than a ResourceLocation, so keys are compared as written in
         * the file.
         */
        public final String itemId;
        /** 伤害类型名 -> {基础能力名 -> 倍率}；伤害类型id -> (属性id -> 倍率) */
        public final Map<String, Map<String, Float>> multipliers;

        public ScalingRow(String itemId, Map<String, Map<String, Float>> multipliers) {
            this.itemId = itemId;
            // A null multipliers map becomes empty, so isAllZero and readers never see null.
            // A null map becomes an empty mutable map, because normalizeScalingRow clears and
            // refills it in place.
            // A null map becomes an empty one, so later loops over multipliers never need a null
            // check.
            this.multipliers = multipliers == null ? new LinkedHashMap<>() : multipliers;
        }

        /** 全零判定：所有乘数都为0时返回true */
        /** 是否所有倍率都为 0（null 视为 0） */
        /** 该装备是否没有任何非0倍率（全0） */
        public boolean isAllZero() {
            for (Map<String, Float> attrs : multipliers.values()) {
                for (Float v : attrs.values()) {
                    // A null leaf counts as zero, matching normalizeScalingRow, which writes 0 for
                    // missing leaves.
                    // Null cells count as zero here, so a row holding only nulls and zeros is
                    // treated as all zero.
                    if (v != null && v != 0f) return false;
                }
            }
            return true;
        }
    }

    // ===== 武器补正配置 =====
    // ===== 武器 / 盔甲缩放缓存 =====
    /** 物品ID → 武器缩放行 */
    // 装备补正配置运行态
    private static final Map<String, ScalingRow> WEAPON_SCALING_CACHE = new LinkedHashMap<>();

    // 盔甲补正
    /** 物品ID → 盔甲缩放行 */
    private static final Map<String, ScalingRow> ARMOR_SCALING_CACHE  = new LinkedHashMap<>();

    // 补正开关
    private static boolean weaponScalingEnabled  = true;
    /**
     * Like weaponScalingEnabled, it reads as true when its enable key is missing from the file.
     */
    private static boolean armorScalingEnabled   = true;

    // 补正使用的能力列表
    /** 武器/盔甲共用的能力列（base_attributes） */
    private static List<String> scalingAttributes = new ArrayList<>();

    // Grade thresholds
    /** 默认品阶阈值 */
    private static final LinkedHashMap<String, Float> DEFAULT_GRADE_THRESHOLDS = new LinkedHashMap<>();

    static {
        // Order matters: gradeFor returns the first entry whose threshold the correction reaches,
        // so the entries go from highest to lowest. Example: 0.8 misses S at 1.5 and A at 1.0, and
        // gets B at 0.75.
        DEFAULT_GRADE_THRESHOLDS.put("S", 1.5f);
        DEFAULT_GRADE_THRESHOLDS.put("A", 1.0f);
        DEFAULT_GRADE_THRESHOLDS.put("B", 0.75f);
        DEFAULT_GRADE_THRESHOLDS.put("C", 0.5f);
        DEFAULT_GRADE_THRESHOLDS.put("D", 0.25f);
        // gradeFor returns null for a correction of 0 or less before it looks at this table, so E
        // catches every positive correction below 0.25.
        DEFAULT_GRADE_THRESHOLDS.put("E", 0.0f);
    }

    /** 武器品阶阈值 */
    private static LinkedHashMap<String, Float> weaponGradeThresholds = new LinkedHashMap<>(DEFAULT_GRADE_THRESHOLDS);

    /** 盔甲品阶阈值 */
    private static LinkedHashMap<String, Float> armorGradeThresholds  = new LinkedHashMap<>(DEFAULT_GRADE_THRESHOLDS);

    // ==================== Internal Attributes & Level System ====================
    // ===== DamageOverhaul 内部属性注册表 =====
    // more_attributes 装载时内部属性处于休眠状态
    // —— 内部属性系统 ——
    private static boolean internalAttributesEnabled = true;

    /** 属性id -> [base_level, max_level] */
    private static final LinkedHashMap<String,int[]> INTERNAL_ATTRIBUTES = new LinkedHashMap<>();
    /**
     * A value read from the file is raised to at least 1.
     */
    private static double internalLevelBaseXp = 100;
    /**
     * A value read from the file is raised to at least 0.1. Example: with base 100 and exponent
     * 1.5, an effective level of 3 needs 100 × 4^1.5 = 800 experience.
     */
    private static double internalLevelExponent = 1.5;

    // XP来源配置: xpSourceId -> (attrName -> gain)
    private static double killHealthDivisor = 20.0;

    /** 经验来源：行为key -> (属性id -> 每次经验量) */
    private static final Map<String, Map<String, Double>> INTERNAL_XP_SOURCES = new LinkedHashMap<>();

    // 显示控制: key -> bool
    /** 物品 tooltip 显示开关（键 = show_* 开关名；值 true=显示 false=隐藏）。 */
    private static final Map<String, Boolean> DISPLAY_CONFIG = new LinkedHashMap<>();

    static {
        // These six keys form the whole set the display loader reads. Keys in the file that are
        // not listed here are ignored, and any listed key missing from the file stays true and
        // triggers a rewrite.
        DISPLAY_CONFIG.put("show_weapon_distribution", true);
        DISPLAY_CONFIG.put("show_armor_resistance", true);
        DISPLAY_CONFIG.put("show_projectile_distribution", true);
        DISPLAY_CONFIG.put("show_mana_repair", true);
        DISPLAY_CONFIG.put("show_external_charm_bonus", true);
        DISPLAY_CONFIG.put("show_equipment_scaling", true);
    }

    // ==================== Projectile Item Mapping ====================
    // ===== 射弹物品映射 =====
    /** projectile_item_mappings.json 单项：实体 id + 是否替换。
     *   replaceEntity=false → 仅在 tooltip 显示该实体的分布；
     *   replaceEntity=true  → 实际替换生成的实体。 */
    public static class ProjectileItemMapping {
        /**
         * The entity the item maps to. autoScanProjectileItems maps arrow-tagged items to
         * minecraft:arrow and same-id items to themselves.
         */
        public ResourceLocation entityId;     // 实体ID
        /**
         * Set from replace_entity. Version 1 string entries and scanned entries get false.
         */
        public boolean replaceEntity;         // 是否替换实体
        public ProjectileItemMapping(ResourceLocation entityId, boolean replaceEntity) {
            this.entityId = entityId;
            this.replaceEntity = replaceEntity;
        }
    }

    /** projectile_item_mappings.json 映射：物品 registry id → {实体 id, 是否替换}。 */
    private static final Map<ResourceLocation, ProjectileItemMapping> PROJ_ITEM_MAP = new LinkedHashMap<>();

    // 是否允许替换射弹实体
    /** allow_dangerous_replace：是否允许替换为非射弹实体（如 TNT），默认 false。 */
    private static boolean allowDangerousReplace = false;

    // ==================== Projectile → Item scan ====================
    // 注册表扫描用的 Level（null 时跳过自动扫描）
    /** 启动扫描时使用的 Level；为 null 时不扫描 */
    private static Level scanLevel = null;

    /**
     * Ids whose scan failed are remembered here.
     */
    // 实体类型扫描失败的记录，避免同一次启动中反复警告
    private static final Set<ResourceLocation> FAILED_SCAN_IDS = new HashSet<>();

    // ==================== Config Schema Versioning & Migration Log ====================
    public static final int CONFIG_SCHEMA_VERSION = 3;

    // ===== 迁移记录 =====
    // 加载过程中做过的自动迁移，原文件备份到 config/damageoverhaul/backups/<timestamp>/
    /** 迁移与扫描日志 */
    private static final List<String> MIGRATION_LOG = new ArrayList<>();
    /**
     * Set by resetMigrationLog. It names the backup folder for every file saved in one load and
     * for later runtime learning, until the next load.
     */
    private static String migrationTimestamp = "";

    // 备份目录
    private static final Path BACKUP_DIR = CONFIG_PATH.resolve("backups");

    /**
     * Runs at the start of each loadAllConfigs. addLearnedBlock, addLearnedWeapon and
     * learnExternalCharms later append to the same log and back up into the same folder.
     */
    private static void resetMigrationLog() {
        MIGRATION_LOG.clear();
        // The pattern has second resolution. Two loads within the same second share one folder,
        // and backupBeforeSave then keeps the earlier copy of each file.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        migrationTimestamp = fmt.format(new Date());
    }

    /**
     * Besides logging, every message makes hasMigrationOccurred true. The external charm and mob
     * effect loaders also treat growth of this list as the signal to rewrite their file.
     */
    private static void logMigration(String message) {
        MIGRATION_LOG.add(message);
        DamageOverhaulMod.LOGGER.info("[ConfigMigration] {}", message);
    }

    /**
     * Returns a copy, so callers cannot change the log the migrations command prints.
     */
    public static List<String> getMigrationLog() {
        return new ArrayList<>(MIGRATION_LOG);
    }

    /**
     * True once anything has been logged since the last reset, including messages from runtime
     * learning between reloads.
     */
    public static boolean hasMigrationOccurred() {
        return !MIGRATION_LOG.isEmpty();
    }

    /**
     * Copies the current file into backups/<session timestamp>/ before a loader overwrites it. Any
     * exception is logged and swallowed, so the save that follows still runs even if the backup
     * failed.
     */
    private static void backupBeforeSave(Path configFile, String reason) {
        try {
            // A missing file has nothing to back up. This happens when a learner writes a file the
            // loaders never created.
            if (!Files.exists(configFile)) return;
            if (!Files.exists(BACKUP_DIR)) Files.createDirectories(BACKUP_DIR);
            // 使用迁移会话的时间戳确保同一会话备份的所有文件在同一目录
            Path sessionDir = BACKUP_DIR.resolve(migrationTimestamp);
            // Created lazily, so a load that changes nothing leaves no empty timestamp folder.
            if (!Files.exists(sessionDir)) Files.createDirectories(sessionDir);
            // Named by file name only, so each file has at most one backup per session folder.
            Path backup = sessionDir.resolve(configFile.getFileName().toString());
            // A second backup of the same file in the same session keeps the first, so the copy
            // holds the file as it was before this session changed it.
            if (Files.exists(backup)) return;
            Files.copy(configFile, backup);
            DamageOverhaulMod.LOGGER.info("[ConfigMigration] Backed up {} (reason: {})", configFile.getFileName(), reason);
        } catch (Exception e) {
            // Only the message is logged, not the stack trace.
            DamageOverhaulMod.LOGGER.warn("[ConfigMigration] Failed to backup {}: {}", configFile.getFileName(), e.getMessage());
        }
    }

    /**
     * Returns true and logs when the field is absent. It does not add the field: the loader's
     * fallback value and the later save supply it. defaultValue only appears in the log text.
     */
    private static boolean checkFieldExists(JsonObject root, String field, String configFile, Object defaultValue) {
        if (!root.has(field)) {
            logMigration(configFile + ": 缺少字段 '" + field + "'，已使用默认值 " + defaultValue + " 并回写");
            return true;
        }
        return false;
    }

    /**
     * Returns null, and logs a warning, when the key is not a valid resource location, so the
     * caller skips that one entry instead of aborting the whole file.
     */
    private static ResourceLocation parseConfigId(String key, String configFile) {
        // ResourceLocation rejects characters outside its allowed set, for example upper case, so
        // a key like Minecraft:Stone lands in the catch.
        try {
            return new ResourceLocation(key);
        } catch (Exception e) {
            DamageOverhaulMod.LOGGER.warn("{}: '{}' is not a valid id, skipped.", configFile, key);
            return null;
        }
    }

    /**
     * A missing _schema_version, or one below CONFIG_SCHEMA_VERSION (3), returns true and logs.
     * Equal or higher versions return false, so a file marked 4 is read without being rewritten. A
     * non-numeric version throws to the caller's catch.
     */
    private static boolean checkSchemaVersion(JsonObject root, String configFile) {
        if (!root.has("_schema_version")) {
            logMigration(configFile + ": 缺少 _schema_version，视为 v1，迁移到 v3");
            return true;
        }
        // getAsInt on a fraction such as 2.5 truncates to 2, which still counts as old.
        int fileVersion = root.get("_schema_version").getAsInt();
        if (fileVersion < CONFIG_SCHEMA_VERSION) {
            logMigration(configFile + ": _schema_version v" + fileVersion + " → v" + CONFIG_SCHEMA_VERSION);
            return true;
        }
        return false;
    }

    // ==================== Default Resistances ====================
    // 实体默认抗性：实体路径名 -> (伤害类型 -> 抗性值)
    private static final Map<String, Map<String, Float>> DEFAULT_ENTITY_RESISTANCES = new HashMap<>();

    // 默认分布表（空手）
    private static final Map<String, Map<String, Float>> DEFAULT_UNARMED_DISTRIBUTIONS = new HashMap<>();
    /**
     * load drops any external charm row with this item id and logs it, and the drop alone is
     * enough to make the file be rewritten.
     */
    private static final String EXTERNAL_CHARM_EXAMPLE_ID = "example_mod:example_charm";
    /**
     * Versions 1 and above count as current for projectile_strike_config.json, independent of
     * CONFIG_SCHEMA_VERSION.
     */
    private static final int PROJ_STRIKE_SCHEMA = 1;
    /**
     * display_config.json is current at version 1. A missing version reads as 0, which triggers a
     * rewrite.
     */
    private static final int DISPLAY_SCHEMA = 1;
    /**
     * projectile_item_mappings.json is current at version 2. Version 1 stored plain string values
     * instead of objects.
     */
    private static final int PROJ_ITEM_MAP_SCHEMA = 2;

    static {
        // 无装备伤害分配默认值
        putDefaultUnarmed("creeper", "fire", 0.5f);
        // Keys are entity id paths with no namespace, so a modded entity whose path is also
        // creeper gets the same defaults. Types not listed fall back to 1.0 for blunt and 0 for
        // others during unarmed padding.
        putDefaultUnarmed("creeper", "blunt", 0.5f);
        putDefaultUnarmed("blaze", "fire", 1.0f);
        putDefaultUnarmed("ghast", "fire", 1.0f);
        putDefaultUnarmed("guardian", "magic", 1.0f);
        putDefaultUnarmed("elder_guardian", "magic", 1.0f);
        putDefaultUnarmed("shulker", "piercing", 1.0f);
        putDefaultUnarmed("vex", "slashing", 1.0f);
        putDefaultUnarmed("evoker", "magic", 1.0f);
        putDefaultUnarmed("wither", "magic", 1.0f);
        putDefaultUnarmed("warden", "blunt", 0.5f);
        putDefaultUnarmed("warden", "magic", 0.5f);
        putDefaultUnarmed("ender_dragon", "blunt", 0.5f);
        putDefaultUnarmed("ender_dragon", "magic", 0.5f);
        putDefaultUnarmed("spider", "piercing", 0.7f);
        putDefaultUnarmed("spider", "blunt", 0.3f);
        putDefaultUnarmed("cave_spider", "piercing", 0.7f);
        putDefaultUnarmed("cave_spider", "blunt", 0.3f);
        putDefaultUnarmed("magma_cube", "fire", 0.5f);
        putDefaultUnarmed("magma_cube", "blunt", 0.5f);
    }

    // ==================== Helpers ====================
    private static void putDefaultResistance(String entityPath, String damageType, float value) {
        DEFAULT_ENTITY_RESISTANCES
                .computeIfAbsent(entityPath, k -> new HashMap<>())
                .put(damageType, value);
    }

    /**
     * computeIfAbsent creates the inner map the first time an entity path is seen. Later calls for
     * the same path add or replace one type's value.
     */
    private static void putDefaultUnarmed(String entityPath, String damageType, float value) {
        DEFAULT_UNARMED_DISTRIBUTIONS
                .computeIfAbsent(entityPath, k -> new HashMap<>())
                .put(damageType, value);
    }

    // ==================== Main Loader ====================
    public static void onServerStarting(ServerStartingEvent event) {
        // Stored before loading because scanRegistryForProjectiles, the curios scan and the
        // scaling scans all skip themselves while scanLevel is null.
        scanLevel = event.getServer().m_129783_();  // 保存用于扫描
        // Runs every loader, then the mapping sync below. The sync needs the loaded damageTypes,
        // rules and mappings to know what is missing.
        loadAllConfigs();
        // Adds mappings for registry damage types without an exact entry, then saves the mappings
        // file if anything was added.
        syncDamageTypeMappingsWithRegistry(event.getServer());  // 同步伤害类型 ↔ 配置文件
    }

    /**
     * The requires predicate sits on the root literal, so it applies to all four subcommands below
     * it.
     */
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        dispatcher.register(
                Commands.m_82127_("damageoverhaul")
                        .requires(src -> src.m_6761_(2))
                        // /damageoverhaul reload — 重新加载所有配置并自动同步
                        .then(Commands.m_82127_("reload")
                                .executes(ctx -> executeReload(ctx, false))
                        )
                        // /damageoverhaul migrate — 重新加载并报告迁移检查结果
                        .then(Commands.m_82127_("migrate")
                                .executes(ctx -> executeReload(ctx, true))
                        )
                        // /damageoverhaul status — 查看当前状态
                        .then(Commands.m_82127_("status")
                                .executes(ctx -> {
                                    // Counts come from the live PROJECTILE_CACHE, so they reflect
                                    // the last load or applySyncedConfig.
                                    int projTotal = PROJECTILE_CACHE.size();
                                    int projFollow = 0, projOverride = 0;
                                    StringBuilder overrideList = new StringBuilder();
                                    for (var e : PROJECTILE_CACHE.entrySet()) {
                                        if (e.getValue().followDefault) { projFollow++; }
                                        else {
                                            projOverride++;
                                            // Every entry with followDefault false uses the source
                                            // opposite the global one, so one label serves the
                                            // whole list. Example: a global source of weapon lists
                                            // each override as projectile.
                                            String actual = ("weapon".equals(rangedDamageSource)) ? "projectile" : "weapon";
                                            overrideList.append("\n    - ").append(e.getKey())
                                                    .append(" (拒绝默认→").append(actual).append(")");
                                        }
                                    }
                                    // The override lines are appended only when there is at least
                                    // one, so a clean setup shows a single line.
                                    String projSummary = projTotal + " 个射弹 (遵循默认: " + projFollow
                                            + ", 拒绝默认: " + projOverride + ")"
                                            + (projOverride > 0 ? overrideList : "");

                                    // Lists only mappings that replace the spawned entity.
                                    // Display-only mappings are counted in the total and not
                                    // listed.
                                    int replaceCount = 0;
                                    StringBuilder replaceList = new StringBuilder();
                                    for (var e : PROJ_ITEM_MAP.entrySet()) {
                                        if (e.getValue().replaceEntity) {
                                            replaceCount++;
                                            replaceList.append("\n    - ").append(e.getKey())
                                                    .append(" → ").append(e.getValue().entityId);
                                        }
                                    }
                                    String replaceSummary = (allowDangerousReplace ? "允许" : "禁止")
                                            + " (映射: " + PROJ_ITEM_MAP.size() + ", 替换实体: "
                                            + replaceCount + ")"
                                            + (replaceCount > 0 ? replaceList : "");

                                    // Enchantment counts are read from ModEnchantments, not from
                                    // the config files, so they show what was registered.
                                    int protectCount = ModEnchantments.PROTECTION_ENCHANTMENTS.size();
                                    int strikeCount = ModEnchantments.STRIKE_ENCHANTMENTS.size();
                                    int projStrikeCount = ModEnchantments.PROJECTILE_STRIKE_ENCHANTMENTS.size();
                                    ctx.getSource().m_288197_(() -> Component.m_237113_(
                                            "[DamageOverhaul] 状态:\n" +
                                                    "  伤害类型 (" + damageTypes.size() + "): " + damageTypes + "\n" +
                                                    "  已注册附魔: 抗性x" + protectCount
                                                    + ", 武器打击x" + strikeCount
                                                    + ", 射弹打击x" + projStrikeCount
                                                    + " (等级上限: " + maxEnchantLevel + ")\n" +
                                                    "  药水效果: " + (mobEffectsEnabled ? "启用" : "禁用")
                                                    + " (" + MOB_EFFECT_CACHE.size() + " 类型 x 4效果: 抗性±/伤害±)\n" +
                                                    "  装备补正: 武器=" + (weaponScalingEnabled ? "启用" : "禁用") + " ("
                                                    + WEAPON_SCALING_CACHE.size() + " 件), 盔甲=" + (armorScalingEnabled ? "启用" : "禁用") + " ("
                                                    + ARMOR_SCALING_CACHE.size() + " 件), 能力列=" + scalingAttributes.size()
                                                    + ", more_attributes=" + (MoreAttributesBridge.isPresent() ? "已装载(外部源)" : "未装载")
                                                    + ", 内部属性=" + (MoreAttributesBridge.isPresent() ? "休眠"
                                                            : (internalAttributesEnabled ? "启用(" + INTERNAL_ATTRIBUTES.size() + "能力)" : "禁用")) + "\n" +
                                                    "  弹开机制: " + (deflectionEnabled ? "启用" : "禁用") + " (X=" + deflectionX + ", Z=" + deflectionZ + ")\n" +
                                                    "  弹开影响类型: " + deflectionAffectedTypes + "\n" +
                                                    "  远程伤害全局默认来源: " + rangedDamageSource + " (weapon=武器分布, projectile=射弹分布)\n" +
                                                    "  射弹配置: " + projSummary + "\n" +
                                                    "  射弹替换: " + replaceSummary + "\n" +
                                                    "  魔力修复: " + (manaRepairEnabled ? "启用" : "禁用")
                                                    + " (静态: " + (staticRepairEnabled ? "开" : "关")
                                                    + ", 间隔: " + staticRepairInterval
                                                    + "t, 每次: " + staticRepairPerTick + "点)\n" +
                                                    "  自家饰品: " + CHARM_CACHE.size() + " 个\n" +
                                                    "  第三方饰品加成: " + (externalCharmsEnabled ? "启用" : "禁用") + " (条目: " + EXTERNAL_CHARM_CACHE.size()
                                                    + ", 启动扫描: " + (externalCharmsAutoScan ? "开" : "关")
                                                    + ", 装备时补扫: 开)\n" +
                                                    "  配置架构版本: v3\n" +
                                                    "  调试日志: " + (debugLoggingEnabled ? "开启（排查配置时使用，会刷屏）" : "关闭")
                                    ), false);
                                    return 1;
                                })
                        )
                        // /damageoverhaul migrations — 查看上次加载执行了哪些自动迁移
                        .then(Commands.m_82127_("migrations")
                                .executes(ctx -> {
                                    // Reports the log of the most recent load plus any runtime
                                    // learning since then, not the history of earlier loads.
                                    if (MIGRATION_LOG.isEmpty()) {
                                        ctx.getSource().m_288197_(() -> Component.m_237113_(
                                                "[DamageOverhaul] 上次加载未执行任何自动迁移。"
                                        ), false);
                                    } else {
                                        StringBuilder sb = new StringBuilder();
                                        sb.append("[DamageOverhaul] 上次加载执行了 ").append(MIGRATION_LOG.size()).append(" 项自动迁移:\n");
                                        for (int i = 0; i < MIGRATION_LOG.size(); i++) {
                                            sb.append("  ").append(i + 1).append(". ").append(MIGRATION_LOG.get(i)).append("\n");
                                        }
                                        // The backup path is printed only once a timestamp has
                                        // been set by a load.
                                        if (!migrationTimestamp.isEmpty()) {
                                            sb.append("备份目录: config/damageoverhaul/backups/")
                                                    .append(migrationTimestamp).append("/");
                                        }
                                        ctx.getSource().m_288197_(() -> Component.m_237113_(sb.toString()), false);
                                    }
                                    return 1;
                                })
                        )
        );
    }

    /**
     * Shared by reload and migrate. Both run the same load and sync and differ only in message
     * text. Each file loader catches its own errors, so most bad files only show in the server log
     * while this still reports success.
     */
    private static int executeReload(CommandContext<CommandSourceStack> ctx, boolean isMigrate) {
        try {
            // 执行全部重载（内部含迁移检测）
            loadAllConfigs();
            // 自动同步伤害类型映射
            int autoAdded = syncDamageTypeMappingsWithRegistry(ctx.getSource().m_81377_());

            StringBuilder sb = new StringBuilder();
            if (isMigrate) sb.append("[DamageOverhaul] 配置迁移检查完成。");
            else sb.append("[DamageOverhaul] 配置已热重载并自动同步。");

            // Every count is read after the load, so it shows what is now in memory, including
            // entries added by migrations.
            sb.append(" 伤害类型: ").append(damageTypes.size())
                    .append(" | 实体抗性: ").append(RESISTANCE_CACHE.size())
                    .append(" | 武器分布: ").append(WEAPON_CACHE.size())
                    .append(" | 护甲抗性: ").append(ARMOR_CACHE.size())
                    .append(" | 空手分布: ").append(UNARMED_CACHE.size())
                    .append(" | 射弹分布: ").append(PROJECTILE_CACHE.size())
                    .append(" | 魔力修复物品: ").append(MANA_REPAIR_CACHE.size())
                    .append(" | 方块分布: ").append(BLOCK_DIST_CACHE.size())
                    .append(" | 伤害类型映射: ").append(DAMAGE_TYPE_MAPPINGS.size())
                    .append(" (自动扫描新增: ").append(autoAdded).append(")")
                    .append(" | 自家饰品: ").append(CHARM_CACHE.size())
                    .append(" | 第三方饰品: ").append(EXTERNAL_CHARM_CACHE.size())
                    .append(" | 药水效果行: ").append(MOB_EFFECT_CACHE.size())
                    .append(" | 武器补正: ").append(WEAPON_SCALING_CACHE.size())
                    .append(" | 盔甲补正: ").append(ARMOR_SCALING_CACHE.size());

            // 如果本次发生了迁移，告知用户看日志 + 备份位置
            if (hasMigrationOccurred()) {
                sb.append("\n§e[迁移] 本次共执行 ").append(MIGRATION_LOG.size()).append(" 项自动修改，原配置已备份到 config/damageoverhaul/backups/")
                        .append(migrationTimestamp).append("/");
                sb.append("\n§e[迁移] 输入 /damageoverhaul migrations 查看详细迁移日志。");
            } else if (isMigrate) {
                sb.append("\n§a所有配置文件均为最新版本，无需迁移。");
            }

            ctx.getSource().m_288197_(() -> Component.m_237113_(sb.toString()), true);
            return 1;
        } catch (Exception e) {
            ctx.getSource().m_81352_(Component.m_237113_("[DamageOverhaul] 操作失败: " + e.getMessage()));
            DamageOverhaulMod.LOGGER.error("Config reload/migrate failed", e);
            return 0;
        }
    }

    /**
     * Order matters. Damage types come first because every loader reads damageTypes. Weapons load
     * before ranged because isWeaponProjectileDualUse checks WEAPON_CACHE. Ranged loads before the
     * projectile item map because autoScanProjectileItems reads PROJECTILE_CACHE. Scaling comes
     * last because scanWeaponItems falls back to WEAPON_CACHE.
     */
    public static void loadAllConfigs() {
        // Resetting first gives this load a fresh log and a new backup folder name.
        resetMigrationLog();
        loadOrCreateDamageTypes();
        loadOrCreateMappingsConfig();
        loadOrCreateResistanceConfig();
        loadOrCreateWeaponConfig();
        loadOrCreateUnarmedConfig();
        loadOrCreateArmorConfig();
        loadOrCreateRangedConfig();
        loadOrCreateMechanicsConfig();
        loadOrCreateManaRepairConfig();
        loadOrCreateProjectileStrikeConfig();
        loadOrCreateDisplayConfig();
        loadOrCreateBlockDistConfig();
        loadOrCreateProjectileItemMap();
        loadOrCreateCharmsConfig();
        loadOrCreateExternalCharmsConfig();
        loadOrCreateMobEffectsConfig();
        loadOrCreateInternalAttributesConfig();
        loadOrCreateScalingConfigs();

        // One summary line per load. Each message was already logged as it was recorded.
        if (hasMigrationOccurred()) {
            DamageOverhaulMod.LOGGER.info("[ConfigMigration] 本次加载共执行 {} 项自动迁移。备份目录: {}",
                    MIGRATION_LOG.size(), BACKUP_DIR.resolve(migrationTimestamp));
        }
    }

    // ================= damage_types.json =================
    private static void loadOrCreateDamageTypes() {
        // Creates the config folder first, since this is the first loader to touch the disk.
        try {
            if (!Files.exists(CONFIG_PATH)) Files.createDirectories(CONFIG_PATH);

            if (!Files.exists(DAMAGE_TYPES_FILE)) {
                // A fresh file gets the eight built-in types and limit 255 and is written at once,
                // with no backup because nothing existed.
                damageTypes = new ArrayList<>(DEFAULT_DAMAGE_TYPES);
                maxEnchantLevel = DEFAULT_MAX_ENCHANT_LEVEL;
                saveDamageTypes();
                DamageOverhaulMod.LOGGER.info("Generated default damage types config: {}", DAMAGE_TYPES_FILE);
            } else {
                try (Reader reader = new InputStreamReader(
                        Files.newInputStream(DAMAGE_TYPES_FILE), StandardCharsets.UTF_8)) {
                    // A root that is not a JSON object throws here. The catch below then falls
                    // back to the default types.
                    JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                    boolean needUpdate = false;

                    // 检查版本号
                    if (checkSchemaVersion(root, "damage_types.json")) {
                        needUpdate = true;
                    }

                    // 补充 max_enchant_level
                    if (root.has("max_enchant_level")) {
                        // Example: 0 or -5 in the file becomes 1, and 1000 stays 1000.
                        maxEnchantLevel = Math.max(1, root.get("max_enchant_level").getAsInt());
                    } else {
                        maxEnchantLevel = DEFAULT_MAX_ENCHANT_LEVEL;
                        logMigration("damage_types.json: 缺少 max_enchant_level 字段，已补写默认值 255（附魔等级上限解耦，允许超高级附魔按线性公式生效）");
                        needUpdate = true;
                    }

                    // Rebuilt from the file in its order, with empty names and duplicates dropped.
                    // Example: ["fire","fire","","holy"] becomes [fire, holy].
                    damageTypes.clear();
                    if (root.has("damage_types") && root.get("damage_types").isJsonArray()) {
                        for (JsonElement e : root.getAsJsonArray("damage_types")) {
                            // A non-string element throws, which sends the whole load to the catch
                            // and the default types.
                            String name = e.getAsString();
                            if (!name.isEmpty() && !damageTypes.contains(name)) {
                                damageTypes.add(name);
                            }
                        }
                    }

                    // 如果 damage_types 列表为空，填充默认值并记录迁移
                    if (damageTypes.isEmpty()) {
                        damageTypes = new ArrayList<>(DEFAULT_DAMAGE_TYPES);
                        logMigration("damage_types.json: 伤害类型列表为空，已重置为默认值");
                        needUpdate = true;
                    }

                    // The backup is taken before saveDamageTypes truncates the file.
                    if (needUpdate) {
                        backupBeforeSave(DAMAGE_TYPES_FILE, "damage types migration");
                        saveDamageTypes();
                    }
                }
                DamageOverhaulMod.LOGGER.info("Loaded damage types: {}", damageTypes);
            }
        } catch (Exception e) {
            DamageOverhaulMod.LOGGER.error("Failed to load damage types config", e);
            // maxEnchantLevel keeps whatever it last held, so a failed read after a good one keeps
            // the earlier limit.
            damageTypes = new ArrayList<>(DEFAULT_DAMAGE_TYPES);
        }
    }

    /**
     * Rebuilds the whole file from memory. Unknown keys a user added to damage_types.json are
     * therefore not kept.
     */
    private static void saveDamageTypes() {
        JsonObject root = new JsonObject();
        root.addProperty("_schema_version", CONFIG_SCHEMA_VERSION);
        root.addProperty("_comment_max_enchant_level",
                "附魔等级上限（protect_/strike_/projectile_strike_ 全系列共用，默认255）。"
                        + "数值公式保持线性：N级 = N × 每级值，超高级附魔（铁砧叠加/指令）正常生效。修改后需重启游戏");
        root.addProperty("max_enchant_level", maxEnchantLevel);
        root.add("damage_types", GSON.toJsonTree(damageTypes));

        // Files.newOutputStream truncates an existing file, so a crash mid-write leaves a partial
        // file. The backup holds the previous content only when a migration called
        // backupBeforeSave first.
        try (Writer writer = new OutputStreamWriter(
                Files.newOutputStream(DAMAGE_TYPES_FILE),
                StandardCharsets.UTF_8)) {
            GSON.toJson(root, writer);
        } catch (IOException e) {
            DamageOverhaulMod.LOGGER.error("Failed to save damage types config", e);
        }
    }

    /**
     * Rebuilds DAMAGE_TYPE_MAPPINGS and AUTO_INFER_RULES from the file, drops targets that are not
     * current damage types, adds missing built-in mappings, and rewrites the file when anything
     * changed.
     */
    private static void loadOrCreateMappingsConfig() {
        try {
            boolean needUpdate = false;
            // No file: default rules and filtered default mappings are set, and
            // generateDefaultMappings writes them. It returns early, so nothing is logged or
            // backed up.
            if (!Files.exists(MAPPINGS_FILE)) {
                applyDefaultAutoInferRules();
                generateDefaultMappings();
                DamageOverhaulMod.LOGGER.info("Generated default damage type mappings: {}", MAPPINGS_FILE);
                return;
            }

            try (Reader reader = new InputStreamReader(
                    Files.newInputStream(MAPPINGS_FILE), StandardCharsets.UTF_8)) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                // Null when damage_type_mappings is absent. In that case only default mappings are
                // added below.
                JsonObject mappings = root.getAsJsonObject("damage_type_mappings");

                boolean oldSchema = checkSchemaVersion(root, "damage_type_mappings.json");
                if (oldSchema) needUpdate = true;

                // Defaults are applied first, so a file without auto_infer_rules ends with the
                // built-in rules. The file's auto_infer_enabled then overrides the true set here.
                applyDefaultAutoInferRules();
                if (root.has("auto_infer_enabled")) {
                    autoInferEnabled = root.get("auto_infer_enabled").getAsBoolean();
                } else {
                    needUpdate = true;
                }

                if (root.has("auto_infer_rules") && root.get("auto_infer_rules").isJsonObject()) {
                    // Rules from the file replace the defaults entirely rather than merging, so
                    // removing a rule from the file removes it from the scan.
                    AUTO_INFER_RULES.clear();
                    JsonObject rules = root.getAsJsonObject("auto_infer_rules");
                    for (Map.Entry<String, JsonElement> e : rules.entrySet())
                        AUTO_INFER_RULES.put(e.getKey(), e.getValue().getAsString());
                } else {
                    needUpdate = true;
                }

                DAMAGE_TYPE_MAPPINGS.clear();
                if (mappings != null) {
                    for (Map.Entry<String, JsonElement> entry : mappings.entrySet()) {
                        String key = entry.getKey();
                        JsonElement val = entry.getValue();
                        Map<String, Float> dist = new LinkedHashMap<>();
                        // A bare string value is the older single-type format; it is turned into a
                        // one-entry distribution with ratio 1.0. saveMappingsConfig writes such a
                        // distribution back as a string, so only a file older than the current
                        // schema counts it as migrated.
                        if (val.isJsonPrimitive()) {
                            String typeName = val.getAsString();
                            // A target that is not a configured damage type drops the mapping and
                            // forces a rewrite, so the file loses that entry for good.
                            if (damageTypes.contains(typeName)) {
                                dist.put(typeName, 1.0f);
                                if (oldSchema) {
                                    logMigration("damage_type_mappings.json: 迁移 " + key + " 从 String→混合分布格式");
                                    needUpdate = true;
                                }
                            } else {
                                DamageOverhaulMod.LOGGER.warn(
                                        "Mapping '{}' -> '{}': target type not in damage_types, skipped.",
                                        key, typeName);
                                logMigration("damage_type_mappings.json: 映射 " + key + " -> " + typeName + " 的目标伤害类型不存在，已跳过");
                                needUpdate = true;
                            }
                        } else if (val.isJsonObject()) {
                            JsonObject obj = val.getAsJsonObject();
                            for (Map.Entry<String, JsonElement> distEntry : obj.entrySet()) {
                                String typeName = distEntry.getKey();
                                // A non-numeric ratio throws here and aborts the whole mappings
                                // load.
                                float ratio = distEntry.getValue().getAsFloat();
                                // A known type with ratio 0 or below is dropped silently and does
                                // not by itself cause a rewrite. Example: {"fire":1.0,"magic":0}
                                // keeps only fire.
                                if (damageTypes.contains(typeName) && ratio > 0.0f) {
                                    dist.put(typeName, ratio);
                                } else if (!damageTypes.contains(typeName)) {
                                    DamageOverhaulMod.LOGGER.warn(
                                            "Mapping '{}' sub-type '{}': not in damage_types, skipped.",
                                            key, typeName);
                                    logMigration("damage_type_mappings.json: 映射 " + key + " 的子类型 " + typeName + " 不存在，已跳过");
                                    needUpdate = true;
                                }
                            }
                        }
                        // A mapping whose sub-types were all dropped is not stored at all.
                        if (!dist.isEmpty())
                            DAMAGE_TYPE_MAPPINGS.put(key, dist);
                    }
                }

                // 统一的新增默认MC映射逻辑（含条件过滤）
                for (Map.Entry<String, Map<String, Float>> e : getDefaultMappings().entrySet()) {
                    if (!DAMAGE_TYPE_MAPPINGS.containsKey(e.getKey())) {
                        Map<String, Float> filtered = new LinkedHashMap<>();
                        for (Map.Entry<String, Float> dist : e.getValue().entrySet())
                            if (damageTypes.contains(dist.getKey()))
                                filtered.put(dist.getKey(), dist.getValue());
                        if (!filtered.isEmpty()) {
                            DAMAGE_TYPE_MAPPINGS.put(e.getKey(), filtered);
                            logMigration("damage_type_mappings.json: 新增默认映射 " + e.getKey());
                            needUpdate = true;
                        }
                    }
                }

                // The backup must come before saveMappingsConfig truncates the file.
                if (needUpdate) {
                    backupBeforeSave(MAPPINGS_FILE, "mappings migration");
                    saveMappingsConfig();
                }

                DamageOverhaulMod.LOGGER.info("Loaded {} damage type mappings.", DAMAGE_TYPE_MAPPINGS.size());
            }
        } catch (Exception e) {
            DamageOverhaulMod.LOGGER.error("Failed to load damage type mappings", e);
        }
    }

    /**
     * Resets the rule table to the built-in tag rules plus the * fallback and re-enables
     * inference. The mappings loader calls it before reading the file's own values.
     */
    private static void applyDefaultAutoInferRules() {
        AUTO_INFER_RULES.clear();
        AUTO_INFER_RULES.put("#minecraft:is_fire", "fire");
        AUTO_INFER_RULES.put("#minecraft:is_lightning", "lightning");
        AUTO_INFER_RULES.put("#minecraft:is_explosion", "blunt");
        AUTO_INFER_RULES.put("#minecraft:is_fall", "blunt");
        AUTO_INFER_RULES.put("#minecraft:is_drowning", "blunt");
        AUTO_INFER_RULES.put("#minecraft:is_freezing", "magic");
        AUTO_INFER_RULES.put("#minecraft:is_projectile", "piercing");
        // The * fallback goes to blunt. It applies only after every tag rule misses, whatever its
        // position here.
        AUTO_INFER_RULES.put("*", "blunt");
        autoInferEnabled = true;
    }

    /**
     * Returns a new mutable one-entry map with ratio 1.0, written back as a plain string by
     * saveMappingsConfig.
     */
    private static Map<String, Float> singleDist(String type) {
        Map<String, Float> m = new LinkedHashMap<>();
        m.put(type, 1.0f);
        return m;
    }

    private static Map<String, Float> mixedDist(Object... pairs) {
        Map<String, Float> m = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2)
            m.put((String) pairs[i], ((Number) pairs[i + 1]).floatValue());
        return m;
    }

    /**
     * Built fresh on each call, so callers can filter or keep the inner maps without touching
     * shared state.
     */
    private static Map<String, Map<String, Float>> getDefaultMappings() {
        Map<String, Map<String, Float>> m = new LinkedHashMap<>();
        m.put("#minecraft:is_fire", singleDist("fire"));
        m.put("#minecraft:is_lightning", singleDist("lightning"));
        m.put("#minecraft:is_drowning", singleDist("blunt"));
        m.put("#minecraft:is_freezing", singleDist("magic"));
        m.put("#minecraft:is_fall", singleDist("blunt"));
        m.put("minecraft:in_fire", singleDist("fire"));
        m.put("minecraft:on_fire", singleDist("fire"));
        m.put("minecraft:lava", singleDist("fire"));
        m.put("minecraft:hot_floor", singleDist("fire"));
        m.put("minecraft:fire", singleDist("fire"));
        m.put("minecraft:lightning_bolt", singleDist("lightning"));
        m.put("minecraft:magic", singleDist("magic"));
        // Both wither entries target dark. On setups without a dark type they are filtered out
        // rather than remapped.
        m.put("minecraft:wither", singleDist("dark"));
        m.put("minecraft:dragon_breath", singleDist("magic"));
        m.put("minecraft:cactus", singleDist("piercing"));
        m.put("minecraft:stalagmite", singleDist("piercing"));
        m.put("minecraft:falling_stalactite", singleDist("blunt"));
        m.put("minecraft:fall", singleDist("blunt"));
        m.put("minecraft:stalactite", singleDist("blunt"));
        m.put("minecraft:fly_into_wall", singleDist("blunt"));
        m.put("minecraft:anvil", singleDist("blunt"));
        m.put("minecraft:cramming", singleDist("blunt"));
        m.put("minecraft:falling_block", singleDist("blunt"));
        m.put("minecraft:drown", singleDist("blunt"));
        m.put("minecraft:starve", singleDist("blunt"));
        m.put("minecraft:in_wall", singleDist("blunt"));
        m.put("minecraft:sweet_berry_bush", singleDist("piercing"));
        m.put("minecraft:arrow", singleDist("piercing"));
        m.put("minecraft:trident", singleDist("piercing"));
        m.put("minecraft:sting", singleDist("piercing"));
        m.put("minecraft:thorns", singleDist("magic"));
        m.put("minecraft:out_of_world", singleDist("magic"));
        m.put("minecraft:generic", singleDist("blunt"));
        m.put("minecraft:explosion", singleDist("blunt"));
        m.put("minecraft:wither_skull", singleDist("dark"));
        m.put("minecraft:indirect_magic", singleDist("magic"));
        m.put("minecraft:mob_attack", singleDist("blunt"));
        m.put("minecraft:player_attack", singleDist("blunt"));
        return m;
    }

    /**
     * Used only when the mappings file is missing. Each default is filtered to configured types,
     * and a default left empty is skipped.
     */
    private static void generateDefaultMappings() {
        DAMAGE_TYPE_MAPPINGS.clear();
        for (Map.Entry<String, Map<String, Float>> e : getDefaultMappings().entrySet()) {
            Map<String, Float> filtered = new LinkedHashMap<>();
            for (Map.Entry<String, Float> dist : e.getValue().entrySet()) {
                if (damageTypes.contains(dist.getKey())) {
                    filtered.put(dist.getKey(), dist.getValue());
                }
            }
            if (!filtered.isEmpty()) {
                DAMAGE_TYPE_MAPPINGS.put(e.getKey(), filtered);
            }
        }
        saveMappingsConfig();
    }

    /**
     * Rebuilds the file from memory. Rule and mapping order follow the LinkedHashMaps, which keeps
     * the tag priority seen by getMappedDamageDistribution.
     */
    private static void saveMappingsConfig() {
        JsonObject root = new JsonObject();
        root.addProperty("_schema_version", CONFIG_SCHEMA_VERSION);
        root.addProperty("auto_infer_enabled", autoInferEnabled);

        JsonObject rules = new JsonObject();
        for (Map.Entry<String, String> e : AUTO_INFER_RULES.entrySet())
            rules.addProperty(e.getKey(), e.getValue());
        root.add("auto_infer_rules", rules);

        JsonObject map = new JsonObject();
        for (Map.Entry<String, Map<String, Float>> e : DAMAGE_TYPE_MAPPINGS.entrySet()) {
            Map<String, Float> dist = e.getValue();
            // A single type with ratio exactly 1.0 is written as a plain string, for example
            // "fire". {"fire":0.5} stays an object.
            if (dist.size() == 1) {
                Map.Entry<String, Float> single = dist.entrySet().iterator().next();
                if (single.getValue() == 1.0f) {
                    // 纯单类型写成字符串，与旧格式完全一致
                    map.addProperty(e.getKey(), single.getKey());
                } else {
                    JsonObject obj = new JsonObject();
                    obj.addProperty(single.getKey(), single.getValue());
                    map.add(e.getKey(), obj);
                }
            } else {
                JsonObject obj = new JsonObject();
                for (Map.Entry<String, Float> distEntry : dist.entrySet())
                    obj.addProperty(distEntry.getKey(), distEntry.getValue());
                map.add(e.getKey(), obj);
            }
        }
        root.add("damage_type_mappings", map);

        try (Writer writer = new OutputStreamWriter(
                Files.newOutputStream(MAPPINGS_FILE),
                StandardCharsets.UTF_8)) {
            GSON.toJson(root, writer);
        } catch (IOException e) {
            DamageOverhaulMod.LOGGER.error("Failed to save damage type mappings", e);
        }
    }

    /**
     * 取主导类型（无配置结果时返回null）。
     */
    public static String getMappedDamageType(DamageSource source) {
        // Returns null when the source has no mapping. Otherwise it picks the highest ratio, and a
        // tie keeps the first entry because the comparison is strict. Example: {slashing 0.5,
        // piercing 0.5} gives slashing.
        Map<String, Float> dist = getMappedDamageDistribution(source);
        if (dist == null || dist.isEmpty())
            return null;
        String dominant = null;
        float maxRatio = -1.0f;
        for (Map.Entry<String, Float> e : dist.entrySet()) {
            if (e.getValue() > maxRatio) {
                maxRatio = e.getValue();
                dominant = e.getKey();
            }
        }
        return dominant;
    }

    /**
     * 按精准ID→标签优先级获取伤害分布。
     * 返回null表示无配置。
     */
    public static Map<String, Float> getMappedDamageDistribution(DamageSource source) {
        // typeId is null when the Optional is empty. Only the tag scan can then match.
        ResourceLocation typeId = source.m_269150_()
                .m_203543_()
                .map(k -> k.m_135782_())
                .orElse(null);
        if (typeId != null) {
            // The exact id is tried first. Example: minecraft:lava returns its own entry before
            // #minecraft:is_fire is considered.
            Map<String, Float> mapped = DAMAGE_TYPE_MAPPINGS.get(typeId.toString());
            if (mapped != null)
                return mapped;
        }
        // Tag keys are tried in insertion order and the first tag the source matches wins. Keys
        // without # are skipped here because they were covered by the exact lookup.
        for (Map.Entry<String, Map<String, Float>> entry : DAMAGE_TYPE_MAPPINGS.entrySet()) {
            String key = entry.getKey();
            if (!key.startsWith("#"))
                continue;
            // The split limit of 2 keeps any later colons in the path. A key with no colon is
            // skipped rather than failing.
            String[] parts = key.substring(1).split(":", 2);
            if (parts.length != 2)
                continue;
            TagKey<DamageType> tag = TagKey.m_203882_(
                    Registries.f_268580_,
                    new ResourceLocation(parts[0], parts[1]));
            if (source.m_269533_(tag))
                return entry.getValue();
        }
        return null;
    }

    /**
     * Returns the live map, not a copy, so changes made by a caller affect lookups and the next
     * save.
     */
    public static Map<String, Map<String, Float>> getDamageTypeMappings() {
        return DAMAGE_TYPE_MAPPINGS;
    }

    /**
     * 扫描伤害类型注册表，
     * 为 DAMAGE_TYPE_MAPPINGS 中尚不存在的伤害类型自动生成映射。
     */
    public static int syncDamageTypeMappingsWithRegistry(MinecraftServer server) {
        // Returns how many mappings were added. A registry damage type gets an exact entry here
        // only when it has none.
        int added = 0;
        try {
            // Disabled inference returns 0 before touching the registry or the file.
            if (!autoInferEnabled) return 0;

            Registry<DamageType> registry = server.m_206579_()
                    .m_175515_(Registries.f_268580_);

            // 预编译标签规则：List<Map.Entry<TagKey, targetType>>
            List<Map.Entry<TagKey<DamageType>, String>> tagRules = new ArrayList<>();
            String fallbackType = null;

            // Rules are turned into TagKeys once, outside the registry loop. Keys other than #
            // tags and * are ignored.
            for (Map.Entry<String, String> rule : AUTO_INFER_RULES.entrySet()) {
                String key = rule.getKey();
                if ("*".equals(key)) {
                    fallbackType = rule.getValue();
                    continue;
                }
                if (!key.startsWith("#")) continue;
                String[] parts = key.substring(1).split(":", 2);
                if (parts.length != 2) continue;
                tagRules.add(new AbstractMap.SimpleEntry<>(
                        TagKey.m_203882_(Registries.f_268580_,
                                new ResourceLocation(parts[0], parts[1])),
                        rule.getValue()));
            }

            // 遍历注册表中所有伤害类型
            for (Holder.Reference<DamageType> holder : registry.m_203611_().toList()) {
                ResourceLocation typeId = holder.m_203543_()
                        .map(k -> k.m_135782_())
                        .orElse(null);
                if (typeId == null) continue;

                String key = typeId.toString();
                // Only exact keys are checked, so a type already covered by a tag mapping still
                // gets its own exact entry if it has none.
                if (DAMAGE_TYPE_MAPPINGS.containsKey(key)) continue;

                // 按优先级遍历标签规则，第一个匹配的即为最终类型
                String inferred = null;
                // First matching tag rule in rule order. Example: a type tagged both is_fire and
                // is_projectile gets fire, because is_fire comes first in the defaults.
                for (Map.Entry<TagKey<DamageType>, String> rule : tagRules) {
                    if (holder.m_203656_(rule.getKey())) {
                        inferred = rule.getValue();
                        break;
                    }
                }
                if (inferred == null)
                    inferred = fallbackType;
                // An inferred type that is not configured is skipped silently and tried again on
                // the next sync.
                if (inferred != null && damageTypes.contains(inferred)) {
                    Map<String, Float> dist = new LinkedHashMap<>();
                    dist.put(inferred, 1.0f);
                    DAMAGE_TYPE_MAPPINGS.put(key, dist);
                    logMigration("damage_type_mappings.json: 自动扫描新增 " + key + " → " + inferred
                            + (holder.m_203616_().findAny().isPresent() ? " (标签推断)" : " (无标签，兜底)"));
                    added++;
                }
            }

            // The file is backed up and saved only when something was added, so an unchanged
            // server never rewrites it here.
            if (added > 0) {
                backupBeforeSave(MAPPINGS_FILE, "auto scan damage types");
                saveMappingsConfig();
                DamageOverhaulMod.LOGGER.info(
                        "[AutoInfer] 扫描注册表共 {} 个伤害类型，新增 {} 条自动映射",
                        registry.m_13562_(), added);
            } else {
                DamageOverhaulMod.LOGGER.info(
                        "[AutoInfer] 扫描注册表共 {} 个伤害类型，无缺失映射",
                        registry.m_13562_());
            }
        } catch (Exception e) {
            DamageOverhaulMod.LOGGER.error("[AutoInfer] 自动扫描伤害类型注册表失败", e);
        }
        return added;
    }

    /**
     * Reads entity resistances, strips or pads each entry to the current damage types, adds every
     * registered entity type the file lacks, and rewrites the file when anything changed.
     */
    private static void loadOrCreateResistanceConfig() {
        try {
            // After generating, loading continues, so a new file is read back through the same
            // path as an existing one.
            if (!Files.exists(RESISTANCE_FILE)) {
                generateDefaultResistanceConfig();
                DamageOverhaulMod.LOGGER.info("Generated default resistance config: {}", RESISTANCE_FILE);
            }
            try (Reader reader = new InputStreamReader(Files.newInputStream(RESISTANCE_FILE), StandardCharsets.UTF_8)) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                JsonObject entities = root.getAsJsonObject("entity_resistances");
                // Cleared only after the file parsed as an object. A parse failure leaves the
                // previous cache in place.
                RESISTANCE_CACHE.clear();

                boolean needUpdate = false;

                // 检查 schema 版本，需要时标记更新
                if (checkSchemaVersion(root, "entity_resistances.json")) needUpdate = true;

                // 处理已有实体（含迁移：移除已删除的伤害类型键，补齐新增的伤害类型键）
                if (entities != null) {
                    for (Map.Entry<String, JsonElement> entry : entities.entrySet()) {
                        // A key that is not a valid resource location skips only this entry.
                        ResourceLocation id = parseConfigId(entry.getKey(), "entity_resistances.json");
                        if (id == null) continue;
                        // A non-object entry value throws and sends the whole file to the catch.
                        JsonObject data = entry.getValue().getAsJsonObject();

                        String displayName = data.has("display_name") ? data.get("display_name").getAsString() : id.m_135815_();
                        String translationKey = data.has("translation_key") ? data.get("translation_key").getAsString() : "";
                        JsonObject modifiers = data.getAsJsonObject("modifiers");
                        if (modifiers == null) {
                            modifiers = new JsonObject();
                            data.add("modifiers", modifiers);
                        }

                        // 移除已删除的伤害类型键（schema 迁移）
                        Set<String> toRemove = new HashSet<>();
                        for (String key : modifiers.keySet()) {
                            if (!damageTypes.contains(key)) toRemove.add(key);
                        }
                        for (String key : toRemove) {
                            modifiers.remove(key);
                            logMigration("entity_resistances.json: 实体 " + id + " 移除已删除的伤害类型 '" + key + "'");
                            needUpdate = true;
                        }

                        // 补齐新增的伤害类型键
                        for (String type : damageTypes) {
                            if (!modifiers.has(type)) {
                                modifiers.addProperty(type, 0.0f);
                                needUpdate = true;
                            }
                        }

                        Map<String, Float> modifierMap = new HashMap<>();
                        for (String type : damageTypes) {
                            // A non-numeric value throws, leaving only the entries read so far in
                            // the cache and the file unsaved.
                            modifierMap.put(type, modifiers.get(type).getAsFloat());
                        }
                        EntityResistance er = new EntityResistance();
                        er.displayName = displayName;
                        er.translationKey = translationKey;
                        er.modifiers = modifierMap;
                        RESISTANCE_CACHE.put(id, er);
                    }
                }

                // 补充新增实体
                for (EntityType<?> type : BuiltInRegistries.f_256780_) {
                    ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(type);
                    if (id == null) continue;
                    if (!RESISTANCE_CACHE.containsKey(id)) {
                        Map<String, Float> modifierMap = new HashMap<>();
                        Map<String, Float> defaults = DEFAULT_ENTITY_RESISTANCES.get(id.m_135815_());
                        for (String dmg : damageTypes) {
                            modifierMap.put(dmg, defaults != null ? defaults.getOrDefault(dmg, 0.0f) : 0.0f);
                        }
                        EntityResistance er = new EntityResistance();
                        er.displayName = id.m_135815_();
                        er.translationKey = type.m_20675_();
                        er.modifiers = modifierMap;
                        RESISTANCE_CACHE.put(id, er);
                        logMigration("entity_resistances.json: 新增实体 " + id);
                        needUpdate = true;
                    }
                }

                // The backup is taken before saveResistanceConfig truncates the file.
                if (needUpdate) {
                    backupBeforeSave(RESISTANCE_FILE, "resistance config migration");
                    saveResistanceConfig();
                    DamageOverhaulMod.LOGGER.info("Resistance config synced.");
                }

                DamageOverhaulMod.LOGGER.info("Loaded {} entity resistances.", RESISTANCE_CACHE.size());
            }
        } catch (Exception e) {
            DamageOverhaulMod.LOGGER.error("Failed to load resistance config", e);
        }
    }

    /**
     * Fills RESISTANCE_CACHE for every registered entity type and writes it. The calling loader
     * then reads the file back.
     */
    private static void generateDefaultResistanceConfig() {
        for (EntityType<?> type : BuiltInRegistries.f_256780_) {
            ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(type);
            if (id == null) continue;
            Map<String, Float> modifierMap = new HashMap<>();
            Map<String, Float> defaults = DEFAULT_ENTITY_RESISTANCES.get(id.m_135815_());
            for (String dmg : damageTypes) {
                modifierMap.put(dmg, defaults != null ? defaults.getOrDefault(dmg, 0.0f) : 0.0f);
            }
            EntityResistance er = new EntityResistance();
            er.displayName = id.m_135815_();
            er.translationKey = type.m_20675_();
            er.modifiers = modifierMap;
            RESISTANCE_CACHE.put(id, er);
        }
        saveResistanceConfig();
    }

    /**
     * Writes only current damage types, with 0.0 for any missing value. Entity order follows the
     * HashMap, not the registry.
     */
    private static void saveResistanceConfig() {
        JsonObject root = new JsonObject();
        root.addProperty("_schema_version", CONFIG_SCHEMA_VERSION);
        JsonObject entityMap = new JsonObject();
        for (Map.Entry<ResourceLocation, EntityResistance> entry : RESISTANCE_CACHE.entrySet()) {
            ResourceLocation id = entry.getKey();
            EntityResistance er = entry.getValue();
            JsonObject entityData = new JsonObject();
            entityData.addProperty("display_name", er.displayName);
            entityData.addProperty("translation_key", er.translationKey);
            JsonObject modifiers = new JsonObject();
            for (String type : damageTypes) {
                modifiers.addProperty(type, er.modifiers.getOrDefault(type, 0.0f));
            }
            entityData.add("modifiers", modifiers);
            entityMap.add(id.toString(), entityData);
        }
        root.add("entity_resistances", entityMap);
        try (Writer writer = new OutputStreamWriter(Files.newOutputStream(RESISTANCE_FILE), StandardCharsets.UTF_8)) {
            GSON.toJson(root, writer);
        } catch (IOException e) {
            DamageOverhaulMod.LOGGER.error("Failed to save resistance config", e);
        }
    }

    /**
     * Same flow as the resistance loader, plus the auto_learn_ranged_weapons switch, and registry
     * padding for items that get a default distribution.
     */
    private static void loadOrCreateWeaponConfig() {
        try {
            if (!Files.exists(WEAPON_FILE)) {
                generateDefaultWeaponConfig();
                DamageOverhaulMod.LOGGER.info("Generated default weapon config: {}", WEAPON_FILE);
            }
            try (Reader reader = new InputStreamReader(Files.newInputStream(WEAPON_FILE), StandardCharsets.UTF_8)) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                JsonObject weapons = root.getAsJsonObject("weapon_distributions");
                WEAPON_CACHE.clear();

                boolean needUpdate = false;

                // 检查 schema 版本
                if (checkSchemaVersion(root, "weapon_distributions.json")) needUpdate = true;

                // 读取/补全全局开关：是否自动学习弓/弩远程武器
                if (root.has("auto_learn_ranged_weapons")) {
                    // A missing key reads as true and forces a rewrite, so the switch appears in
                    // the file after the first load.
                    autoLearnRangedWeapons = root.get("auto_learn_ranged_weapons").getAsBoolean();
                } else {
                    autoLearnRangedWeapons = true; // 默认开启
                    needUpdate = true;
                }

                if (weapons != null) {
                    for (Map.Entry<String, JsonElement> entry : weapons.entrySet()) {
                        // A key that is not a valid resource location skips only this entry.
                        ResourceLocation id = parseConfigId(entry.getKey(), "weapon_distributions.json");
                        if (id == null) continue;
                        JsonObject data = entry.getValue().getAsJsonObject();
                        String displayName = data.has("display_name") ? data.get("display_name").getAsString() : id.m_135815_();
                        JsonObject dist = data.getAsJsonObject("damage_distribution");
                        if (dist == null) {
                            dist = new JsonObject();
                            data.add("damage_distribution", dist);
                        }

                        // 移除已删除的伤害类型键（schema 迁移）
                        Set<String> toRemove = new HashSet<>();
                        for (String key : dist.keySet()) {
                            if (!damageTypes.contains(key)) toRemove.add(key);
                        }
                        for (String key : toRemove) {
                            dist.remove(key);
                            logMigration("weapon_distributions.json: 武器 " + id + " 移除已删除的伤害类型 '" + key + "'");
                            needUpdate = true;
                        }

                        for (String type : damageTypes) {
                            if (!dist.has(type)) {
                                dist.addProperty(type, 0.0f);
                                needUpdate = true;
                            }
                        }
                        Map<String, Float> distMap = new HashMap<>();
                        for (String type : damageTypes) {
                            distMap.put(type, dist.get(type).getAsFloat());
                        }
                        WeaponDistribution wd = new WeaponDistribution();
                        wd.displayName = displayName;
                        wd.damageDistribution = distMap;
                        WEAPON_CACHE.put(id, wd);
                    }
                }

                // Only items for which getDefaultWeaponDistribution is not null are added: tool
                // and weapon classes, or other items with positive main-hand attack modifiers.
                for (Item item : BuiltInRegistries.f_257033_) {
                    ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(item);
                    if (id == null) continue;
                    Map<String, Float> defaultDist = getDefaultWeaponDistribution(item);
                    if (defaultDist != null && !WEAPON_CACHE.containsKey(id)) {
                        Map<String, Float> distMap = new HashMap<>();
                        for (String type : damageTypes) {
                            distMap.put(type, defaultDist.getOrDefault(type, 0.0f));
                        }
                        WeaponDistribution wd = new WeaponDistribution();
                        wd.displayName = id.m_135815_();
                        wd.damageDistribution = distMap;
                        WEAPON_CACHE.put(id, wd);
                        logMigration("weapon_distributions.json: 新增武器 " + id);
                        needUpdate = true;
                    }
                }

                if (needUpdate) {
                    backupBeforeSave(WEAPON_FILE, "weapon config migration");
                    saveWeaponConfig();
                    DamageOverhaulMod.LOGGER.info("Weapon config synced.");
                }

                DamageOverhaulMod.LOGGER.info("Loaded {} weapon distributions.", WEAPON_CACHE.size());
            }
        } catch (Exception e) {
            DamageOverhaulMod.LOGGER.error("Failed to load weapon config", e);
        }
    }

    /**
     * Populates WEAPON_CACHE for qualifying registry items and writes the file. The loader then
     * reads it back.
     */
    private static void generateDefaultWeaponConfig() {
        for (Item item : BuiltInRegistries.f_257033_) {
            ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(item);
            if (id == null) continue;
            Map<String, Float> defaultDist = getDefaultWeaponDistribution(item);
            if (defaultDist == null) continue;
            Map<String, Float> distMap = new HashMap<>();
            for (String type : damageTypes) {
                distMap.put(type, defaultDist.getOrDefault(type, 0.0f));
            }
            WeaponDistribution wd = new WeaponDistribution();
            wd.displayName = id.m_135815_();
            wd.damageDistribution = distMap;
            WEAPON_CACHE.put(id, wd);
        }
        saveWeaponConfig();
    }

    /**
     * Writes the auto-learn switch plus one row per cached weapon over the current damage types.
     */
    private static void saveWeaponConfig() {
        JsonObject root = new JsonObject();
        root.addProperty("_schema_version", CONFIG_SCHEMA_VERSION);
        // 全局开关：是否自动学习弓/弩远程武器
        root.addProperty("auto_learn_ranged_weapons", autoLearnRangedWeapons);
        JsonObject weaponMap = new JsonObject();
        for (Map.Entry<ResourceLocation, WeaponDistribution> entry : WEAPON_CACHE.entrySet()) {
            ResourceLocation id = entry.getKey();
            WeaponDistribution wd = entry.getValue();
            JsonObject weaponData = new JsonObject();
            weaponData.addProperty("display_name", wd.displayName);
            JsonObject dist = new JsonObject();
            for (String type : damageTypes) {
                dist.addProperty(type, wd.damageDistribution.getOrDefault(type, 0.0f));
            }
            weaponData.add("damage_distribution", dist);
            weaponMap.add(id.toString(), weaponData);
        }
        root.add("weapon_distributions", weaponMap);
        try (Writer writer = new OutputStreamWriter(Files.newOutputStream(WEAPON_FILE), StandardCharsets.UTF_8)) {
            GSON.toJson(root, writer);
        } catch (IOException e) {
            DamageOverhaulMod.LOGGER.error("Failed to save weapon config", e);
        }
    }

    // ==================== 方块源性伤害分布配置（block_distributions.json） ====================
    // 自动学习时为首次出现的方块登记一条占位项：use_default=true、damage_distribution 全 0。

    private static void loadOrCreateBlockDistConfig() {
        try {
            if (!Files.exists(BLOCK_DIST_FILE)) {
                // With no file, the current switch and whatever BLOCK_DIST_CACHE holds are
                // written, and the method returns without reading.
                saveBlockDistConfig(); // 生成空配置
                DamageOverhaulMod.LOGGER.info("Generated default block distribution config: {}", BLOCK_DIST_FILE);
                return;
            }
            try (Reader reader = new InputStreamReader(Files.newInputStream(BLOCK_DIST_FILE), StandardCharsets.UTF_8)) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                BLOCK_DIST_CACHE.clear();

                boolean needUpdate = false;

                // 检查 schema 版本
                if (checkSchemaVersion(root, "block_distributions.json")) needUpdate = true;

                if (root.has("auto_learn_block_damage")) {
                    autoLearnBlockDamage = root.get("auto_learn_block_damage").getAsBoolean();
                } else {
                    autoLearnBlockDamage = true;
                    needUpdate = true;
                }

                if (root.has("block_distributions") && root.get("block_distributions").isJsonObject()) {
                    JsonObject blocks = root.getAsJsonObject("block_distributions");
                    for (Map.Entry<String, JsonElement> entry : blocks.entrySet()) {
                        // Each entry is parsed on its own. A bad id or value logs a warning and
                        // skips only that block, and the skipped entry is lost if the file is
                        // rewritten.
                        try {
                            ResourceLocation blockId = new ResourceLocation(entry.getKey());
                            JsonObject data = entry.getValue().getAsJsonObject();
                            BlockDistEntry bd = new BlockDistEntry();
                            // Missing use_default reads as true.
                            bd.useDefault = !data.has("use_default") || data.get("use_default").getAsBoolean();
                            if (data.has("damage_distribution") && data.get("damage_distribution").isJsonObject()) {
                                JsonObject dist = data.getAsJsonObject("damage_distribution");
                                for (String type : damageTypes) {
                                    // Types missing from damage_distribution become 0.0. Types not
                                    // configured are ignored rather than logged.
                                    bd.damageDistribution.put(type, dist.has(type) ? dist.get(type).getAsFloat() : 0.0f);
                                }
                            } else {
                                for (String type : damageTypes) bd.damageDistribution.put(type, 0.0f);
                            }
                            BLOCK_DIST_CACHE.put(blockId, bd);
                        } catch (Exception ex) {
                            // 格式不正确的条目跳过
                            DamageOverhaulMod.LOGGER.warn("Block distribution '{}' is malformed, skipped: {}", entry.getKey(), ex.getMessage());
                        }
                    }
                }

                // Unlike the other loaders, padding missing damage types here does not set
                // needUpdate, so those zeros reach the file only when something else forces a
                // save.
                if (needUpdate) {
                    backupBeforeSave(BLOCK_DIST_FILE, "block distribution migration");
                    saveBlockDistConfig();
                }
                DamageOverhaulMod.LOGGER.info("Loaded {} block distributions.", BLOCK_DIST_CACHE.size());
            }
        } catch (Exception e) {
            DamageOverhaulMod.LOGGER.error("Failed to load block distribution config", e);
        }
    }

    /**
     * Writes use_default and a full row over current types for every block, in insertion order
     * because the cache is a LinkedHashMap.
     */
    private static void saveBlockDistConfig() {
        JsonObject root = new JsonObject();
        root.addProperty("_schema_version", CONFIG_SCHEMA_VERSION);
        root.addProperty("auto_learn_block_damage", autoLearnBlockDamage);
        JsonObject blocks = new JsonObject();
        for (Map.Entry<ResourceLocation, BlockDistEntry> entry : BLOCK_DIST_CACHE.entrySet()) {
            JsonObject data = new JsonObject();
            data.addProperty("use_default", entry.getValue().useDefault);
            JsonObject dist = new JsonObject();
            for (String type : damageTypes) {
                dist.addProperty(type, entry.getValue().damageDistribution.getOrDefault(type, 0.0f));
            }
            data.add("damage_distribution", dist);
            blocks.add(entry.getKey().toString(), data);
        }
        root.add("block_distributions", blocks);
        try (Writer writer = new OutputStreamWriter(Files.newOutputStream(BLOCK_DIST_FILE), StandardCharsets.UTF_8)) {
            GSON.toJson(root, writer);
        } catch (IOException e) {
            DamageOverhaulMod.LOGGER.error("Failed to save block distribution config", e);
        }
    }

    /** 自动学习：首次命中方块时登记一条 use_default=true、全 0 的占位项并落盘。已存在返回 false */
    public static boolean addLearnedBlock(ResourceLocation blockId) {
        // Returns false for null or already-known ids without touching the file. Otherwise the
        // file is written at once, on whatever thread calls this.
        if (blockId == null || BLOCK_DIST_CACHE.containsKey(blockId)) return false;
        BlockDistEntry bd = new BlockDistEntry();
        bd.useDefault = true;
        for (String type : damageTypes) bd.damageDistribution.put(type, 0.0f);
        BLOCK_DIST_CACHE.put(blockId, bd);
        logMigration("block_distributions.json: 自动学习方块源性伤害方块 " + blockId
                + "（use_default=true；改为 false 并填写 damage_distribution 即可接管）");
        // backupBeforeSave keeps only the first copy per session folder, so repeated learning in
        // one session preserves the file as it was at the start.
        backupBeforeSave(BLOCK_DIST_FILE, "auto learn block damage");
        saveBlockDistConfig();
        DamageOverhaulMod.LOGGER.info("[BlockDist] 自动学习方块源性伤害方块: {}（use_default=true）", blockId);
        return true;
    }

    /** 取方块分布条目；不存在返回 null */
    public static BlockDistEntry getBlockDistEntry(ResourceLocation blockId) {
        // Null for blocks never learned or listed, so callers can tell unknown blocks apart from
        // entries with use_default true.
        return BLOCK_DIST_CACHE.get(blockId);
    }

    /** 全局开关：是否自动学习方块源性伤害方块 */
    public static boolean isAutoLearnBlockDamage() {
        return autoLearnBlockDamage;
    }

    // ==================== 辅助方法 ====================

    private static Map<String, Float> getDefaultWeaponDistribution(Item item) {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(item);
        if (id == null) return null;
        boolean isTraditionalWeapon = item instanceof SwordItem || item instanceof AxeItem ||
                item instanceof BowItem || item instanceof CrossbowItem || item instanceof TridentItem ||
                item instanceof PickaxeItem || item instanceof ShovelItem || item instanceof HoeItem;
        // Example: a non-tool item with main-hand modifiers summing to 3 gets blunt 1.0, while a
        // stick with none returns null.
        if (!isTraditionalWeapon) {
            float attackDamage = getItemAttackDamage(item);
            if (attackDamage <= 0) return null;
            Map<String, Float> dist = new HashMap<>();
            dist.put("blunt", 1.0f);
            return dist;
        }
        boolean isVanilla = "minecraft".equals(id.m_135827_());
        // Tools and weapons from other namespaces get blunt 1.0. Only minecraft items get the
        // per-class splits below.
        if (!isVanilla) {
            Map<String, Float> dist = new HashMap<>();
            dist.put("blunt", 1.0f);
            return dist;
        }
        Map<String, Float> dist = new HashMap<>();
        // Example: a vanilla sword gives slashing 0.7 and piercing 0.3, and a pickaxe gives
        // piercing 0.5 and blunt 0.5. Types absent here become 0 during padding.
        if (item instanceof SwordItem) {
            dist.put("slashing", 0.7f);
            dist.put("piercing", 0.3f);
        } else if (item instanceof AxeItem) {
            dist.put("blunt", 1.0f);
        } else if (item instanceof BowItem || item instanceof CrossbowItem) {
            dist.put("piercing", 1.0f);
        } else if (item instanceof TridentItem) {
            dist.put("piercing", 1.0f);
        } else if (item instanceof PickaxeItem) {
            dist.put("piercing", 0.5f);
            dist.put("blunt", 0.5f);
        } else if (item instanceof ShovelItem) {
            dist.put("blunt", 1.0f);
        } else if (item instanceof HoeItem) {
            dist.put("slashing", 1.0f);
        }
        return dist;
    }

    /**
     * Builds a fresh ItemStack and sums the amounts of its main-hand modifiers for
     * Attributes.f_22281_. The operation of each modifier is ignored, so amounts are added as
     * plain numbers.
     */
    private static float getItemAttackDamage(Item item) {
        ItemStack stack = new ItemStack(item);
        Multimap<Attribute, AttributeModifier> mods = stack.m_41638_(EquipmentSlot.MAINHAND);
        float damage = 0;
        for (AttributeModifier mod : mods.get(Attributes.f_22281_)) {
            damage += mod.m_22218_();
        }
        return damage;
    }

    /**
     * Same flow as the weapon loader, but keyed by entity type and padded with every registered
     * entity type.
     */
    private static void loadOrCreateUnarmedConfig() {
        try {
            if (!Files.exists(UNARMED_FILE)) {
                generateDefaultUnarmedConfig();
                DamageOverhaulMod.LOGGER.info("Generated default unarmed config: {}", UNARMED_FILE);
            }
            try (Reader reader = new InputStreamReader(Files.newInputStream(UNARMED_FILE), StandardCharsets.UTF_8)) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                JsonObject unarmed = root.getAsJsonObject("unarmed_distributions");
                UNARMED_CACHE.clear();
                boolean needUpdate = false;

                if (checkSchemaVersion(root, "unarmed_distributions.json")) needUpdate = true;

                if (unarmed != null) {
                    for (Map.Entry<String, JsonElement> entry : unarmed.entrySet()) {
                        // A key that is not a valid resource location skips only this entry.
                        ResourceLocation id = parseConfigId(entry.getKey(), "unarmed_distributions.json");
                        if (id == null) continue;
                        JsonObject data = entry.getValue().getAsJsonObject();
                        String displayName = data.has("display_name") ? data.get("display_name").getAsString() : id.m_135815_();
                        JsonObject dist = data.getAsJsonObject("damage_distribution");
                        if (dist == null) {
                            dist = new JsonObject();
                            data.add("damage_distribution", dist);
                        }
                        Set<String> toRemove = new HashSet<>();
                        for (String key : dist.keySet()) {
                            if (!damageTypes.contains(key)) {
                                toRemove.add(key);
                            }
                        }
                        for (String key : toRemove) {
                            dist.remove(key);
                            logMigration("unarmed_distributions.json: 实体 " + id + " 移除已删除的伤害类型 '" + key + "'");
                            needUpdate = true;
                        }
                        for (String type : damageTypes) {
                            if (!dist.has(type)) {
                                dist.addProperty(type, 0.0f);
                                needUpdate = true;
                            }
                        }
                        Map<String, Float> distMap = new HashMap<>();
                        for (String type : damageTypes) {
                            distMap.put(type, dist.get(type).getAsFloat());
                        }
                        WeaponDistribution wd = new WeaponDistribution();
                        wd.displayName = displayName;
                        wd.damageDistribution = distMap;
                        UNARMED_CACHE.put(id, wd);
                    }
                }

                for (EntityType<?> type : BuiltInRegistries.f_256780_) {
                    ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(type);
                    if (id != null && !UNARMED_CACHE.containsKey(id)) {
                        Map<String, Float> defaults = DEFAULT_UNARMED_DISTRIBUTIONS.get(id.m_135815_());
                        Map<String, Float> distMap = new HashMap<>();
                        for (String dmg : damageTypes) {
                            // A type listed in DEFAULT_UNARMED_DISTRIBUTIONS takes that value.
                            // Otherwise blunt gets 1.0 and every other type 0. Example: a zombie
                            // gets blunt 1.0, and a spider gets piercing 0.7 and blunt 0.3.
                            distMap.put(dmg, defaults != null ? defaults.getOrDefault(dmg, "blunt".equals(dmg) ? 1.0f : 0.0f) 
                                                              : ("blunt".equals(dmg) ? 1.0f : 0.0f));
                        }
                        WeaponDistribution wd = new WeaponDistribution();
                        wd.displayName = id.m_135815_();
                        wd.damageDistribution = distMap;
                        UNARMED_CACHE.put(id, wd);
                        logMigration("unarmed_distributions.json: 新增实体 " + id);
                        needUpdate = true;
                    }
                }

                if (needUpdate) {
                    backupBeforeSave(UNARMED_FILE, "unarmed config migration");
                    saveUnarmedConfig();
                    DamageOverhaulMod.LOGGER.info("Unarmed config synced.");
                }
                DamageOverhaulMod.LOGGER.info("Loaded {} unarmed distributions.", UNARMED_CACHE.size());
            }
        } catch (Exception e) {
            DamageOverhaulMod.LOGGER.error("Failed to load unarmed config", e);
        }
    }

    /**
     * Builds a row for every registered entity type with the same defaults rule as the padding
     * loop, then writes the file.
     */
    private static void generateDefaultUnarmedConfig() {
        for (EntityType<?> type : BuiltInRegistries.f_256780_) {
            ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(type);
            if (id == null) continue;
            Map<String, Float> defaults = DEFAULT_UNARMED_DISTRIBUTIONS.get(id.m_135815_());
            Map<String, Float> distMap = new HashMap<>();
            for (String dmg : damageTypes) {
                distMap.put(dmg, defaults != null ? defaults.getOrDefault(dmg, "blunt".equals(dmg) ? 1.0f : 0.0f) 
                                                  : ("blunt".equals(dmg) ? 1.0f : 0.0f));
            }
            WeaponDistribution wd = new WeaponDistribution();
            wd.displayName = id.m_135815_();
            wd.damageDistribution = distMap;
            UNARMED_CACHE.put(id, wd);
        }
        saveUnarmedConfig();
    }

    /**
     * Missing types are written as 0. Entity order follows the HashMap.
     */
    private static void saveUnarmedConfig() {
        JsonObject root = new JsonObject();
        root.addProperty("_schema_version", CONFIG_SCHEMA_VERSION);
        JsonObject unarmedMap = new JsonObject();
        for (Map.Entry<ResourceLocation, WeaponDistribution> entry : UNARMED_CACHE.entrySet()) {
            ResourceLocation id = entry.getKey();
            WeaponDistribution wd = entry.getValue();
            JsonObject data = new JsonObject();
            data.addProperty("display_name", wd.displayName);
            JsonObject dist = new JsonObject();
            for (String type : damageTypes) {
                dist.addProperty(type, wd.damageDistribution.getOrDefault(type, 0f));
            }
            data.add("damage_distribution", dist);
            unarmedMap.add(id.toString(), data);
        }
        root.add("unarmed_distributions", unarmedMap);
        try (Writer writer = new OutputStreamWriter(Files.newOutputStream(UNARMED_FILE), StandardCharsets.UTF_8)) {
            GSON.toJson(root, writer);
        } catch (IOException e) {
            DamageOverhaulMod.LOGGER.error("Failed to save unarmed config", e);
        }
    }

    /**
     * Same flow as the weapon loader, but over the resistances key and padded only with registry
     * items that are ArmorItem.
     */
    private static void loadOrCreateArmorConfig() {
        try {
            if (!Files.exists(ARMOR_FILE)) {
                generateDefaultArmorConfig();
                DamageOverhaulMod.LOGGER.info("Generated default armor config: {}", ARMOR_FILE);
            }
            try (Reader reader = new InputStreamReader(Files.newInputStream(ARMOR_FILE), StandardCharsets.UTF_8)) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                JsonObject armors = root.getAsJsonObject("armor_resistances");
                ARMOR_CACHE.clear();
                boolean needUpdate = false;

                if (checkSchemaVersion(root, "armor_resistances.json")) needUpdate = true;

                if (armors != null) {
                    for (Map.Entry<String, JsonElement> entry : armors.entrySet()) {
                        // A key that is not a valid resource location skips only this entry.
                        ResourceLocation id = parseConfigId(entry.getKey(), "armor_resistances.json");
                        if (id == null) continue;
                        JsonObject data = entry.getValue().getAsJsonObject();
                        String displayName = data.has("display_name") ? data.get("display_name").getAsString() : id.m_135815_();
                        JsonObject res = data.getAsJsonObject("resistances");
                        if (res == null) {
                            res = new JsonObject();
                            data.add("resistances", res);
                        }
                        Set<String> toRemove = new HashSet<>();
                        for (String key : res.keySet()) {
                            if (!damageTypes.contains(key)) {
                                toRemove.add(key);
                            }
                        }
                        for (String key : toRemove) {
                            res.remove(key);
                            logMigration("armor_resistances.json: 护甲 " + id + " 移除已删除的伤害类型 '" + key + "'");
                            needUpdate = true;
                        }
                        for (String type : damageTypes) {
                            if (!res.has(type)) {
                                res.addProperty(type, 0f);
                                needUpdate = true;
                            }
                        }
                        Map<String, Float> resMap = new HashMap<>();
                        for (String type : damageTypes) {
                            resMap.put(type, res.get(type).getAsFloat());
                        }
                        ArmorResistance ar = new ArmorResistance();
                        ar.displayName = displayName;
                        ar.resistances = resMap;
                        ARMOR_CACHE.put(id, ar);
                    }
                }

                for (Item item : BuiltInRegistries.f_257033_) {
                    ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(item);
                    if (id != null && item instanceof ArmorItem && !ARMOR_CACHE.containsKey(id)) {
                        // Example: a vanilla diamond chestplate gets slashing 10, blunt 8,
                        // piercing 10 and magic 2, and every other type 0.
                        Map<String, Float> defaultRes = getDefaultArmorResistance(item, id);
                        if (defaultRes == null) continue;
                        Map<String, Float> resMap = new HashMap<>();
                        for (String type : damageTypes) {
                            resMap.put(type, defaultRes.getOrDefault(type, 0f));
                        }
                        ArmorResistance ar = new ArmorResistance();
                        ar.displayName = id.m_135815_();
                        ar.resistances = resMap;
                        ARMOR_CACHE.put(id, ar);
                        logMigration("armor_resistances.json: 新增护甲 " + id);
                        needUpdate = true;
                    }
                }

                if (needUpdate) {
                    backupBeforeSave(ARMOR_FILE, "armor config migration");
                    saveArmorConfig();
                    DamageOverhaulMod.LOGGER.info("Armor config synced.");
                }
                DamageOverhaulMod.LOGGER.info("Loaded {} armor resistances.", ARMOR_CACHE.size());
            }
        } catch (Exception e) {
            DamageOverhaulMod.LOGGER.error("Failed to load armor config", e);
        }
    }

    /**
     * Builds rows only for ArmorItem registry entries, then writes the file.
     */
    private static void generateDefaultArmorConfig() {
        for (Item item : BuiltInRegistries.f_257033_) {
            ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(item);
            if (id == null || !(item instanceof ArmorItem)) continue;
            Map<String, Float> defaultRes = getDefaultArmorResistance(item, id);
            if (defaultRes == null) continue;
            Map<String, Float> resMap = new HashMap<>();
            for (String type : damageTypes) {
                resMap.put(type, defaultRes.getOrDefault(type, 0f));
            }
            ArmorResistance ar = new ArmorResistance();
            ar.displayName = id.m_135815_();
            ar.resistances = resMap;
            ARMOR_CACHE.put(id, ar);
        }
        saveArmorConfig();
    }

    /**
     * Writes one resistances object per armor, covering every current damage type.
     */
    private static void saveArmorConfig() {
        JsonObject root = new JsonObject();
        root.addProperty("_schema_version", CONFIG_SCHEMA_VERSION);
        JsonObject armorMap = new JsonObject();
        for (Map.Entry<ResourceLocation, ArmorResistance> entry : ARMOR_CACHE.entrySet()) {
            ResourceLocation id = entry.getKey();
            ArmorResistance ar = entry.getValue();
            JsonObject armorData = new JsonObject();
            armorData.addProperty("display_name", ar.displayName);
            JsonObject res = new JsonObject();
            for (String type : damageTypes) {
                res.addProperty(type, ar.resistances.getOrDefault(type, 0f));
            }
            armorData.add("resistances", res);
            armorMap.add(id.toString(), armorData);
        }
        root.add("armor_resistances", armorMap);
        try (Writer writer = new OutputStreamWriter(Files.newOutputStream(ARMOR_FILE), StandardCharsets.UTF_8)) {
            GSON.toJson(root, writer);
        } catch (IOException e) {
            DamageOverhaulMod.LOGGER.error("Failed to save armor config", e);
        }
    }

    /**
     * Returns null for anything that is not an ArmorItem. Armor outside the minecraft namespace
     * gets 10 for every configured type.
     */
    private static Map<String, Float> getDefaultArmorResistance(Item item, ResourceLocation id) {
        if (item instanceof ArmorItem armor) {
            boolean isVanilla = "minecraft".equals(id.m_135827_());
            if (!isVanilla) {
                Map<String, Float> res = new HashMap<>();
                for (String type : damageTypes) res.put(type, 10f);
                return res;
            }
            ArmorMaterial material = armor.m_40401_();
            EquipmentSlot slot = armor.m_266204_().m_266308_();
            // Only the four armor slots have multipliers. Any other slot yields 0, so every
            // material value computed below becomes 0.
            float slotMultiplier = switch (slot) {
                case HEAD -> 0.4f;
                case CHEST -> 1.0f;
                case LEGS -> 0.8f;
                case FEET -> 0.4f;
                default -> 0f;
            };
            Map<String, Float> res = new HashMap<>();
            // A vanilla-namespace item whose material is not an ArmorMaterials constant gets 10
            // for every configured type.
            if (material instanceof ArmorMaterials vanillaMat) {
                float physicalBase = switch (vanillaMat) {
                    case NETHERITE -> 12f;
                    case DIAMOND -> 10f;
                    case IRON -> 8f;
                    case GOLD -> 6f;
                    case CHAIN -> 7f;
                    case LEATHER -> 5f;
                    case TURTLE -> 6f;
                    default -> 4f;
                };
                // Example: an iron helmet gets 8 × 0.4 = 3.2 for slashing and piercing, and 3.2 ×
                // 0.8 = 2.56 for blunt.
                float physVal = physicalBase * slotMultiplier;
                res.put("slashing", physVal);
                res.put("blunt", physVal * 0.8f);
                res.put("piercing", physVal);
                // Extra elemental values per material. Chain and any other material get none. Keys
                // such as fire are filtered later by the padding loops if that type is not
                // configured.
                switch (vanillaMat) {
                    case LEATHER -> res.put("fire", 5f * slotMultiplier);
                    case GOLD -> res.put("magic", 6f * slotMultiplier);
                    case DIAMOND -> res.put("magic", 2f * slotMultiplier);
                    case NETHERITE -> {
                        res.put("fire", 4f * slotMultiplier);
                        res.put("magic", 2f * slotMultiplier);
                    }
                    case TURTLE -> res.put("fire", 3f * slotMultiplier);
                }
            } else {
                for (String type : damageTypes) res.put(type, 10f);
            }
            return res;
        }
        return null;
    }

    // ==================== 远程伤害分布配置 ====================

    private static void loadOrCreateRangedConfig() {
        try {
            if (!Files.exists(RANGED_FILE)) {
                // With no file, the source is reset to projectile, defaults and a registry scan
                // are written, and the method returns without reading.
                rangedDamageSource = "projectile";
                generateDefaultProjectileConfig();
                DamageOverhaulMod.LOGGER.info("Generated default ranged config: {}", RANGED_FILE);
                return;
            }

            try (Reader reader = new InputStreamReader(Files.newInputStream(RANGED_FILE), StandardCharsets.UTF_8)) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                boolean needUpdate = false;

                // schema & field checks
                if (checkSchemaVersion(root, "ranged_config.json")) needUpdate = true;
                if (checkFieldExists(root, "ranged_damage_source", "ranged_config.json", "projectile")) needUpdate = true;
                if (checkFieldExists(root, "projectile_distributions", "ranged_config.json", "{}")) needUpdate = true;

                // 读取远程伤害来源（验证有效性）
                rangedDamageSource = root.has("ranged_damage_source") ? root.get("ranged_damage_source").getAsString() : "projectile";
                if (!"weapon".equals(rangedDamageSource) && !"projectile".equals(rangedDamageSource)) {
                    rangedDamageSource = "projectile";
                    logMigration("ranged_config.json: ranged_damage_source 值无效，已重置为 'projectile'");
                    needUpdate = true;
                }

                JsonObject projectiles = root.getAsJsonObject("projectile_distributions");
                PROJECTILE_CACHE.clear();
                if (projectiles != null) {
                    for (Map.Entry<String, JsonElement> entry : projectiles.entrySet()) {
                        // A key that is not a valid resource location skips only this entry.
                        ResourceLocation id = parseConfigId(entry.getKey(), "ranged_config.json");
                        if (id == null) continue;
                        // A non-object value throws and sends the whole file to the catch.
                        JsonObject projObj = entry.getValue().getAsJsonObject();
                        if (projObj == null){ projObj = new JsonObject(); needUpdate = true; }

                        // ---------- follow_default ----------
                        boolean computedDefault = defaultFollowDefaultFor(id);
                        boolean followDefault = computedDefault;
                        if (projObj.has("follow_default")) {
                            followDefault = projObj.get("follow_default").getAsBoolean();
                        } else {
                            logMigration("ranged_config.json: 射弹 " + id + " 缺少 follow_default 字段，已按规则设为 " + computedDefault
                                    + " (" + (computedDefault ? "遵循全局默认" : "拒绝默认=武器来源：两用物品") + ")");
                            needUpdate = true;
                        }

                        // ---------- damage_distribution ----------
                        JsonObject dist = projObj.has("damage_distribution") ? projObj.getAsJsonObject("damage_distribution") : null;
                        if (dist == null) {
                            boolean hasOldFormat = false;
                            for (String type : damageTypes) { if (projObj.has(type)) { hasOldFormat = true; break; } }
                            // The older format put type keys directly on the projectile object.
                            // That object is then used as the distribution, and non-type keys are
                            // removed by the cleanup below.
                            if (hasOldFormat) { dist = projObj; logMigration("ranged_config.json: 射弹 " + id + " 为旧格式，已迁移为新格式 (follow_default=" + computedDefault + ", " + (computedDefault ? "遵循全局默认" : "两用物品=武器来源") + ")"); needUpdate = true; }
                            else { dist = new JsonObject(); needUpdate = true; }
                        }
                        Set<String> toRemove = new HashSet<>();
                        for (String key : dist.keySet()) { if (!damageTypes.contains(key)) toRemove.add(key); }
                        for (String key : toRemove) { dist.remove(key); logMigration("ranged_config.json: 射弹 " + id + " 移除已删除的伤害类型 '" + key + "'"); needUpdate = true; }
                        for (String type : damageTypes) { if (!dist.has(type)) { dist.addProperty(type, 0.0f); needUpdate = true; } }

                        Map<String, Float> distMap = new HashMap<>();
                        // Every current type is present by now, so a value that is not a number is
                        // the only failure left here.
                        for (String type : damageTypes) distMap.put(type, dist.get(type).getAsFloat());
                        PROJECTILE_CACHE.put(id, new ProjectileConfig(followDefault, distMap));
                    }
                }

                // 补全默认条目
                for (Map.Entry<String, Map<String, Float>> e : getDefaultProjectileDistributions().entrySet()) {
                    ResourceLocation id = new ResourceLocation(e.getKey());
                    if (!PROJECTILE_CACHE.containsKey(id)) {
                        Map<String, Float> distMap = new HashMap<>();
                        for (String type : damageTypes) distMap.put(type, e.getValue().getOrDefault(type, 0.0f));
                        boolean fd = defaultFollowDefaultFor(id);
                        PROJECTILE_CACHE.put(id, new ProjectileConfig(fd, distMap));
                        logMigration("ranged_config.json: 新增默认射弹 " + id + " (follow_default=" + fd + ", " + (fd ? "遵循全局默认" : "两用物品→武器来源") + ")");
                        needUpdate = true;
                    }
                }

                // 注册表中存在但 config 中缺失的射弹：自动读取默认分布加入
                if (scanRegistryForProjectiles()) needUpdate = true;
                
                if(needUpdate){
                    backupBeforeSave(RANGED_FILE, "ranged config migration");
                    saveRangedConfig();
                    DamageOverhaulMod.LOGGER.info("Ranged config migrated and saved.");
                }

                DamageOverhaulMod.LOGGER.info("Loaded ranged config: source={}, {} projectiles.", rangedDamageSource, PROJECTILE_CACHE.size());
            }
        } catch (Exception e) {
            DamageOverhaulMod.LOGGER.error("Failed to load ranged config", e);
        }
    }

    /**
     * 扫描注册表中所有 EntityType，将未在 PROJECTILE_CACHE 中存在的射弹类型
     * 按默认分布加入。需要 scanLevel != null 才能创建实体。
     */
    private static boolean scanRegistryForProjectiles() {
        if (scanLevel == null) {
            DamageOverhaulMod.LOGGER.warn("[ConfigMigration] scanLevel 为 null，跳过射弹自动扫描（将在服务器启动后执行）");
            return false;
        }
        boolean added = false;
        for (EntityType<?> type : BuiltInRegistries.f_256780_) {
            ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(type);
            // Ids that failed once are skipped for the rest of the run. No code here clears
            // FAILED_SCAN_IDS, so a reload does not retry them.
            if (id == null || PROJECTILE_CACHE.containsKey(id) || FAILED_SCAN_IDS.contains(id)) continue;
            try {
                // An instance is created only to test its class. It is passed to m_146870_ right
                // after inspection.
                Entity entity = type.m_20615_(scanLevel);
                if (entity instanceof Projectile) {
                    Map<String, Float> defaultDist = getDefaultProjectileDistributionForEntity(entity);
                    Map<String, Float> distMap = new HashMap<>();
                    for (String dmg : damageTypes) distMap.put(dmg, defaultDist.getOrDefault(dmg, 0.0f));
                    boolean fd = defaultFollowDefaultFor(id);
                    PROJECTILE_CACHE.put(id, new ProjectileConfig(fd, distMap));
                    logMigration("ranged_config.json: 自动发现射弹 " + id + " (follow_default=" + fd + ", " + (fd ? "遵循默认" : "两用→武器") + ", 默认分布: " + defaultDist + ")");
                    added = true;
                }
                if (entity != null) entity.m_146870_();
            } catch (Throwable t) {
                // 实体创建失败不应中断服务器启动：记录一次警告后跳过该实体类型
                FAILED_SCAN_IDS.add(id);
                DamageOverhaulMod.LOGGER.warn("[ConfigMigration] 无法检测实体 {} 是否为射弹，本次启动跳过: {}: {}", id, t.getClass().getName(), t.getMessage());
            }
        }
        return added;
    }

    /**
     * Checks run in this order: Fireball gives fire, AbstractArrow gives piercing,
     * ThrowableProjectile gives blunt, and any other projectile gives piercing.
     */
    private static Map<String, Float> getDefaultProjectileDistributionForEntity(Entity entity) {
        Map<String, Float> dist = new HashMap<>();
        if (entity instanceof Fireball) { dist.put("fire", 1.0f); }
        else if (entity instanceof AbstractArrow) { dist.put("piercing", 1.0f); }
        else if (entity instanceof ThrowableProjectile) { dist.put("blunt", 1.0f); }
        else { dist.put("piercing", 1.0f); }
        return dist;
    }

    /**
     * Built fresh on each call. Map.of gives immutable inner maps, which callers only read from.
     */
    private static Map<String, Map<String, Float>> getDefaultProjectileDistributions() {
        Map<String, Map<String, Float>> m = new LinkedHashMap<>();
        m.put("minecraft:arrow", Map.of("piercing", 1.0f));
        m.put("minecraft:spectral_arrow", Map.of("piercing", 1.0f));
        m.put("minecraft:trident", Map.of("piercing", 1.0f));
        m.put("minecraft:snowball", Map.of("blunt", 1.0f));
        m.put("minecraft:egg", Map.of("blunt", 1.0f));
        m.put("minecraft:llama_spit", Map.of("blunt", 1.0f));
        m.put("minecraft:fireball", Map.of("fire", 1.0f));
        m.put("minecraft:small_fireball", Map.of("fire", 1.0f));
        // The dragon fireball is the only mixed default, split evenly between fire and magic.
        m.put("minecraft:dragon_fireball", Map.of("fire", 0.5f, "magic", 0.5f));
        m.put("minecraft:wither_skull", Map.of("dark", 1.0f));
        m.put("minecraft:shulker_bullet", Map.of("piercing", 1.0f));
        m.put("minecraft:eye_of_ender", Map.of("blunt", 1.0f));
        m.put("minecraft:experience_bottle", Map.of("blunt", 1.0f));
        m.put("minecraft:potion", Map.of("magic", 1.0f));
        return m;
    }

    /**
     * Writes built-in rows plus scanned projectiles. With scanLevel still null, only the built-in
     * rows are written.
     */
    private static void generateDefaultProjectileConfig() {
        PROJECTILE_CACHE.clear();
        for (Map.Entry<String, Map<String, Float>> e : getDefaultProjectileDistributions().entrySet()) {
            ResourceLocation id = new ResourceLocation(e.getKey());
            Map<String, Float> distMap = new HashMap<>();
            for (String type : damageTypes) distMap.put(type, e.getValue().getOrDefault(type, 0.0f));
            boolean fd = defaultFollowDefaultFor(id);
            PROJECTILE_CACHE.put(id, new ProjectileConfig(fd, distMap));
        }
        scanRegistryForProjectiles();  // 扫描注册表补充未知射弹
        saveRangedConfig();
    }

    /**
     * Writes the global source, two explanatory strings, and one row per projectile with
     * follow_default and a full distribution.
     */
    private static void saveRangedConfig() {
        JsonObject root = new JsonObject();
        root.addProperty("_schema_version", CONFIG_SCHEMA_VERSION);
        root.addProperty("ranged_damage_source", rangedDamageSource);
        root.addProperty("_comment_ranged_damage_source", "全局默认远程伤害来源：'weapon'=使用武器伤害分布, 'projectile'=使用射弹自身伤害分布");
        root.addProperty("_comment_follow_default", "每个射弹的 follow_default=true 则遵循全局默认, false 则使用与全局相反的来源");
        JsonObject projMap = new JsonObject();
        for (Map.Entry<ResourceLocation, ProjectileConfig> entry : PROJECTILE_CACHE.entrySet()) {
            JsonObject projObj = new JsonObject();
            projObj.addProperty("follow_default", entry.getValue().followDefault);
            JsonObject dist = new JsonObject();
            for (String type : damageTypes) dist.addProperty(type, entry.getValue().damageDistribution.getOrDefault(type, 0.0f));
            projObj.add("damage_distribution", dist);
            projMap.add(entry.getKey().toString(), projObj);
        }
        root.add("projectile_distributions", projMap);
        try (Writer writer = new OutputStreamWriter(Files.newOutputStream(RANGED_FILE), StandardCharsets.UTF_8)) {
            GSON.toJson(root, writer);
        } catch (IOException e) { DamageOverhaulMod.LOGGER.error("Failed to save ranged config", e); }
    }

    // ==================== 特殊机制配置 ====================

    private static void loadOrCreateMechanicsConfig() {
        try {
            if (!Files.exists(MECHANICS_FILE)) {
                deflectionEnabled = true;
                deflectionX = 1.0f / 6.0f;
                deflectionZ = 0.1f;
                debugLoggingEnabled = false;
                deflectionAffectedTypes.clear();
                deflectionAffectedTypes.add("slashing");
                deflectionAffectedTypes.add("blunt");
                deflectionAffectedTypes.add("piercing");
                saveMechanicsConfig();
                DamageOverhaulMod.LOGGER.info("Generated default deflection config: {}", MECHANICS_FILE);
                return;
            }

            try (Reader reader = new InputStreamReader(Files.newInputStream(MECHANICS_FILE), StandardCharsets.UTF_8)) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                boolean needUpdate = false;

                if (checkSchemaVersion(root, "special_mechanics.json")) needUpdate = true;
                if (checkFieldExists(root, "enabled", "special_mechanics.json", true)) needUpdate = true;
                if (checkFieldExists(root, "x_value", "special_mechanics.json", "1/6")) needUpdate = true;
                if (checkFieldExists(root, "z_value", "special_mechanics.json", 0.1f)) needUpdate = true;
                if (checkFieldExists(root, "affected_damage_types", "special_mechanics.json", "[]")) needUpdate = true;
                if (checkFieldExists(root, "enable_debug_logging", "special_mechanics.json", false)) needUpdate = true;

                // Fallbacks match the field defaults, so a field missing from the file behaves as
                // on a fresh install.
                deflectionEnabled = root.has("enabled") ? root.get("enabled").getAsBoolean() : true;
                deflectionX = root.has("x_value") ? root.get("x_value").getAsFloat() : 1.0f / 6.0f;
                deflectionZ = root.has("z_value") ? root.get("z_value").getAsFloat() : 0.1f;
                // A missing enable_debug_logging key reads as false.
                debugLoggingEnabled = root.has("enable_debug_logging") && root.get("enable_debug_logging").getAsBoolean();

                deflectionAffectedTypes.clear();
                if (root.has("affected_damage_types")) {
                    // A non-array value throws and sends the whole file to the catch.
                    for (JsonElement e : root.getAsJsonArray("affected_damage_types")) {
                        String type = e.getAsString();
                        if (damageTypes.contains(type)) deflectionAffectedTypes.add(type);
                        else { logMigration("special_mechanics.json: affected_damage_types 移除已删除的伤害类型 '" + type + "'"); needUpdate = true; }
                    }
                }
                // An empty list is never kept. It returns to slashing, blunt and piercing even if
                // the user emptied it on purpose.
                if (deflectionAffectedTypes.isEmpty()) {
                    deflectionAffectedTypes.add("slashing");
                    deflectionAffectedTypes.add("blunt");
                    deflectionAffectedTypes.add("piercing");
                    logMigration("special_mechanics.json: affected_damage_types 为空，已重置为默认值");
                    needUpdate = true;
                }

                if(needUpdate){
                    backupBeforeSave(MECHANICS_FILE, "mechanics config migration");
                    saveMechanicsConfig();
                    DamageOverhaulMod.LOGGER.info("Mechanics config migrated and saved.");
                }

                DamageOverhaulMod.LOGGER.info("Loaded deflection config: enabled={}, X={}, Z={}, types={}",
                        deflectionEnabled, deflectionX, deflectionZ, deflectionAffectedTypes);
            }
        } catch (Exception e) {
            DamageOverhaulMod.LOGGER.error("Failed to load deflection config", e);
        }
    }

    /**
     * Writes values plus explanatory strings, and the affected types in list order.
     */
    private static void saveMechanicsConfig() {
        JsonObject root = new JsonObject();
        root.addProperty("_schema_version", CONFIG_SCHEMA_VERSION);
        root.addProperty("enabled", deflectionEnabled);
        root.addProperty("x_value", deflectionX);
        root.addProperty("z_value", deflectionZ);
        root.addProperty("_comment_x", "X: 阈值, 默认 1/6. Y=护甲值/伤害值, Y<X时弹开率为0");
        root.addProperty("_comment_z", "Z: 最大弹开率, 默认 0.1 (10%). Y=X时弹开率=Z, Y越大弹开率越低");
        root.addProperty("_comment_formula", "弹开率 = (X / Y) * Z, 弹开后该伤害类型完全免疫");
        root.addProperty("enable_debug_logging", debugLoggingEnabled);
        root.addProperty("_comment_debug", "开启后输出逐事件调试日志（[ProjectileVariant]/[Ranged]/[DamageCalc]/[Enchant]/[BlockDist]）。仅在排查配置时开启，会显著刷屏");
        JsonArray arr = new JsonArray();
        for (String type : deflectionAffectedTypes) arr.add(type);
        root.add("affected_damage_types", arr);
        try (Writer writer = new OutputStreamWriter(Files.newOutputStream(MECHANICS_FILE), StandardCharsets.UTF_8)) {
            GSON.toJson(root, writer);
        } catch (IOException e) { DamageOverhaulMod.LOGGER.error("Failed to save deflection config", e); }
    }

    /** 该伤害类型是否有内置预设饰品贴图（否 → 使用 charm_base_0） */
    private static boolean hasBuiltinTexture(String type) {
        return CHARM_WITH_TEXTURE.contains(type);
    }

    /** 识别旧版默认四帧列表 charm_base_0~3，用于检测并触发迁移 */
    private static boolean isLegacyDefaultFrames(List<String> frames) {
        if (frames.size() != 4) return false;
        return "charm_base_0".equals(frames.get(0)) && "charm_base_1".equals(frames.get(1))
                && "charm_base_2".equals(frames.get(2)) && "charm_base_3".equals(frames.get(3));
    }

    /** 某伤害类型的默认单帧列表：内置类型 → {type}_charm_0，其余 → charm_base_0 */
    private static List<String> defaultFramesFor(String type) {
        return Collections.singletonList(hasBuiltinTexture(type) ? type + "_charm_0" : "charm_base_0");
    }

    /** 单帧播放序列 [0] */
    private static List<Integer> singleOrder() {
        return Collections.singletonList(0);
    }

    /** 为每种当前伤害类型生成一个默认饰品条目 */
    private static void generateDefaultCharmEntries(JsonArray charmsArray) {
        for (String type : damageTypes) {
            JsonObject c = new JsonObject();
            c.addProperty("id", type + "_charm");
            c.addProperty("display_name", type + " 宝石");
            c.addProperty("damage_type", type);
            JsonObject fx = new JsonObject();
            fx.addProperty("attack_damage_bonus", 0.15f);
            fx.addProperty("defense_resistance", 0.10f);
            fx.addProperty("attack_damage_flat", 0);
            fx.addProperty("defense_resistance_flat", 0);
            c.add("effects", fx);
            JsonObject tex = new JsonObject();
            // 内置类型默认一帧 {type}_charm_0，其余类型 charm_base_0
            JsonArray frames = new JsonArray();
            frames.add(defaultFramesFor(type).get(0));
            tex.add("frames", frames);
            JsonArray order = new JsonArray();
            order.add(0);
            tex.add("frame_order", order);
            tex.addProperty("frame_speed", charmDefaultFrameSpeed);
            c.add("texture", tex);
            charmsArray.add(c);
        }
    }

    // ==== 加载逻辑 ====

    /**
     * 加载或生成魔力修复配置，补全缺失字段和注册表中新增的可修复物品。
     */
    private static void loadOrCreateManaRepairConfig() {
        try {
            // With no file, the global switch and default cost are reset and a row is written for
            // every damageable item.
            if (!Files.exists(MANA_REPAIR_FILE)) {
                manaRepairEnabled = false;
                defaultManaPerDurability = 60;
                MANA_REPAIR_CACHE.clear();
                generateDefaultManaRepairConfig();
                DamageOverhaulMod.LOGGER.info("Generated default mana repair config: {}", MANA_REPAIR_FILE);
                return;
            }
            try (Reader reader = new InputStreamReader(Files.newInputStream(MANA_REPAIR_FILE), StandardCharsets.UTF_8)) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                boolean needUpdate = false;

                if (checkSchemaVersion(root, "mana_repair_config.json")) needUpdate = true;
                if (checkFieldExists(root, "enabled", "mana_repair_config.json", false)) needUpdate = true;
                if (checkFieldExists(root, "default_mana_per_durability", "mana_repair_config.json", 60)) needUpdate = true;
                if (checkFieldExists(root, "static_repair_enabled", "mana_repair_config.json", true)) needUpdate = true;
                if (checkFieldExists(root, "static_repair_interval", "mana_repair_config.json", 40)) needUpdate = true;
                if (checkFieldExists(root, "static_repair_per_tick", "mana_repair_config.json", 1)) needUpdate = true;
                if (checkFieldExists(root, "items", "mana_repair_config.json", "{}")) needUpdate = true;

                manaRepairEnabled = root.has("enabled") ? root.get("enabled").getAsBoolean() : false;
                defaultManaPerDurability = root.has("default_mana_per_durability") ?
                        root.get("default_mana_per_durability").getAsInt() : 60;
                staticRepairEnabled = root.has("static_repair_enabled") ?
                        root.get("static_repair_enabled").getAsBoolean() : true;
                staticRepairInterval = root.has("static_repair_interval") ?
                        root.get("static_repair_interval").getAsInt() : 40;
                staticRepairPerTick = root.has("static_repair_per_tick") ?
                        root.get("static_repair_per_tick").getAsInt() : 1;

                JsonObject items = root.getAsJsonObject("items");
                MANA_REPAIR_CACHE.clear();
                if (items != null) {
                    for (Map.Entry<String, JsonElement> entry : items.entrySet()) {
                        // A key that is not a valid resource location skips only this entry.
                        ResourceLocation id = parseConfigId(entry.getKey(), "mana_repair_config.json");
                        if (id == null) continue;
                        JsonObject obj = entry.getValue().getAsJsonObject();
                        boolean enabled = obj.has("enabled") ? obj.get("enabled").getAsBoolean() : false;
                        // A row without mana_per_durability takes defaultManaPerDurability as read
                        // from this same file.
                        int mana = obj.has("mana_per_durability") ?
                                obj.get("mana_per_durability").getAsInt() : defaultManaPerDurability;
                        MANA_REPAIR_CACHE.put(
                                id,
                                new ManaRepairEntry(enabled, mana)
                        );
                    }
                }

                // 补全注册表中新增的可修复物品（保持默认关闭）
                for (Map.Entry<ResourceKey<Item>, Item> itemEntry : BuiltInRegistries.f_257033_.m_6579_()) {
                    ResourceLocation id = itemEntry.getKey().m_135782_();
                    Item item = itemEntry.getValue();
                    // An item counts as repairable when a fresh stack reports max damage above 0.
                    // Non-damageable items are never added.
                    if (item.getMaxDamage(new ItemStack(item)) > 0
                            && !MANA_REPAIR_CACHE.containsKey(id)) {
                        MANA_REPAIR_CACHE.put(id, new ManaRepairEntry(false, defaultManaPerDurability));
                        logMigration("mana_repair_config.json: 新增物品 " + id);
                        needUpdate = true;
                    }
                }

                if (needUpdate) {
                    backupBeforeSave(MANA_REPAIR_FILE, "mana repair config migration");
                    saveManaRepairConfig();
                    DamageOverhaulMod.LOGGER.info("Mana repair config migrated and saved.");
                }
                DamageOverhaulMod.LOGGER.info("Loaded mana repair config: enabled={}, {} items.",
                        manaRepairEnabled, MANA_REPAIR_CACHE.size());
            }
        } catch (Exception e) {
            DamageOverhaulMod.LOGGER.error("Failed to load mana repair config", e);
        }
    }

    /**
     * Writes one disabled row per damageable item, each using the current default cost.
     */
    private static void generateDefaultManaRepairConfig() {
        MANA_REPAIR_CACHE.clear();
        for (Map.Entry<ResourceKey<Item>, Item> itemEntry : BuiltInRegistries.f_257033_.m_6579_()) {
            ResourceLocation id = itemEntry.getKey().m_135782_();
            Item item = itemEntry.getValue();
            if (item.getMaxDamage(new ItemStack(item)) > 0) {
                MANA_REPAIR_CACHE.put(id, new ManaRepairEntry(false, defaultManaPerDurability));
            }
        }
        saveManaRepairConfig();
    }

    /**
     * Writes all switches, an explanatory string, and every cached item row.
     */
    private static void saveManaRepairConfig() {
        JsonObject root = new JsonObject();
        root.addProperty("_schema_version", CONFIG_SCHEMA_VERSION);
        root.addProperty("enabled", manaRepairEnabled);
        root.addProperty("default_mana_per_durability", defaultManaPerDurability);
        root.addProperty("static_repair_enabled", staticRepairEnabled);
        root.addProperty("static_repair_interval", staticRepairInterval);
        root.addProperty("static_repair_per_tick", staticRepairPerTick);
        root.addProperty("_comment", "魔力修复耐久：消耗植物魔法魔力回复物品耐久。"
                + "enabled=总开关, items中enabled=单物品开关, mana_per_durability=每回复1点耐久消耗的魔力。"
                + "static_repair_enabled=背包静态修复开关, static_repair_interval=修复间隔(tick), static_repair_per_tick=每次修复耐久点数");
        JsonObject items = new JsonObject();
        for (Map.Entry<ResourceLocation, ManaRepairEntry> entry : MANA_REPAIR_CACHE.entrySet()) {
            JsonObject obj = new JsonObject();
            obj.addProperty("enabled", entry.getValue().enabled);
            obj.addProperty("mana_per_durability", entry.getValue().manaPerDurability);
            items.add(entry.getKey().toString(), obj);
        }
        root.add("items", items);
        try (Writer writer = new OutputStreamWriter(Files.newOutputStream(MANA_REPAIR_FILE), StandardCharsets.UTF_8)) {
            GSON.toJson(root, writer);
        } catch (IOException e) {
            DamageOverhaulMod.LOGGER.error("Failed to save mana repair config", e);
        }
    }

    /**
     * Reads charms from the file, migrates legacy frames and color fields, ensures one
     * {type}_charm per current damage type, and rewrites when anything changed.
     */
    private static void loadOrCreateCharmsConfig() {
        try {
            if (!Files.exists(CHARMS_FILE)) {
                charmDefaultFrameSpeed = 8;
                CHARM_CACHE.clear();
                // 每种伤害类型 1 个默认饰品（攻击 0.15 / 防御 0.10），id = {type}_charm
                for (String type : damageTypes) {
                    CHARM_CACHE.put(type + "_charm", new CharmConfig(
                            type + "_charm", type + " 宝石", type,
                            0.15f, 0.10f, 0.0f, 0.0f, defaultFramesFor(type), singleOrder(), charmDefaultFrameSpeed, ""));
                }
                saveCharmsConfig();
                DamageOverhaulMod.LOGGER.info("Generated default charms config: {} ({} 个饰品)", CHARMS_FILE, CHARM_CACHE.size());
                return;
            }
            try (Reader reader = new InputStreamReader(Files.newInputStream(CHARMS_FILE), StandardCharsets.UTF_8)) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                boolean needUpdate = false;

                if (checkSchemaVersion(root, "charms.json")) needUpdate = true;

                // 迁移：移除旧版颜色字段 default_color_mapping（饰品改为贴图原色显示）
                if (root.has("default_color_mapping")) {
                    // Removing it from the parsed root only marks the change. The save rebuilds
                    // the file from CHARM_CACHE, which never contains the field.
                    root.remove("default_color_mapping");
                    logMigration("charms.json: 移除旧版颜色控制字段 default_color_mapping（已改为贴图原色显示）");
                    needUpdate = true;
                }

                charmDefaultFrameSpeed = root.has("default_frame_speed") ?
                        root.get("default_frame_speed").getAsInt() : 8;

                CHARM_CACHE.clear();
                // A missing charms array reads as empty. A non-array value throws to the catch.
                JsonArray charms = root.has("charms") ? root.getAsJsonArray("charms") : new JsonArray();
                for (JsonElement e : charms) {
                    JsonObject c = e.getAsJsonObject();
                    String id = c.has("id") ? c.get("id").getAsString() : null;
                    String type = c.has("damage_type") ? c.get("damage_type").getAsString() : null;
                    // Entries lacking id or damage_type are dropped. The drop alone does not force
                    // a rewrite.
                    if (id == null || type == null) continue;
                    JsonObject fx = c.has("effects") ? c.getAsJsonObject("effects") : new JsonObject();
                    float atkBonus = fx.has("attack_damage_bonus") ? fx.get("attack_damage_bonus").getAsFloat() : 0f;
                    float defRes = fx.has("defense_resistance") ? fx.get("defense_resistance").getAsFloat() : 0f;
                    float atkFlat = fx.has("attack_damage_flat") ? fx.get("attack_damage_flat").getAsFloat() : 0f;
                    float defFlat = fx.has("defense_resistance_flat") ? fx.get("defense_resistance_flat").getAsFloat() : 0f;
                    JsonObject tex = c.has("texture") ? c.getAsJsonObject("texture") : new JsonObject();
                    List<String> frames = new ArrayList<>();
                    if (tex.has("frames")) {
                        for (JsonElement f : tex.getAsJsonArray("frames")) frames.add(f.getAsString());
                    }
                    // 迁移：旧版默认四帧 charm_base_0~3 → 内置类型改用 {type}_charm_0；其余类型保持不变
                    if (isLegacyDefaultFrames(frames) && hasBuiltinTexture(type)) {
                        frames = defaultFramesFor(type);
                        logMigration("charms.json: 饰品 '" + id + "' 升级为独立手绘贴图 (" + frames.get(0) + ")");
                        needUpdate = true;
                    }
                    // 兜底：frames 为空 → 按类型补全（内置→{type}_charm_0，其余→charm_base_0）
                    if (frames.isEmpty()) {
                        frames = defaultFramesFor(type);
                        needUpdate = true;
                    }
                    List<Integer> order = new ArrayList<>();
                    if (tex.has("frame_order")) {
                        for (JsonElement o : tex.getAsJsonArray("frame_order")) order.add(o.getAsInt());
                    }
                    // An empty or missing frame_order becomes [0].
                    if (order.isEmpty()) order.add(0);
                    int speed = tex.has("frame_speed") ? tex.get("frame_speed").getAsInt() : charmDefaultFrameSpeed;
                    // 迁移：移除旧版 tint 染色字段（饰品改为贴图原色显示）
                    if (tex.has("tint")) {
                        tex.remove("tint");
                        logMigration("charms.json: 饰品 '" + id + "' 移除旧版 tint 染色字段（改为贴图原色）");
                        needUpdate = true;
                    }
                    // put replaces, so when two entries share an id, the later one in the file
                    // wins.
                    CHARM_CACHE.put(id, new CharmConfig(id,
                            c.has("display_name") ? c.get("display_name").getAsString() : id,
                            type, atkBonus, defRes, atkFlat, defFlat, frames, order, speed, ""));
                }

                // 自动补全：每种当前伤害类型保证有自己的默认饰品（已有不覆盖）
                for (String t : damageTypes) {
                    String autoId = t + "_charm";
                    if (!CHARM_CACHE.containsKey(autoId)) {
                        CHARM_CACHE.put(autoId, new CharmConfig(
                                autoId, t + " 宝石", t, 0.15f, 0.10f, 0.0f, 0.0f, defaultFramesFor(t), singleOrder(), charmDefaultFrameSpeed, ""));
                        logMigration("charms.json: 为新伤害类型 '" + t + "' 自动补全默认饰品 (" + autoId + ")");
                        needUpdate = true;
                    }
                }

                if (needUpdate) {
                    backupBeforeSave(CHARMS_FILE, "charms config migration");
                    saveCharmsConfig();
                    DamageOverhaulMod.LOGGER.info("Charms config migrated and saved.");
                }
                DamageOverhaulMod.LOGGER.info("Loaded charms config: {} 个饰品, 默认帧速={}", CHARM_CACHE.size(), charmDefaultFrameSpeed);
            }
        } catch (Exception e) {
            DamageOverhaulMod.LOGGER.error("Failed to load charms config", e);
        }
    }

    /**
     * Writes charms in cache order with effects and texture. tint is never written.
     */
    private static void saveCharmsConfig() {
        JsonObject root = new JsonObject();
        root.addProperty("_schema_version", CONFIG_SCHEMA_VERSION);
        root.addProperty("_comment", "通用饰品框架：每个饰品绑定一种伤害类型，含攻击增伤+防御抗性+贴图。同类多饰品取最高不叠加");
        root.addProperty("default_frame_speed", charmDefaultFrameSpeed);
        JsonArray charms = new JsonArray();
        for (CharmConfig c : CHARM_CACHE.values()) {
            JsonObject obj = new JsonObject();
            obj.addProperty("id", c.id);
            obj.addProperty("display_name", c.displayName);
            obj.addProperty("damage_type", c.damageType);
            JsonObject fx = new JsonObject();
            fx.addProperty("attack_damage_bonus", c.attackDamageBonus);
            fx.addProperty("defense_resistance", c.defenseResistance);
            fx.addProperty("attack_damage_flat", c.attackDamageFlat);
            fx.addProperty("defense_resistance_flat", c.defenseResistanceFlat);
            obj.add("effects", fx);
            JsonObject tex = new JsonObject();
            JsonArray frames = new JsonArray();
            for (String f : c.textureFrames) frames.add(f);
            tex.add("frames", frames);
            JsonArray order = new JsonArray();
            for (Integer o : c.frameOrder) order.add(o);
            tex.add("frame_order", order);
            tex.addProperty("frame_speed", c.frameSpeed);
            obj.add("texture", tex);
            charms.add(obj);
        }
        root.add("charms", charms);
        try (Writer writer = new OutputStreamWriter(Files.newOutputStream(CHARMS_FILE), StandardCharsets.UTF_8)) {
            GSON.toJson(root, writer);
        } catch (IOException e) {
            DamageOverhaulMod.LOGGER.error("Failed to save charms config", e);
        }
    }

    // ==== 获取接口 ====
    public static EntityResistance getResistance(ResourceLocation entityId) {
        return RESISTANCE_CACHE.get(entityId);
    }

    public static List<CharmConfig> getCharmConfigs() {
        // Returns a new list, but its elements are the cached CharmConfig objects, whose fields
        // are final.
        return new ArrayList<>(CHARM_CACHE.values());
    }

    public static CharmConfig getCharmConfig(String id) {
        return CHARM_CACHE.get(id);
    }

    public static int getCharmDefaultFrameSpeed() {
        return charmDefaultFrameSpeed;
    }

    // 加载或创建外部饰品配置 —— 每饰品一行，列出全部伤害类型的因子（0=无影响）
    private static void loadOrCreateExternalCharmsConfig() {
        try {
            // The rewrite decision below depends partly on whether this load added migration
            // messages.
            int logSizeBefore = MIGRATION_LOG.size();
            if (!Files.exists(EXTERNAL_CHARMS_FILE)) {
                externalCharmsEnabled = true;
                externalCharmsAutoScan = true;
                EXTERNAL_CHARM_CACHE.clear();
            } else {
                try (Reader reader = new InputStreamReader(Files.newInputStream(EXTERNAL_CHARMS_FILE), StandardCharsets.UTF_8)) {
                    JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                    // The result is unused, but an old version still logs, which grows the log and
                    // so leads to a rewrite.
                    checkSchemaVersion(root, "external_charms.json");
                    // Both switches read as true when their key is absent.
                    externalCharmsEnabled = !root.has("enable_external_charms") || root.get("enable_external_charms").getAsBoolean();
                    externalCharmsAutoScan = !root.has("auto_scan_curios_items") || root.get("auto_scan_curios_items").getAsBoolean();
                    EXTERNAL_CHARM_CACHE.clear();
                    JsonArray charms = (root.has("charms") && root.get("charms").isJsonArray())
                            ? root.getAsJsonArray("charms") : new JsonArray();
                    for (JsonElement e : charms) {
                        if (!e.isJsonObject()) continue;
                        JsonObject c = e.getAsJsonObject();
                        if (!c.has("item_id")) continue;
                        String itemId = c.get("item_id").getAsString();
                        if (itemId.isEmpty()) continue;
                        // 移除旧版示例占位条目
                        if (EXTERNAL_CHARM_EXAMPLE_ID.equals(itemId)) {
                            logMigration("external_charms.json: 移除旧版示例条目 example_mod:example_charm（改为自动扫描生成真实饰品表格）");
                            continue;
                        }
                        Map<String, Float> atk = readDamageTypeFloatMap(c, "attack_bonuses", itemId);
                        // Both maps are read before the duplicate check, so unknown types in a
                        // skipped duplicate row are still logged.
                        Map<String, Float> def = readDamageTypeFloatMap(c, "defense_resistances", itemId);
                        // Unlike charms.json, the first row for an item id is kept here.
                        if (EXTERNAL_CHARM_CACHE.containsKey(itemId)) {
                            logMigration("external_charms.json: 物品 '" + itemId + "' 存在重复条目，保留第一条");
                            continue;
                        }
                        EXTERNAL_CHARM_CACHE.put(itemId, new ExternalCharmConfig(itemId, atk, def));
                    }
                }
            }
            boolean needUpdate = MIGRATION_LOG.size() > logSizeBefore;
            // 双 Map 各自按当前伤害类型补齐缺失列为0（新增伤害类型自动为各饰品补0列）
            for (ExternalCharmConfig cfg : EXTERNAL_CHARM_CACHE.values()) {
                // The non-short-circuit | makes both maps get normalized even when the first one
                // already changed.
                if (normalizeFactorRow(cfg.attackBonuses) | normalizeFactorRow(cfg.defenseResistances)) needUpdate = true;
            }
            // 启用且开启自动扫描、注册表就绪（scanLevel 非空）时扫描注册表
            if (externalCharmsEnabled && externalCharmsAutoScan && scanLevel != null) {
                int scanned = scanRegistryForCuriosItems();
                if (scanned > 0) {
                    needUpdate = true;
                }
            } else if (scanLevel == null) {
                DamageOverhaulMod.LOGGER.debug("[ExternalCharms] 注册表尚未就绪，跳过启动扫描（服务器启动后补扫）");
            }
            // A missing file is always written. The backup is only attempted when there was a file
            // to copy.
            if (!Files.exists(EXTERNAL_CHARMS_FILE) || needUpdate) {
                if (Files.exists(EXTERNAL_CHARMS_FILE)) {
                    backupBeforeSave(EXTERNAL_CHARMS_FILE, "external charms table migration/scan");
                }
                saveExternalCharmsConfig();
                DamageOverhaulMod.LOGGER.info("External charms config saved: {} 条饰品", EXTERNAL_CHARM_CACHE.size());
            }
            DamageOverhaulMod.LOGGER.info("Loaded external charms config: {} 条, 启用={}, 启动扫描={}",
                    EXTERNAL_CHARM_CACHE.size(), externalCharmsEnabled, externalCharmsAutoScan);
        } catch (Exception e) {
            DamageOverhaulMod.LOGGER.error("Failed to load external charms config", e);
        }
    }

    /** 按当前伤害类型规范化一行因子（缺项补0、按类型顺序排列、删除未定义类型）；返回是否有改动 */
    private static boolean normalizeFactorRow(Map<String, Float> row) {
        boolean changed = false;
        Map<String, Float> ordered = new LinkedHashMap<>();
        for (String type : damageTypes) {
            Float v = row.get(type);
            ordered.put(type, v == null ? 0f : v);
            if (v == null) changed = true;
        }
        // A size difference means the row had keys that are not current types.
        if (row.size() != ordered.size()) changed = true;
        row.clear();
        row.putAll(ordered);
        return changed;
    }

    /** 新收录饰品的默认行：列出全部伤害类型、数值均为0（无影响） */
    private static Map<String, Float> fullZeroFactorRow() {
        Map<String, Float> row = new LinkedHashMap<>();
        for (String type : damageTypes) row.put(type, 0f);
        return row;
    }

    /** 扫描注册表，收录所有带curios标签、非本mod且尚未收录的物品为默认条目；返回新增数 */
    private static int scanRegistryForCuriosItems() {
        int added = 0;
        for (Item item : BuiltInRegistries.f_257033_) {
            ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(item);
            if (id == null || DamageOverhaulMod.MOD_ID.equals(id.m_135827_()) || EXTERNAL_CHARM_CACHE.containsKey(id.toString())) continue;
            boolean curiosTagged;
            try {
                // A tag lookup that throws skips only that item.
                curiosTagged = new ItemStack(item).m_204131_().anyMatch(tag -> "curios".equals(tag.f_203868_().m_135827_()));
            } catch (Throwable ignored) {
                // 取标签失败时跳过该物品
                continue;
            }
            if (curiosTagged) {
                EXTERNAL_CHARM_CACHE.put(id.toString(), new ExternalCharmConfig(id.toString(), fullZeroFactorRow(), fullZeroFactorRow())); // 初始0=无影响
                logMigration("external_charms.json: 启动扫描收录第三方饰品 " + id + "（全0纯收录，可在表格中填写因子）");
                added++;
            }
        }
        if (added > 0) {
            DamageOverhaulMod.LOGGER.info("[ExternalCharms] 注册表扫描新收录 {} 个第三方饰品", added);
        }
        return added;
    }

    // Reads a damage-type → float(因子) map; skips/logs types not defined as damage types.
    private static Map<String, Float> readDamageTypeFloatMap(JsonObject obj, String field, String itemId) {
        Map<String, Float> result = new LinkedHashMap<>();
        if (!obj.has(field) || !obj.get(field).isJsonObject()) return result;
        for (Map.Entry<String, JsonElement> en : obj.getAsJsonObject(field).entrySet()) {
            String type = en.getKey();
            // A non-numeric value throws and sends the whole external charms load to the catch.
            float v = en.getValue().getAsFloat();
            if (!damageTypes.contains(type)) {
                logMigration("external_charms.json: 物品 '" + itemId + "' 的 " + field + " 引用未定义伤害类型 '" + type + "'，已移除");
                continue;
            }
            result.put(type, v);
        }
        return result;
    }

    /**
     * Writes the switches and every row with both factor maps, in cache order.
     */
    private static void saveExternalCharmsConfig() {
        JsonObject root = new JsonObject();
        root.addProperty("_schema_version", CONFIG_SCHEMA_VERSION);
        root.addProperty("_comment", "第三方饰品因子表：启动时自动扫描所有带curios标签的第三方饰品、玩家实际装备时补扫，每个饰品一行列出全部伤害类型的因子（0=无影响，不显示tooltip；改成如0.15表示+15%）。attack_bonuses=伤害增幅(该类型伤害×(1+值))，defense_resistances=类型抗性(该类型伤害×(1-值))。同类多饰品取最高不叠加（与自家饰品合并结算）。新增伤害类型会自动为所有行补0列");
        root.addProperty("enable_external_charms", externalCharmsEnabled);
        root.addProperty("auto_scan_curios_items", externalCharmsAutoScan);
        JsonArray charms = new JsonArray();
        for (ExternalCharmConfig c : EXTERNAL_CHARM_CACHE.values()) {
            JsonObject obj = new JsonObject();
            obj.addProperty("item_id", c.itemId);
            JsonObject atk = new JsonObject(); for (Map.Entry<String, Float> e : c.attackBonuses.entrySet()) atk.addProperty(e.getKey(), e.getValue());
            obj.add("attack_bonuses", atk);
            JsonObject def = new JsonObject(); for (Map.Entry<String, Float> e : c.defenseResistances.entrySet()) def.addProperty(e.getKey(), e.getValue());
            obj.add("defense_resistances", def);
            charms.add(obj);
        }
        root.add("charms", charms);
        try (Writer writer = new OutputStreamWriter(Files.newOutputStream(EXTERNAL_CHARMS_FILE), StandardCharsets.UTF_8)) {
            GSON.toJson(root, writer);
        } catch (IOException e) {
            DamageOverhaulMod.LOGGER.error("Failed to save external charms config", e);
        }
    }

    public static boolean isExternalCharmsEnabled() { return externalCharmsEnabled; }

    public static boolean isExternalCharmsAutoScan() { return externalCharmsAutoScan; }

    public static ExternalCharmConfig getExternalCharmConfig(String itemId) {
        // With the switch off, every lookup returns null, so charms then behave as if unlisted.
        if (!externalCharmsEnabled || itemId == null) return null;
        return EXTERNAL_CHARM_CACHE.get(itemId);
    }

    public static int getExternalCharmCount() { return EXTERNAL_CHARM_CACHE.size(); }

    /** 运行时将新学习到的第三方饰品收录为默认条目（双Map全0：不影响伤害，可在表格中填写因子）；返回新增数 */
    public static int learnExternalCharms(Collection<String> itemIds) {
        // Returns 0 without touching the file when the switch is off or there is nothing to learn.
        // Known, null and empty ids are skipped.
        if (!externalCharmsEnabled || itemIds == null || itemIds.isEmpty()) return 0;
        List<String> added = new ArrayList<>();
        for (String itemId : itemIds) {
            if (itemId == null || itemId.isEmpty() || EXTERNAL_CHARM_CACHE.containsKey(itemId)) continue;
            EXTERNAL_CHARM_CACHE.put(itemId, new ExternalCharmConfig(itemId, fullZeroFactorRow(), fullZeroFactorRow())); // 初始0=无影响
            added.add(itemId);
        }
        if (added.isEmpty()) return 0;
        for (String id : added) logMigration("external_charms.json: 运行时学习到新装备的第三方饰品 " + id + "（全0收录，可在表格中填写因子）");
        // The backup is taken once per batch, and only the first per session is kept.
        backupBeforeSave(EXTERNAL_CHARMS_FILE, "runtime learn external charms");
        saveExternalCharmsConfig();
        DamageOverhaulMod.LOGGER.info("[ExternalCharms] 运行时学习新收录 {} 个第三方饰品: {}", added.size(), added);
        return added.size();
    }

    /**
     * A null value counts as zero, like in ScalingRow.isAllZero.
     */
    private static boolean isAllZero(Map<String, Float> row) {
        for (Float v : row.values()) if (v != null && v != 0f) return false;
        return true;
    }

    /** 返回配置缓存的只读快照（跳过全0条目——全0=无影响） */
    public static Map<String, ExternalCharmConfig> getExternalCharmCacheSnapshot() {
        Map<String, ExternalCharmConfig> copy = new LinkedHashMap<>();
        for (Map.Entry<String, ExternalCharmConfig> e : EXTERNAL_CHARM_CACHE.entrySet()) {
            ExternalCharmConfig src = e.getValue();
            if (isAllZero(src.attackBonuses) && isAllZero(src.defenseResistances)) continue;
            copy.put(e.getKey(), new ExternalCharmConfig(
                    e.getKey(),
                    new LinkedHashMap<>(src.attackBonuses),
                    new LinkedHashMap<>(src.defenseResistances)));
        }
        return Collections.unmodifiableMap(copy);
    }

    // ==================== Mob Effects Config (mob_effects_config.json) ====================

    // 加载或创建药水效果配置 —— defaults + 每伤害类型一行4个数值
    private static void loadOrCreateMobEffectsConfig() {
        try {
            int logSizeBefore = MIGRATION_LOG.size();
            // Reset before reading, so a missing defaults block falls back to the built-in values
            // even after an earlier custom load.
            mobEffectDefaults = DEFAULT_MOB_EFFECT_VALUES;
            MOB_EFFECT_CACHE.clear();
            if (!Files.exists(MOB_EFFECTS_FILE)) {
                mobEffectsEnabled = true;
                for (String type : damageTypes) MOB_EFFECT_CACHE.put(type, DEFAULT_MOB_EFFECT_VALUES);
            } else {
                try (Reader reader = new InputStreamReader(Files.newInputStream(MOB_EFFECTS_FILE), StandardCharsets.UTF_8)) {
                    JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                    // The result is unused. An old version still grows the log, which triggers the
                    // rewrite below.
                    checkSchemaVersion(root, "mob_effects_config.json");
                    mobEffectsEnabled = !root.has("enable_mob_effects") || root.get("enable_mob_effects").getAsBoolean();
                    // Fields missing from defaults take the built-in values.
                    if (root.has("defaults") && root.get("defaults").isJsonObject()) mobEffectDefaults = readMobEffectValues(root.getAsJsonObject("defaults"), DEFAULT_MOB_EFFECT_VALUES);
                    JsonObject perType = (root.has("per_type") && root.get("per_type").isJsonObject()) ? root.getAsJsonObject("per_type") : new JsonObject();
                    for (Map.Entry<String, JsonElement> e : perType.entrySet()) {
                        String type = e.getKey();
                        if (!damageTypes.contains(type)) {
                            logMigration("mob_effects_config.json: per_type 引用未定义伤害类型 '" + type + "'，已移除");
                            continue;
                        }
                        // A non-object row for a known type is skipped without a log, and a
                        // default row is then added below with a log entry.
                        if (!e.getValue().isJsonObject()) continue;
                        // 缺失字段从 defaults 继承
                        MOB_EFFECT_CACHE.put(type, readMobEffectValues(e.getValue().getAsJsonObject(), mobEffectDefaults));
                    }
                }
            }
            boolean needUpdate = MIGRATION_LOG.size() > logSizeBefore;
            // 按当前伤害类型补齐（新伤害类型自动补默认行）
            for (String type : damageTypes) {
                if (!MOB_EFFECT_CACHE.containsKey(type)) {
                    MOB_EFFECT_CACHE.put(type, mobEffectDefaults);
                    logMigration("mob_effects_config.json: 为新伤害类型 '" + type + "' 自动补齐效果数值行（按 defaults）");
                    needUpdate = true;
                }
            }
            // 重新按伤害类型顺序排布
            Map<String, MobEffectValues> ordered = new LinkedHashMap<>();
            for (String type : damageTypes) ordered.put(type, MOB_EFFECT_CACHE.get(type));
            MOB_EFFECT_CACHE.clear();
            MOB_EFFECT_CACHE.putAll(ordered);
            if (!Files.exists(MOB_EFFECTS_FILE) || needUpdate) {
                if (Files.exists(MOB_EFFECTS_FILE)) backupBeforeSave(MOB_EFFECTS_FILE, "mob effects config migration");
                saveMobEffectsConfig();
                DamageOverhaulMod.LOGGER.info("Mob effects config saved: {} 个伤害类型行", MOB_EFFECT_CACHE.size());
            }
            DamageOverhaulMod.LOGGER.info("Loaded mob effects config: {} 行, 启用={}", MOB_EFFECT_CACHE.size(), mobEffectsEnabled);
        } catch (Exception e) {
            DamageOverhaulMod.LOGGER.error("Failed to load mob effects config", e);
        }
    }

    /**
     * Each of the four fields falls back on its own. Example: a row with only damage_up_per_level
     * 0.2 keeps the fallback's other three values.
     */
    private static MobEffectValues readMobEffectValues(JsonObject obj, MobEffectValues fallback) {
        return new MobEffectValues(
                obj.has("resist_up_per_level") ? obj.get("resist_up_per_level").getAsFloat() : fallback.resistUpPerLevel,
                obj.has("resist_down_per_level") ? obj.get("resist_down_per_level").getAsFloat() : fallback.resistDownPerLevel,
                obj.has("damage_up_per_level") ? obj.get("damage_up_per_level").getAsFloat() : fallback.damageUpPerLevel,
                obj.has("damage_down_per_level") ? obj.get("damage_down_per_level").getAsFloat() : fallback.damageDownPerLevel);
    }

    /**
     * 保存药水效果数值表（写入 defaults + per_type）
     */
    private static void saveMobEffectsConfig() {
        // Writes defaults and one full row per type. Every row is written in full, even one equal
        // to defaults.
        JsonObject root = new JsonObject();
        root.addProperty("_schema_version", CONFIG_SCHEMA_VERSION);
        root.addProperty("_comment", "伤害类型药水效果数值表：每种伤害类型注册4个效果 "
                + "resist_/vulnerable_/amplify_/weaken_<type>（抗性提升/抗性降低/伤害增幅/伤害削弱），"
                + "本表控制每级数值（实际=每级值×效果等级）。"
                + "resist_up/down 单位为百分比（5.0=每级±5%抗性，受击端并入附魔抗性加性池）；"
                + "damage_up/down 为乘区小数（0.10=每级±10%伤害，攻击端并入饰品增伤乘区）。"
                + "per_type 可逐类型覆盖；defaults 为新增伤害类型补行时的默认来源。"
                + "新增伤害类型自动补行；删除 damage_types.json 中的类型后对应行自动移除。"
                + "效果注册需重启，数值热重载");
        root.addProperty("enable_mob_effects", mobEffectsEnabled);

        JsonObject defaults = new JsonObject();
        defaults.addProperty("resist_up_per_level", mobEffectDefaults.resistUpPerLevel);
        defaults.addProperty("resist_down_per_level", mobEffectDefaults.resistDownPerLevel);
        defaults.addProperty("damage_up_per_level", mobEffectDefaults.damageUpPerLevel);
        defaults.addProperty("damage_down_per_level", mobEffectDefaults.damageDownPerLevel);
        root.add("defaults", defaults);

        JsonObject perType = new JsonObject();
        for (var e : MOB_EFFECT_CACHE.entrySet()) {
            JsonObject row = new JsonObject();
            row.addProperty("resist_up_per_level", e.getValue().resistUpPerLevel);
            row.addProperty("resist_down_per_level", e.getValue().resistDownPerLevel);
            row.addProperty("damage_up_per_level", e.getValue().damageUpPerLevel);
            row.addProperty("damage_down_per_level", e.getValue().damageDownPerLevel);
            perType.add(e.getKey(), row);
        }
        root.add("per_type", perType);

        try (Writer writer = new OutputStreamWriter(Files.newOutputStream(MOB_EFFECTS_FILE), StandardCharsets.UTF_8)) {
            GSON.toJson(root, writer);
        } catch (IOException e) {
            DamageOverhaulMod.LOGGER.error("Failed to save mob effects config", e);
        }
    }

    /** 药水效果总开关 */
    public static boolean isMobEffectsEnabled() {
        return mobEffectsEnabled;
    }

    /** 获取某伤害类型的药水效果数值：总开关关闭或类型未注册时返回 null */
    public static MobEffectValues getMobEffectValues(String type) {
        // Returns null when the system is off, and also for any type without a row.
        if (!mobEffectsEnabled || type == null) return null;
        return MOB_EFFECT_CACHE.get(type);
    }

    /** 药水效果表大小（注册的效果个数 = 此值 × 4） */
    public static int getMobEffectRowCount() {
        return MOB_EFFECT_CACHE.size();
    }

    /** 药水效果表快照（只读） */
    public static Map<String, MobEffectValues> getMobEffectCacheSnapshot() {
        // The map is copied and wrapped. The MobEffectValues objects are shared, but their fields
        // are final.
        return Collections.unmodifiableMap(new LinkedHashMap<>(MOB_EFFECT_CACHE));
    }

    /**
     * 获取附魔等级上限，默认 255。
     */
    public static int getMaxEnchantLevel() {
        return maxEnchantLevel;
    }

    /** 加载武器与盔甲缩放配置 */
    private static void loadOrCreateScalingConfigs() {
        // invalidate is called before the attribute names are read. The names are read once and
        // passed to both files.
        MoreAttributesBridge.invalidate();
        List<String> bridgeAttrs = MoreAttributesBridge.getAttributeNames();
        loadOneScalingConfig(WEAPON_SCALING_FILE, WEAPON_SCALING_CACHE, true, "weapon_scaling.json",
                "enable_weapon_scaling", bridgeAttrs, /*scan=*/true);
        // Armor loads after weapons and also sets the shared scalingAttributes, so after a load
        // that field holds the armor file's list.
        loadOneScalingConfig(ARMOR_SCALING_FILE, ARMOR_SCALING_CACHE, false, "armor_scaling.json",
                "enable_armor_scaling", bridgeAttrs, /*scan=*/true);
    }

    /**
     * Loads one scaling file into cache: enable switch, base attribute columns, grade thresholds
     * and item rows. It then pads each row, scans the registry for new items, and saves on first
     * creation or any change.
     */
    private static void loadOneScalingConfig(Path file, Map<String, ScalingRow> cache, boolean isWeapon,
                                             String fileName, String enableKey, List<String> bridgeAttrs,
                                             boolean canScan) {
        try {
            boolean needUpdate = false;
            boolean firstCreate = !Files.exists(file);
            // A fresh copy of the defaults, so changing it never alters DEFAULT_GRADE_THRESHOLDS.
            LinkedHashMap<String, Float> thresholds = new LinkedHashMap<>(DEFAULT_GRADE_THRESHOLDS);

            if (firstCreate) {
                cache.clear();
                // On first creation the columns come only from the bridge and may be empty if it
                // returns none.
                scalingAttributes = new ArrayList<>(bridgeAttrs);
                if (isWeapon) weaponScalingEnabled = true; else armorScalingEnabled = true;
            } else {
                try (Reader reader = new InputStreamReader(Files.newInputStream(file), StandardCharsets.UTF_8)) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                if (checkSchemaVersion(root, fileName)) {
                    needUpdate = true;
                }
                // A missing enable key reads as true.
                boolean enabled = !root.has(enableKey) || root.get(enableKey).getAsBoolean();
                if (isWeapon) weaponScalingEnabled = enabled; else armorScalingEnabled = enabled;

                // 能力列来源：base_attributes
                List<String> attrs = new ArrayList<>();
                if (root.has("base_attributes") && root.get("base_attributes").isJsonArray()) {
                    for (JsonElement e : root.getAsJsonArray("base_attributes")) {
                        String attr = e.getAsString();
                        if (!attrs.contains(attr)) attrs.add(attr); // 去重
                    }
                }
                // 补入 more_attributes 中新增的能力列
                for (String attr : bridgeAttrs) {
                    if (!attrs.contains(attr)) {
                        attrs.add(attr);
                        logMigration(fileName + ": base_attributes 自动补入 more_attributes 新能力列 '" + attr + "'");
                        needUpdate = true;
                    }
                }
                // Empty can only happen when both the file and the bridge gave no columns. Rows
                // are then normalized to empty maps per type.
                if (attrs.isEmpty()) attrs = new ArrayList<>(bridgeAttrs);
                scalingAttributes = attrs;

                // 品阶阈值
                if (root.has("grade_thresholds") && root.get("grade_thresholds").isJsonObject()) {
                    LinkedHashMap<String, Float> parsed = new LinkedHashMap<>();
                    for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("grade_thresholds").entrySet()) {
                        parsed.put(e.getKey(), e.getValue().getAsFloat());
                    }
                    // An empty grade_thresholds object keeps the defaults instead of disabling
                    // grading.
                    if (!parsed.isEmpty()) thresholds = parsed;
                }
                if (isWeapon) weaponGradeThresholds = thresholds; else armorGradeThresholds = thresholds;

                // 物品表（重复条目保留第一条）
                cache.clear();
                if (root.has("items") && root.get("items").isJsonObject()) {
                    for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("items").entrySet()) {
                        String itemId = e.getKey();
                        if (!e.getValue().isJsonObject()) continue;
                        if (cache.containsKey(itemId)) {
                            logMigration(fileName + ": 物品 '" + itemId + "' 存在重复条目，保留第一条");
                            continue;
                        }
                        // Cells for unknown types and columns are dropped and logged here. Missing
                        // cells are filled later by normalizeScalingRow.
                        cache.put(itemId, readScalingRow(itemId, e.getValue().getAsJsonObject(), attrs, fileName));
                    }
                }
            }

            }

            if (firstCreate) {
                // 首次创建时使用默认阈值
                if (isWeapon) weaponGradeThresholds = thresholds; else armorGradeThresholds = thresholds;
            }

            // 补齐每行的 (type, attr) 叶子
            for (ScalingRow row : cache.values()) {
                // Rows are padded against the shared scalingAttributes just set by this call.
                if (normalizeScalingRow(row, scalingAttributes)) needUpdate = true;
            }

            // 扫描注册表中尚无行的物品，以全 0 行收录
            if (canScan && scanLevel != null) {
                int scanned = isWeapon ? scanWeaponItems(cache) : scanArmorItems(cache);
                if (scanned > 0) {
                    logMigration(fileName + ": 启动扫描新收录 " + scanned + " 件" + (isWeapon ? "武器" : "盔甲") + "（全0行）");
                    needUpdate = true;
                }
            }

            if (firstCreate || needUpdate) {
                // A first creation has no file to back up.
                if (!firstCreate) {
                    backupBeforeSave(file, fileName + " migration/scan");
                }
                saveScalingConfig(file, cache, isWeapon);
                DamageOverhaulMod.LOGGER.info("{} saved: {} 件装备, 能力列 {} 个",
                        fileName, cache.size(), scalingAttributes.size());
            }

            DamageOverhaulMod.LOGGER.info("Loaded {}: {} 件, 启用={}",
                    fileName, cache.size(), isWeapon ? weaponScalingEnabled : armorScalingEnabled);
        } catch (Exception e) {
            DamageOverhaulMod.LOGGER.error("Failed to load scaling config: " + file, e);
        }
    }

    /** 读一行物品倍率：跳过未定义伤害类型与未知能力。 */
    private static ScalingRow readScalingRow(String itemId, JsonObject obj, List<String> attrs, String fileName) {
        Map<String, Map<String, Float>> result = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> typeEntry : obj.entrySet()) {
            String type = typeEntry.getKey();
            if (!damageTypes.contains(type)) {
                logMigration(fileName + ": 物品 '" + itemId + "' 引用未定义伤害类型 '" + type + "'，已移除");
                continue;
            }
            if (!typeEntry.getValue().isJsonObject()) continue;
            Map<String, Float> attrMap = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> attrEntry : typeEntry.getValue().getAsJsonObject().entrySet()) {
                if (!attrs.contains(attrEntry.getKey())) {
                    logMigration(fileName + ": 物品 '" + itemId + "' 的 " + type + " 引用未知能力 '" + attrEntry.getKey() + "'，已移除");
                    continue;
                }
                // A non-numeric cell throws and sends the whole file to the loader's catch.
                attrMap.put(attrEntry.getKey(), attrEntry.getValue().getAsFloat());
            }
            result.put(type, attrMap);
        }
        return new ScalingRow(itemId, result);
    }

    /**
     * 按 damageTypes × attrs 重建倍率行：缺失的叶子补 0，不在 damageTypes 中的类型移除。
     * 返回是否有变化（决定是否保存）。
     */
    private static boolean normalizeScalingRow(ScalingRow row, List<String> attrs) {
        // Example: types [fire], attrs [strength, luck], row {fire:{strength:0.02}} becomes
        // {fire:{strength:0.02, luck:0}} and returns true.
        boolean changed = false;
        Map<String, Map<String, Float>> ordered = new LinkedHashMap<>();
        for (String type : damageTypes) {
            Map<String, Float> src = row.multipliers.get(type);
            Map<String, Float> attrMap = new LinkedHashMap<>();
            for (String attr : attrs) {
                Float value = src == null ? null : src.get(attr);
                attrMap.put(attr, value == null ? 0f : value);
                if (value == null) changed = true; // 缺失叶子需保存
            }
            ordered.put(type, attrMap);
        }
        // 类型数不同说明有类型被移除
        if (row.multipliers.size() != ordered.size()) changed = true;
        // The row's own map is refilled, since ScalingRow.multipliers is final.
        row.multipliers.clear();
        row.multipliers.putAll(ordered);
        return changed;
    }

    /** 扫描注册表，为尚无行的武器补全 0 行，返回新收录数 */
    private static int scanWeaponItems(Map<String, ScalingRow> cache) {
        int added = 0;
        for (Item item : BuiltInRegistries.f_257033_) {
            ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(item);
            if (id == null || cache.containsKey(id.toString())) continue;
            boolean isWeapon = false;
            try {
                isWeapon = item instanceof BowItem
                        || item instanceof CrossbowItem
                        || item instanceof TridentItem
                        || getItemAttackDamage(item) > 0f;
            } catch (Throwable t) { /* 探测失败时回退到 WEAPON_CACHE 判定 */ }
            // Items with a weapon distribution entry are included even when probing failed or
            // found no damage.
            if (!isWeapon && WEAPON_CACHE.containsKey(id)) isWeapon = true;
            if (isWeapon) {
                cache.put(id.toString(), newZeroScalingRow(id.toString()));
                added++;
            }
        }
        return added;
    }

    /** 扫描注册表，为尚无行的盔甲补全 0 行，返回新收录数 */
    private static int scanArmorItems(Map<String, ScalingRow> cache) {
        int added = 0;
        for (Item item : BuiltInRegistries.f_257033_) {
            ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(item);
            if (id == null || cache.containsKey(id.toString())) continue;
            if (item instanceof ArmorItem) {
                cache.put(id.toString(), newZeroScalingRow(id.toString()));
                added++;
            }
        }
        return added;
    }

    /** 创建全 0 倍率行（damageTypes × scalingAttributes） */
    private static ScalingRow newZeroScalingRow(String itemId) {
        Map<String, Map<String, Float>> multipliers = new LinkedHashMap<>();
        for (String type : damageTypes) {
            Map<String, Float> attrMap = new LinkedHashMap<>();
            for (String attr : scalingAttributes) attrMap.put(attr, 0f);
            multipliers.put(type, attrMap);
        }
        return new ScalingRow(itemId, multipliers);
    }

    /**
     * Writes the switch, columns, the thresholds matching isWeapon, and every row in cache order.
     */
    private static void saveScalingConfig(Path file, Map<String, ScalingRow> cache, boolean isWeapon) {
        JsonObject root = new JsonObject();
        root.addProperty("_schema_version", CONFIG_SCHEMA_VERSION);
        String kind = isWeapon ? "武器" : "盔甲";
        root.addProperty("_comment", kind + "补正倍率表（软依赖 more_attributes 属性点）。每件装备列出 伤害类型×基础能力 的倍率，"
                + "补正% = Σ(倍率 × 有效属性点)，有效属性点 = 玩家已投等级 − 该能力baseLevel（可为负）。"
                + "倍率示例：0.02 = 每点有效属性 +2% 补正；填0=该能力对此类型无补正。"
                + (isWeapon ? "武器补正按伤害类型独立，加性并入攻击乘区：类型伤害×(1+饰品增伤+药水增伤+武器补正)。"
                : "盔甲补正按伤害类型独立，4件护甲逐件连乘 ∏(1−单件补正)，位于附魔+药水抗性之后、饰品抗性之前。")
                + "字母等级用于tooltip显示（补正>0才显示），阈值可在grade_thresholds自定义。启动自动扫描全部"
                + kind + "生成全0行；新增伤害类型/新能力自动补列；more_attributes未安装时补正不生效");
        root.addProperty(isWeapon ? "enable_weapon_scaling" : "enable_armor_scaling",
                isWeapon ? weaponScalingEnabled : armorScalingEnabled);

        JsonArray attrArr = new JsonArray();
        for (String a : scalingAttributes) attrArr.add(a);
        root.add("base_attributes", attrArr);

        JsonObject grades = new JsonObject();
        for (var e : (isWeapon ? weaponGradeThresholds : armorGradeThresholds).entrySet())
            grades.addProperty(e.getKey(), e.getValue());
        root.add("grade_thresholds", grades);

        JsonObject items = new JsonObject();
        for (ScalingRow row : cache.values()) {
            JsonObject rowObj = new JsonObject();
            for (var te : row.multipliers.entrySet()) {
                JsonObject attrObj = new JsonObject();
                for (var ae : te.getValue().entrySet()) attrObj.addProperty(ae.getKey(), ae.getValue());
                rowObj.add(te.getKey(), attrObj);
            }
            items.add(row.itemId, rowObj);
        }
        root.add("items", items);

        try (Writer writer = new OutputStreamWriter(Files.newOutputStream(file), StandardCharsets.UTF_8)) {
            GSON.toJson(root, writer);
        } catch (IOException e) {
            DamageOverhaulMod.LOGGER.error("Failed to save scaling config: " + file, e);
        }
    }

    // —— 装备补正运行态查询 ——
    public static boolean isWeaponScalingEnabled() { return weaponScalingEnabled; }

    public static boolean isArmorScalingEnabled() { return armorScalingEnabled; }

    /**
     * Returns null for every item while the switch is off, so callers need no separate check.
     */
    public static ScalingRow getWeaponScalingRow(String itemId) {
        return weaponScalingEnabled ? WEAPON_SCALING_CACHE.get(itemId) : null;
    }

    public static ScalingRow getArmorScalingRow(String itemId) {
        return armorScalingEnabled ? ARMOR_SCALING_CACHE.get(itemId) : null;
    }

    /**
     * Returns an immutable copy. Trying to modify it throws.
     */
    public static List<String> getScalingAttributes() { return List.copyOf(scalingAttributes); }

    /** 计算某装备在给定属性点下，每种伤害类型的补正% */
    public static Map<String, Float> computeCorrections(ScalingRow row, Map<String, Integer> points) {
        Map<String, Float> result = new LinkedHashMap<>();
        if (row == null || points == null || points.isEmpty()) return result;
        for (var te : row.multipliers.entrySet()) {
            float sum = 0f;
            for (var ae : te.getValue().entrySet()) {
                float mult = ae.getValue();
                if (mult == 0f) continue;
                // A column missing from points counts as 0 points.
                int p = points.getOrDefault(ae.getKey(), 0);
                if (p == 0) continue;
                sum += mult * p;
            }
            if (sum != 0f) result.put(te.getKey(), sum);
        }
        return result;
    }

    /** 按阈值表取字母等级（补正<=0返回null，返回第一个满足的阈值对应字母） */
    public static String gradeFor(double correction, boolean weapon) {
        // Example with default thresholds: 1.2 returns A, 0.1 returns E, and 0 or any negative
        // returns null.
        if (correction <= 0) return null;
        var thresholds = weapon ? weaponGradeThresholds : armorGradeThresholds;
        for (var e : thresholds.entrySet())
            if (correction >= e.getValue()) return e.getKey();
        return null; // 未达任何阈值 → 不评级
    }

    public static int getWeaponScalingCount() { return WEAPON_SCALING_CACHE.size(); }

    public static int getArmorScalingCount() { return ARMOR_SCALING_CACHE.size(); }

    /** 武器补正快照：itemId -> 实配行（仅非全0行） */
    public static Map<String, ScalingRow> getWeaponScalingSnapshot() {
        return sparseScalingSnapshot(WEAPON_SCALING_CACHE);
    }

    public static Map<String, ScalingRow> getArmorScalingSnapshot() {
        return sparseScalingSnapshot(ARMOR_SCALING_CACHE);
    }

    /** 仅保留非全0行与其中非0格的稀疏只读快照 */
    private static Map<String, ScalingRow> sparseScalingSnapshot(Map<String, ScalingRow> src) {
        Map<String, ScalingRow> copy = new LinkedHashMap<>();
        for (ScalingRow row : src.values()) {
            // All-zero rows are skipped, and the loop below drops damage types with no non-zero
            // cell. The snapshot therefore holds only entries that actually apply.
            if (row.isAllZero()) continue;
            Map<String, Map<String, Float>> sparse = new LinkedHashMap<>();
            for (var te : row.multipliers.entrySet()) {
                Map<String, Float> attrs = new LinkedHashMap<>();
                for (var ae : te.getValue().entrySet())
                    if (ae.getValue() != null && ae.getValue() != 0f) attrs.put(ae.getKey(), ae.getValue());
                if (!attrs.isEmpty()) sparse.put(te.getKey(), attrs);
            }
            if (!sparse.isEmpty()) copy.put(row.itemId, new ScalingRow(row.itemId, sparse));
        }
        return Collections.unmodifiableMap(copy);
    }

    /** 重置内部属性表为9项默认（力量base=10，其余base=0）及默认经验来源 */
    private static void resetInternalAttributesToDefaults() {
        INTERNAL_ATTRIBUTES.clear();
        INTERNAL_ATTRIBUTES.put("strength", new int[]{10, 100});
        INTERNAL_ATTRIBUTES.put("health", new int[]{0, 100});
        INTERNAL_ATTRIBUTES.put("focus", new int[]{0, 100});
        INTERNAL_ATTRIBUTES.put("stamina", new int[]{0, 100});
        INTERNAL_ATTRIBUTES.put("endurance", new int[]{0, 100});
        INTERNAL_ATTRIBUTES.put("intelligence", new int[]{0, 100});
        INTERNAL_ATTRIBUTES.put("agility", new int[]{0, 100});
        INTERNAL_ATTRIBUTES.put("skill", new int[]{0, 100});
        INTERNAL_ATTRIBUTES.put("luck", new int[]{0, 100});
        INTERNAL_XP_SOURCES.clear();
        putXpSource("kill", "strength", 5);
        putXpSource("kill", "luck", 1);
        putXpSource("deal_damage", "strength", 0.2);
        putXpSource("deal_damage", "focus", 0.1);
        putXpSource("take_damage", "endurance", 0.3);
        putXpSource("take_damage", "health", 0.1);
        putXpSource("mine_block", "stamina", 1);
        putXpSource("sprint_second", "agility", 0.5);
        putXpSource("jump", "agility", 1);
        putXpSource("craft_item", "skill", 2);
        putXpSource("fish", "luck", 5);
        putXpSource("trade", "luck", 3);
        putXpSource("trade", "skill", 1);
        putXpSource("breed_animal", "luck", 2);
        putXpSource("eat_food", "health", 1);
    }

    /**
     * computeIfAbsent keeps earlier attributes of the same source, so calls for one source add up.
     */
    private static void putXpSource(String source, String attr, double amount) {
        INTERNAL_XP_SOURCES.computeIfAbsent(source, k -> new LinkedHashMap<>()).put(attr, amount);
    }

    /**
     * Reads the switch, level curve, divisor, attributes and experience sources. It adds the nine
     * built-in attributes if missing and drops sources that name unknown attributes.
     */
    private static void loadOrCreateInternalAttributesConfig() {
        try {
            boolean needUpdate = false;
            boolean firstCreate = !Files.exists(INTERNAL_ATTRIBUTES_FILE);
            if (firstCreate) {
                internalAttributesEnabled = true;
                internalLevelBaseXp = 100;
                internalLevelExponent = 1.5;
                killHealthDivisor = 20;
                resetInternalAttributesToDefaults();
            } else {
                try (Reader reader = new InputStreamReader(Files.newInputStream(INTERNAL_ATTRIBUTES_FILE), StandardCharsets.UTF_8)) {
                    JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                    if (checkSchemaVersion(root, "internal_attributes.json")) needUpdate = true;

                    internalAttributesEnabled = !root.has("enable_internal_attributes") || root.get("enable_internal_attributes").getAsBoolean();
                    if (root.has("level_curve") && root.get("level_curve").isJsonObject()) {
                        JsonObject curve = root.getAsJsonObject("level_curve");
                        // Example: a base_xp of 0 becomes 1, and an exponent of 0 becomes 0.1.
                        if (curve.has("base_xp")) internalLevelBaseXp = Math.max(1, curve.get("base_xp").getAsDouble());
                        if (curve.has("exponent")) internalLevelExponent = Math.max(0.1, curve.get("exponent").getAsDouble());
                    }
                    // Example: a divisor of 0 becomes 1.
                    if (root.has("kill_health_divisor")) killHealthDivisor = Math.max(1, root.get("kill_health_divisor").getAsDouble());

                    INTERNAL_ATTRIBUTES.clear();
                    if (root.has("attributes") && root.get("attributes").isJsonObject()) {
                        for (var e : root.getAsJsonObject("attributes").entrySet()) {
                            if (!e.getValue().isJsonObject()) continue;
                            JsonObject ao = e.getValue().getAsJsonObject();
                            int base = ao.has("base_level") ? ao.get("base_level").getAsInt() : 0;
                            int max = ao.has("max_level") ? ao.get("max_level").getAsInt() : 100;
                            // Example: base -3 and max 0 become [0, 1]. Attributes with a
                            // non-object value are skipped.
                            INTERNAL_ATTRIBUTES.put(e.getKey(), new int[]{Math.max(0, base), Math.max(1, max)});
                        }
                    }
                    // 硬编码9项默认能力补入（不存在才补）
                    for (String[] d : new String[][]{{"strength","10"},{"health","0"},{"focus","0"},{"stamina","0"},
                            {"endurance","0"},{"intelligence","0"},{"agility","0"},{"skill","0"},{"luck","0"}}) {
                        if (!INTERNAL_ATTRIBUTES.containsKey(d[0])) {
                            INTERNAL_ATTRIBUTES.put(d[0], new int[]{Integer.parseInt(d[1]), 100});
                            logMigration("internal_attributes.json: attributes 自动补入缺失能力 '" + d[0] + "'");
                            needUpdate = true;
                        }
                    }
                    if (INTERNAL_ATTRIBUTES.isEmpty()) {
                        resetInternalAttributesToDefaults();
                        needUpdate = true;
                    }

                    INTERNAL_XP_SOURCES.clear();
                    if (root.has("xp_sources") && root.get("xp_sources").isJsonObject()) {
                        for (var se : root.getAsJsonObject("xp_sources").entrySet()) {
                            if (!se.getValue().isJsonObject()) continue;
                            Map<String, Double> amounts = new LinkedHashMap<>();
                            for (var ae : se.getValue().getAsJsonObject().entrySet()) {
                                // Keys must name an attribute already loaded. Unknown ones are
                                // dropped and logged, and the file is rewritten.
                                if (!INTERNAL_ATTRIBUTES.containsKey(ae.getKey())) {
                                    logMigration("internal_attributes.json: xp_sources." + se.getKey()
                                        + " 引用未知能力 '" + ae.getKey() + "'，已移除");
                                    needUpdate = true;
                                    continue;
                                }
                                amounts.put(ae.getKey(), ae.getValue().getAsDouble());
                            }
                            // A source whose attributes were all dropped is removed.
                            if (!amounts.isEmpty()) INTERNAL_XP_SOURCES.put(se.getKey(), amounts);
                        }
                    }
                    // Defaults return here without setting needUpdate, so the file keeps its empty
                    // or invalid sources until something else forces a save.
                    if (INTERNAL_XP_SOURCES.isEmpty()) {
                        // 经验来源为空时恢复默认
                        INTERNAL_XP_SOURCES.clear();
                        putXpSource("kill", "strength", 5);
                        putXpSource("kill", "luck", 1);
                        putXpSource("deal_damage", "strength", 0.2);
                        putXpSource("deal_damage", "focus", 0.1);
                        putXpSource("take_damage", "endurance", 0.3);
                        putXpSource("take_damage", "health", 0.1);
                        putXpSource("mine_block", "stamina", 1);
                        putXpSource("sprint_second", "agility", 0.5);
                        putXpSource("jump", "agility", 1);
                        putXpSource("craft_item", "skill", 2);
                        putXpSource("fish", "luck", 5);
                        putXpSource("trade", "luck", 3);
                        putXpSource("trade", "skill", 1);
                        putXpSource("breed_animal", "luck", 2);
                        putXpSource("eat_food", "health", 1);
                    }
                }
            }
            if (firstCreate || needUpdate) {
                if (!firstCreate) backupBeforeSave(INTERNAL_ATTRIBUTES_FILE, "internal_attributes.json migration");
                saveInternalAttributesConfig();
                DamageOverhaulMod.LOGGER.info("internal_attributes.json saved: {} 能力, {} 经验来源", INTERNAL_ATTRIBUTES.size(), INTERNAL_XP_SOURCES.size());
            }
            DamageOverhaulMod.LOGGER.info("Loaded internal_attributes.json: {} 能力, 启用={}, base_xp={}, exponent={}",
                INTERNAL_ATTRIBUTES.size(), internalAttributesEnabled, internalLevelBaseXp, internalLevelExponent);
        } catch (Exception e) {
            // The catch restores defaults only when no attributes were loaded, so a failure late
            // in reading keeps what was already parsed.
            DamageOverhaulMod.LOGGER.error("Failed to load internal attributes config: " + INTERNAL_ATTRIBUTES_FILE, e);
            if (INTERNAL_ATTRIBUTES.isEmpty()) resetInternalAttributesToDefaults();
        }
    }

    /**
     * Writes the switch, curve, divisor, attributes as base and max pairs, and every source in
     * order.
     */
    private static void saveInternalAttributesConfig() {
        JsonObject root = new JsonObject();
        root.addProperty("_schema_version", CONFIG_SCHEMA_VERSION);
        root.addProperty("_comment", "内部属性系统（more_attributes 未安装时启用；已安装时本系统完全休眠，数据保留）。"
            + "玩家通过行为自动获得经验并升级：升级所需经验 = base_xp × (当前有效等级+1)^exponent。"
            + "有效属性点 = 等级 − base_level，供装备补正（weapon_scaling/armor_scaling）作为数据源。"
            + "xp_sources 为行为→能力→每次经验：kill=击杀(按目标最大生命/除数放大) deal_damage=每点伤害 take_damage=每点承伤 "
            + "mine_block=挖掘 sprint_second=每秒疾跑 jump=跳跃 craft_item=合成 fish=钓鱼 trade=交易 breed_animal=繁殖 eat_food=进食。可自由增删来源键与能力列。");

        root.addProperty("enable_internal_attributes", internalAttributesEnabled);
        JsonObject curve = new JsonObject();
        curve.addProperty("base_xp", internalLevelBaseXp);
        curve.addProperty("exponent", internalLevelExponent);
        root.add("level_curve", curve);
        root.addProperty("kill_health_divisor", killHealthDivisor);

        JsonObject attrs = new JsonObject();
        for (var e : INTERNAL_ATTRIBUTES.entrySet()) {
            JsonObject ao = new JsonObject();
            ao.addProperty("base_level", e.getValue()[0]);
            ao.addProperty("max_level", e.getValue()[1]);
            attrs.add(e.getKey(), ao);
        }
        root.add("attributes", attrs);

        JsonObject sources = new JsonObject();
        for (var se : INTERNAL_XP_SOURCES.entrySet()) {
            JsonObject so = new JsonObject();
            for (var ae : se.getValue().entrySet()) so.addProperty(ae.getKey(), ae.getValue());
            sources.add(se.getKey(), so);
        }
        root.add("xp_sources", sources);

        try (Writer writer = new OutputStreamWriter(Files.newOutputStream(INTERNAL_ATTRIBUTES_FILE), StandardCharsets.UTF_8)) {
            GSON.toJson(root, writer);
        } catch (IOException e) {
            DamageOverhaulMod.LOGGER.error("Failed to save internal attributes config", e);
        }
    }

    // —— 内部属性系统运行态查询 ——
    public static boolean isInternalAttributesEnabled() { return internalAttributesEnabled; }

    public static List<String> getInternalAttributeNames() { return new ArrayList<>(INTERNAL_ATTRIBUTES.keySet()); }

    /**
     * An unknown attribute has base level 0.
     */
    public static int getInternalBaseLevel(String name) {
        int[] v = INTERNAL_ATTRIBUTES.get(name);
        return v == null ? 0 : v[0];
    }

    /**
     * An unknown attribute has max level 100.
     */
    public static int getInternalMaxLevel(String name) {
        int[] v = INTERNAL_ATTRIBUTES.get(name);
        return v == null ? 100 : v[1];
    }

    public static Map<String, Integer> getInternalBaseLevels() {
        Map<String, Integer> result = new LinkedHashMap<>();
        for (Map.Entry<String, int[]> e : INTERNAL_ATTRIBUTES.entrySet()) {
            result.put(e.getKey(), e.getValue()[0]);
        }
        return result;
    }

    public static double getInternalLevelBaseXp() { return internalLevelBaseXp; }

    public static double getInternalLevelExponent() { return internalLevelExponent; }

    public static double getKillHealthDivisor() { return killHealthDivisor; }

    /**
     * Returns an unmodifiable view of the live map, or an empty map for an unknown source.
     */
    public static Map<String, Double> getInternalXpSource(String sourceKey) {
        Map<String, Double> src = INTERNAL_XP_SOURCES.get(sourceKey);
        return src == null ? Collections.emptyMap() : Collections.unmodifiableMap(src);
    }

    public static double internalXpRequired(String attr, int currentLevel) {
        // Levels below the base are clamped to 0. Example: base 100, exponent 1.5, strength base
        // 10 at level 13 gives effective level 3 and needs 100 × 4^1.5 = 800. Level 5 gives 100.
        int effective = Math.max(0, currentLevel - getInternalBaseLevel(attr));
        return internalLevelBaseXp * Math.pow(effective + 1, internalLevelExponent);
    }

    /**
     * Once types are loaded, the live list is returned. Before that it reads the file without
     * changing any state, and any failure or empty list falls back to the built-in defaults.
     */
    public static List<String> getEarlyDamageTypes() {
        if (!damageTypes.isEmpty()) return damageTypes;
        try {
            if (Files.exists(DAMAGE_TYPES_FILE)) {
                try (Reader reader = new InputStreamReader(Files.newInputStream(DAMAGE_TYPES_FILE), StandardCharsets.UTF_8)) {
                    JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                    List<String> list = new ArrayList<>();
                    if (root.has("damage_types") && root.get("damage_types").isJsonArray()) {
                        for (JsonElement e : root.getAsJsonArray("damage_types")) {
                            String n = e.getAsString();
                            if (!n.isEmpty() && !list.contains(n)) list.add(n);
                        }
                    }
                    if (!list.isEmpty()) return list;
                }
            }
        } catch (Exception ignored) {}
        return new ArrayList<>(DEFAULT_DAMAGE_TYPES);
    }

    /**
     * Adds a default charm for each type from getEarlyDamageTypes that lacks one, then backs up
     * and saves only if something was added.
     */
    private static void autoFillMissingCharms() {
        List<String> types = getEarlyDamageTypes();
        boolean added = false;
        for (String t : types) {
            String autoId = t + "_charm";
            if (CHARM_CACHE.containsKey(autoId)) continue;
            CHARM_CACHE.put(autoId, new CharmConfig(autoId, t + " 宝石", t, 0.15f, 0.10f, 0.0f, 0.0f,
                    defaultFramesFor(t), singleOrder(), charmDefaultFrameSpeed, ""));
            logMigration("charms.json: 为新伤害类型 '" + t + "' 自动补全默认饰品 (" + autoId + ")");
            added = true;
        }
        if (added) {
            backupBeforeSave(CHARMS_FILE, "charms auto-fill");
            saveCharmsConfig();
            DamageOverhaulMod.LOGGER.info("[CharmAutoFill] 已为缺失伤害类型自动补全饰品，当前共 {} 个", CHARM_CACHE.size());
        }
    }

    /**
     * Usable before loadAllConfigs. A filled cache is returned as a copy. Otherwise charms are
     * read from the file without the migrations loadOrCreateCharmsConfig applies, or created from
     * the built-in types.
     */
    public static List<CharmConfig> getInitialCharms() {
        if (!CHARM_CACHE.isEmpty()) return new ArrayList<>(CHARM_CACHE.values());
        try {
            if (!Files.exists(CHARMS_FILE)) {
                // Before the first config load the directory may not exist yet.
                if (!Files.exists(CONFIG_PATH)) Files.createDirectories(CONFIG_PATH);
                charmDefaultFrameSpeed = 8;
                // Uses DEFAULT_DAMAGE_TYPES, not the loaded list, because damage types may not be
                // loaded yet at this point.
                for (String type : DEFAULT_DAMAGE_TYPES) {
                    CHARM_CACHE.put(type + "_charm", new CharmConfig(type + "_charm", type + " 宝石", type,
                            0.15f, 0.10f, 0.0f, 0.0f, defaultFramesFor(type), singleOrder(), charmDefaultFrameSpeed, ""));
                }
                saveCharmsConfig();
                DamageOverhaulMod.LOGGER.info("Pre-generated default charms config ({} 个饰品)", CHARM_CACHE.size());
                return new ArrayList<>(CHARM_CACHE.values());
            }
            try (Reader reader = new InputStreamReader(Files.newInputStream(CHARMS_FILE), StandardCharsets.UTF_8)) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                charmDefaultFrameSpeed = root.has("default_frame_speed") ? root.get("default_frame_speed").getAsInt() : 8;
                JsonArray charms = root.has("charms") ? root.getAsJsonArray("charms") : new JsonArray();
                for (JsonElement e : charms) {
                    JsonObject c = e.getAsJsonObject();
                    String id = c.has("id") ? c.get("id").getAsString() : null;
                    String type = c.has("damage_type") ? c.get("damage_type").getAsString() : null;
                    if (id == null || type == null) continue;
                    JsonObject fx = c.has("effects") ? c.getAsJsonObject("effects") : new JsonObject();
                    float atkBonus = fx.has("attack_damage_bonus") ? fx.get("attack_damage_bonus").getAsFloat() : 0f;
                    float defRes = fx.has("defense_resistance") ? fx.get("defense_resistance").getAsFloat() : 0f;
                    float atkFlat = fx.has("attack_damage_flat") ? fx.get("attack_damage_flat").getAsFloat() : 0f;
                    float defFlat = fx.has("defense_resistance_flat") ? fx.get("defense_resistance_flat").getAsFloat() : 0f;
                    JsonObject tex = c.has("texture") ? c.getAsJsonObject("texture") : new JsonObject();
                    List<String> frames = new ArrayList<>();
                    if (tex.has("frames")) for (JsonElement f : tex.getAsJsonArray("frames")) frames.add(f.getAsString());
                    if (frames.isEmpty()) frames = defaultFramesFor(type);
                    List<Integer> order = new ArrayList<>();
                    if (tex.has("frame_order")) for (JsonElement o : tex.getAsJsonArray("frame_order")) order.add(o.getAsInt());
                    if (order.isEmpty()) order.add(0);
                    int speed = tex.has("frame_speed") ? tex.get("frame_speed").getAsInt() : charmDefaultFrameSpeed;
                    CHARM_CACHE.put(id, new CharmConfig(id, c.has("display_name") ? c.get("display_name").getAsString() : id, type,
                            atkBonus, defRes, atkFlat, defFlat, frames, order, speed, ""));
                }
            }
            // Runs after reading, so types from damage_types.json that the file lacks also get
            // charms.
            autoFillMissingCharms();
        } catch (Exception e) {
            DamageOverhaulMod.LOGGER.error("getInitialCharms failed", e);
        }
        return new ArrayList<>(CHARM_CACHE.values());
    }

    public static WeaponDistribution getWeaponDistribution(ResourceLocation itemId) {
        return WEAPON_CACHE.get(itemId);
    }

    public static WeaponDistribution getUnarmedDistribution(ResourceLocation entityId) {
        return UNARMED_CACHE.get(entityId);
    }

    /**
     * Returns false for null or known ids. Otherwise every type is set to 0 and piercing to 1.0,
     * and the weapon file is backed up and rewritten at once.
     */
    public static boolean addLearnedWeapon(ResourceLocation itemId) {
        if (itemId == null || WEAPON_CACHE.containsKey(itemId)) return false;
        Map<String, Float> distMap = new HashMap<>();
        for (String type : damageTypes) distMap.put(type, 0.0f);
        distMap.put("piercing", 1.0f);
        WeaponDistribution wd = new WeaponDistribution();
        wd.displayName = itemId.m_135815_();
        wd.damageDistribution = distMap;
        WEAPON_CACHE.put(itemId, wd);
        logMigration("weapon_distributions.json: 自动学习远程武器 " + itemId + "（默认穿刺100%，可手动修改分布）");
        backupBeforeSave(WEAPON_FILE, "auto learn ranged weapon");
        saveWeaponConfig();
        DamageOverhaulMod.LOGGER.info("[AutoLearn] 新增远程武器分布条目: {}（默认穿刺100%）", itemId);
        return true;
    }

    public static boolean isAutoLearnRangedWeapons() { return autoLearnRangedWeapons; }

    public static ArmorResistance getArmorResistance(ResourceLocation itemId) {
        return ARMOR_CACHE.get(itemId);
    }

    public static List<String> getDamageTypes() { return damageTypes; }

    public static String getRangedDamageSource() { return rangedDamageSource; }

    /**
     * Unknown ids use the global source. Example: with global weapon and followDefault false, the
     * result is projectile.
     */
    public static String getRangedDamageSourceForProjectile(ResourceLocation projectileId) {
        ProjectileConfig cfg = PROJECTILE_CACHE.get(projectileId);
        if (cfg == null) return rangedDamageSource;
        if (cfg.followDefault) return rangedDamageSource;
        return "weapon".equals(rangedDamageSource) ? "projectile" : "weapon";
    }

    public static Map<String, Float> getProjectileDistribution(ResourceLocation entityId) {
        ProjectileConfig cfg = PROJECTILE_CACHE.get(entityId);
        // Returns the cached map itself, not a copy.
        return cfg != null ? cfg.damageDistribution : null;
    }

    public static Map<ResourceLocation, ProjectileConfig> getAllProjectileConfigs() {
        // An unmodifiable view of the live cache. It reflects later loads, and its
        // ProjectileConfig values are the mutable cached ones.
        return Collections.unmodifiableMap(PROJECTILE_CACHE);
    }

    public static boolean isDeflectionEnabled() { return deflectionEnabled; }

    public static float getDeflectionX() { return deflectionX; }

    public static float getDeflectionZ() { return deflectionZ; }

    public static boolean isDeflectionAffected(String damageType) {
        // Exact, case-sensitive matching against the list read from the mechanics file.
        return deflectionAffectedTypes.contains(damageType);
    }

    public static boolean isDebugLogging() { return debugLoggingEnabled; }

    public static boolean isManaRepairEnabled() { return manaRepairEnabled; }

    public static int getDefaultManaPerDurability() { return defaultManaPerDurability; }

    public static ManaRepairEntry getManaRepairEntry(ResourceLocation itemId) {
        return MANA_REPAIR_CACHE.get(itemId);
    }

    public static Map<ResourceLocation, ManaRepairEntry> getAllManaRepairEntries() {
        // Returns the live map. Callers that change it change what is saved on the next mana
        // repair save.
        return MANA_REPAIR_CACHE;
    }

    public static boolean isStaticRepairEnabled() { return staticRepairEnabled; }

    public static int getStaticRepairInterval() { return staticRepairInterval; }

    public static int getStaticRepairPerTick() { return staticRepairPerTick; }

    /**
     * Copies each row and its map into a LinkedHashMap. The order follows WEAPON_CACHE's HashMap
     * iteration.
     */
    public static Map<ResourceLocation, WeaponDistribution> getWeaponCacheSnapshot() {
        Map<ResourceLocation, WeaponDistribution> copy = new LinkedHashMap<>();
        for (Map.Entry<ResourceLocation, WeaponDistribution> e : WEAPON_CACHE.entrySet()) {
            WeaponDistribution src = e.getValue();
            WeaponDistribution dst = new WeaponDistribution();
            dst.displayName = src.displayName;
            dst.damageDistribution = new LinkedHashMap<>(src.damageDistribution == null ? Map.of() : src.damageDistribution);
            copy.put(e.getKey(), dst);
        }
        return Collections.unmodifiableMap(copy);
    }

    public static Map<ResourceLocation, ArmorResistance> getArmorCacheSnapshot() {
        Map<ResourceLocation, ArmorResistance> copy = new LinkedHashMap<>();
        for (Map.Entry<ResourceLocation, ArmorResistance> e : ARMOR_CACHE.entrySet()) {
            ArmorResistance src = e.getValue();
            ArmorResistance dst = new ArmorResistance();
            dst.displayName = src.displayName;
            dst.resistances = new LinkedHashMap<>(src.resistances == null ? Map.of() : src.resistances);
            copy.put(e.getKey(), dst);
        }
        return Collections.unmodifiableMap(copy);
    }

    public static Map<ResourceLocation, ProjectileConfig> getProjectileCacheSnapshot() {
        Map<ResourceLocation, ProjectileConfig> copy = new LinkedHashMap<>();
        for (Map.Entry<ResourceLocation, ProjectileConfig> e : PROJECTILE_CACHE.entrySet()) {
            ProjectileConfig src = e.getValue();
            Map<String, Float> dist = new LinkedHashMap<>(src.damageDistribution == null ? Map.of() : src.damageDistribution);
            copy.put(e.getKey(), new ProjectileConfig(src.followDefault, dist));
        }
        return Collections.unmodifiableMap(copy);
    }

    public static Map<ResourceLocation, ManaRepairEntry> getManaRepairCacheSnapshot() {
        Map<ResourceLocation, ManaRepairEntry> copy = new LinkedHashMap<>();
        for (Map.Entry<ResourceLocation, ManaRepairEntry> e : MANA_REPAIR_CACHE.entrySet()) {
            ManaRepairEntry src = e.getValue();
            copy.put(e.getKey(), new ManaRepairEntry(src.enabled, src.manaPerDurability));
        }
        return Collections.unmodifiableMap(copy);
    }

    public static Map<String, Boolean> getDisplayConfigSnapshot() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(DISPLAY_CONFIG));
    }

    /**
     * Replaces state with values from elsewhere, such as a synced payload. Caches not passed here
     * (entity resistances, unarmed, blocks, mappings, own charms and the mana switches) keep their
     * current values. Null maps become empty.
     */
    public static void applySyncedConfig(
            List<String> newDamageTypes,
            Map<ResourceLocation, WeaponDistribution> newWeapons,
            Map<ResourceLocation, ArmorResistance> newArmors,
            Map<ResourceLocation, ProjectileConfig> newProjectiles,
            Map<ResourceLocation, ManaRepairEntry> newMana,
            String newRangedSource,
            Map<String, Boolean> newDisplay,
            Map<ResourceLocation, ProjectileItemMapping> newProjItemMap,
            boolean newAllowDangerousReplace,
            boolean newExternalCharmsEnabled,
            Map<String, ExternalCharmConfig> newExternalCharms,
            boolean newMobEffectsEnabled,
            Map<String, MobEffectValues> newMobEffects,
            boolean newWeaponScalingEnabled,
            Map<String, ScalingRow> newWeaponScaling,
            boolean newArmorScalingEnabled,
            Map<String, ScalingRow> newArmorScaling,
            List<String> newScalingAttributes) {

        damageTypes = new ArrayList<>(newDamageTypes);

        WEAPON_CACHE.clear();
        WEAPON_CACHE.putAll(newWeapons == null ? Map.of() : newWeapons);

        ARMOR_CACHE.clear();
        ARMOR_CACHE.putAll(newArmors == null ? Map.of() : newArmors);

        PROJECTILE_CACHE.clear();
        PROJECTILE_CACHE.putAll(newProjectiles == null ? Map.of() : newProjectiles);

        MANA_REPAIR_CACHE.clear();
        MANA_REPAIR_CACHE.putAll(newMana == null ? Map.of() : newMana);

        // A null or empty source keeps the current one rather than clearing it.
        if (newRangedSource != null && !newRangedSource.isEmpty()) {
            rangedDamageSource = newRangedSource;
        }

        // An empty display map keeps the current switches, so the tooltips never all fall back at
        // once.
        if (newDisplay != null && !newDisplay.isEmpty()) {
            DISPLAY_CONFIG.clear();
            DISPLAY_CONFIG.putAll(newDisplay);
        }

        // Entries are copied so later changes to the caller's map do not leak in.
        PROJ_ITEM_MAP.clear();
        if (newProjItemMap != null && !newProjItemMap.isEmpty()) {
            for (Map.Entry<ResourceLocation, ProjectileItemMapping> e : newProjItemMap.entrySet()) {
                PROJ_ITEM_MAP.put(e.getKey(), new ProjectileItemMapping(e.getValue().entityId, e.getValue().replaceEntity));
            }
        }
        // Must run after PROJECTILE_CACHE is replaced, since the scan maps from the new projectile
        // ids and checks for minecraft:arrow there.
        autoScanProjectileItems();
        allowDangerousReplace = newAllowDangerousReplace;

        externalCharmsEnabled = newExternalCharmsEnabled;
        EXTERNAL_CHARM_CACHE.clear();
        if (newExternalCharms != null) EXTERNAL_CHARM_CACHE.putAll(newExternalCharms);
        mobEffectsEnabled = newMobEffectsEnabled;
        MOB_EFFECT_CACHE.clear();
        if (newMobEffects != null) MOB_EFFECT_CACHE.putAll(newMobEffects);

        weaponScalingEnabled = newWeaponScalingEnabled;
        armorScalingEnabled = newArmorScalingEnabled;
        WEAPON_SCALING_CACHE.clear();
        ARMOR_SCALING_CACHE.clear();
        if (newWeaponScaling != null) WEAPON_SCALING_CACHE.putAll(newWeaponScaling);
        if (newArmorScaling != null) ARMOR_SCALING_CACHE.putAll(newArmorScaling);
        // An empty column list keeps the current columns.
        if (newScalingAttributes != null && !newScalingAttributes.isEmpty()) {
            scalingAttributes = new ArrayList<>(newScalingAttributes);
        }
    }

    /* ---------- 物品显示开关 ---------- */
    /** 是否显示武器伤害分布。 */
    public static boolean showWeaponDistribution() {
        // A missing key reads as true. A null value reads as false because of Boolean.TRUE.equals.
        return Boolean.TRUE.equals(DISPLAY_CONFIG.getOrDefault("show_weapon_distribution", true));
    }

    /** 是否显示防具抗性。 */
    public static boolean showArmorResistance() {
        return Boolean.TRUE.equals(DISPLAY_CONFIG.getOrDefault("show_armor_resistance", true));
    }

    /** 是否显示射弹伤害分布。 */
    public static boolean showProjectileDistribution() {
        return Boolean.TRUE.equals(DISPLAY_CONFIG.getOrDefault("show_projectile_distribution", true));
    }

    /** 是否显示魔力修补信息。 */
    public static boolean showManaRepair() {
        return Boolean.TRUE.equals(DISPLAY_CONFIG.getOrDefault("show_mana_repair", true));
    }

    /** 是否显示外部 Charm 加成。 */
    public static boolean showExternalCharmBonus() {
        return Boolean.TRUE.equals(DISPLAY_CONFIG.getOrDefault("show_external_charm_bonus", true));
    }

    /** 是否显示装备缩放信息。 */
    public static boolean showEquipmentScaling() {
        return Boolean.TRUE.equals(DISPLAY_CONFIG.getOrDefault("show_equipment_scaling", true));
    }

    /** 当前生效的 projectile_strike bonus_levels。
     *  非空时返回不可变视图；为空时返回内置默认值的副本。 */
    public static Map<String, Float> getProjectileStrikeBonusLevels() {
        // An empty table returns a new mutable map of levels 1 to 4 on each call. Otherwise the
        // result is an unmodifiable view of the live table.
        if (PROJECTILE_STRIKE_BONUS_LEVELS.isEmpty()) {
            // 为空时返回内置默认，避免返回空表
            Map<String, Float> d = new LinkedHashMap<>();
            d.put("1", 0.1F);
            d.put("2", 0.2F);
            d.put("3", 0.3F);
            d.put("4", 0.4F);
            return d;
        }
        return Collections.unmodifiableMap(PROJECTILE_STRIKE_BONUS_LEVELS);
    }

    /** 生成 projectile_strike 默认 bonus_levels。 */
    private static Map<String, Float> getDefaultProjectileStrikeBonusLevels() {
        // Levels 1 to 4 add 0.1 per level, for example level 3 gives 0.3. Any other level must
        // come from the file.
        Map<String, Float> d = new LinkedHashMap<>();
        d.put("1", 0.1F);
        d.put("2", 0.2F);
        d.put("3", 0.3F);
        d.put("4", 0.4F);
        return d;
    }

    // ========================================================================
    // projectile_strike_config
    // ========================================================================

    private static void loadOrCreateProjectileStrikeConfig() {
        // Reads bonus_levels, clamps negative values to 0, replaces unreadable levels 1 to 4 with
        // defaults, and fills any missing default levels.
        try {
            if (!Files.exists(CONFIG_PATH)) Files.createDirectories(CONFIG_PATH);
            if (!Files.exists(PROJECTILE_STRIKE_FILE)) {
                PROJECTILE_STRIKE_BONUS_LEVELS.clear();
                PROJECTILE_STRIKE_BONUS_LEVELS.putAll(getDefaultProjectileStrikeBonusLevels());
                saveProjectileStrikeConfig();
                DamageOverhaulMod.LOGGER.info("Generated default projectile_strike config: {}", PROJECTILE_STRIKE_FILE);
                return;
            }
            try (Reader reader = new InputStreamReader(Files.newInputStream(PROJECTILE_STRIKE_FILE), StandardCharsets.UTF_8)) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                boolean needUpdate = false;
                // Checked against PROJ_STRIKE_SCHEMA rather than checkSchemaVersion, so version 1
                // counts as current.
                if (!root.has("_schema_version")) {
                    logMigration("projectile_strike_config.json: 缺少 _schema_version，已补 v1");
                    needUpdate = true;
                } else {
                    int v = root.get("_schema_version").getAsInt();
                    if (v < PROJ_STRIKE_SCHEMA) { logMigration("projectile_strike_config.json: _schema_version v" + v + " → v1"); needUpdate = true; }
                }
                if (!root.has("bonus_levels") || !root.get("bonus_levels").isJsonObject()) {
                    logMigration("projectile_strike_config.json: 缺少字段 bonus_levels，已使用默认值");
                    needUpdate = true;
                }
                PROJECTILE_STRIKE_BONUS_LEVELS.clear();
                JsonObject bonus = (root.has("bonus_levels") && root.get("bonus_levels").isJsonObject())
                        ? root.getAsJsonObject("bonus_levels") : null;
                Map<String, Float> def = getDefaultProjectileStrikeBonusLevels();
                if (bonus != null) {
                    for (Map.Entry<String, JsonElement> e : bonus.entrySet()) {
                        String level = e.getKey();
                        try {
                            float val = e.getValue().getAsFloat();
                            // Example: -0.2 is stored as 0, logged, and rewritten.
                            if (val < 0) { val = 0; needUpdate = true; logMigration("projectile_strike_config.json: bonus_levels[" + level + "] 为负数，已修正为 0"); }
                            PROJECTILE_STRIKE_BONUS_LEVELS.put(level, val);
                        } catch (Exception ex) {
                            logMigration("projectile_strike_config.json: bonus_levels[" + level + "] 非法，使用默认值 " + def.get(level));
                            // An unreadable value for a level outside 1 to 4 is dropped. Example:
                            // "5":"x" disappears from the file.
                            if (def.containsKey(level)) PROJECTILE_STRIKE_BONUS_LEVELS.put(level, def.get(level));
                            needUpdate = true;
                        }
                    }
                }
                // 补齐缺失的默认等级（保留已有值）
                for (Map.Entry<String, Float> d : def.entrySet()) {
                    if (!PROJECTILE_STRIKE_BONUS_LEVELS.containsKey(d.getKey())) {
                        PROJECTILE_STRIKE_BONUS_LEVELS.put(d.getKey(), d.getValue());
                        logMigration("projectile_strike_config.json: 新增默认 bonus_levels " + d.getKey() + " = " + d.getValue());
                        needUpdate = true;
                    }
                }
                if (needUpdate) {
                    backupBeforeSave(PROJECTILE_STRIKE_FILE, "projectile strike config migration");
                    saveProjectileStrikeConfig();
                }
                DamageOverhaulMod.LOGGER.info("Loaded projectile_strike bonus_levels (共 {} 级): {}", PROJECTILE_STRIKE_BONUS_LEVELS.size(), PROJECTILE_STRIKE_BONUS_LEVELS);
            }
        } catch (Exception e) {
            DamageOverhaulMod.LOGGER.error("Failed to load projectile_strike_config", e);
            // After a failure the defaults are restored, so the table is never left half-filled.
            PROJECTILE_STRIKE_BONUS_LEVELS.clear();
            PROJECTILE_STRIKE_BONUS_LEVELS.putAll(getDefaultProjectileStrikeBonusLevels());
        }
    }

    /**
     * Writes PROJ_STRIKE_SCHEMA and the table in insertion order, with the file's levels first and
     * any filled defaults after.
     */
    private static void saveProjectileStrikeConfig() {
        JsonObject root = new JsonObject();
        root.addProperty("_schema_version", PROJ_STRIKE_SCHEMA);
        root.addProperty("_comment", "projectile_strike_<damage_type>附魔各等级的『占比加成数值』。键=等级字符串(1/2/...)；值=对应类型额外占比增量（加在基础射弹分布上，不降低其他类型）。完全无硬编码，可随时修改。");
        JsonObject bonus = new JsonObject();
        for (Map.Entry<String, Float> e : PROJECTILE_STRIKE_BONUS_LEVELS.entrySet()) {
            bonus.addProperty(e.getKey(), e.getValue());
        }
        root.add("bonus_levels", bonus);
        try (Writer writer = new OutputStreamWriter(Files.newOutputStream(PROJECTILE_STRIKE_FILE), StandardCharsets.UTF_8)) {
            GSON.toJson(root, writer);
        } catch (IOException e) {
            DamageOverhaulMod.LOGGER.error("Failed to save projectile_strike_config", e);
        }
    }

    /**
     * Reads only the known switch keys, so the current DISPLAY_CONFIG is both the list of keys and
     * the fallback for missing ones.
     */
    private static void loadOrCreateDisplayConfig() {
        try {
            if (!Files.exists(CONFIG_PATH)) Files.createDirectories(CONFIG_PATH);
            if (!Files.exists(DISPLAY_CONFIG_FILE)) {
                saveDisplayConfig();
                DamageOverhaulMod.LOGGER.info("Generated default display config: {}", DISPLAY_CONFIG_FILE);
                return;
            }
            JsonElement el;
            try (Reader reader = new InputStreamReader(Files.newInputStream(DISPLAY_CONFIG_FILE), StandardCharsets.UTF_8)) {
                el = JsonParser.parseReader(reader);
            }
            // A root that is not an object keeps the current switches and leaves the file
            // untouched.
            if (!el.isJsonObject()) { DamageOverhaulMod.LOGGER.warn("display_config.json 非 object，使用默认显示配置"); return; }
            JsonObject root = el.getAsJsonObject();
            boolean needsSave = false;
            // A missing version reads as 0, which is below DISPLAY_SCHEMA and forces a rewrite.
            int sv = root.has("_schema_version") ? root.get("_schema_version").getAsInt() : 0;
            if (sv < DISPLAY_SCHEMA) { needsSave = true; logMigration("display_config: schema " + sv + "→1（补齐缺失开关）"); }
            for (String key : DISPLAY_CONFIG.keySet()) {
                if (root.has(key)) {
                    // A non-boolean value throws and sends the whole file to the catch, which
                    // keeps the switches read before it.
                    DISPLAY_CONFIG.put(key, root.get(key).getAsBoolean());
                } else {
                    needsSave = true;
                    logMigration("display_config: 新增开关 " + key + " = " + DISPLAY_CONFIG.get(key));
                }
            }
            if (needsSave) {
                backupBeforeSave(DISPLAY_CONFIG_FILE, "display config migration");
                saveDisplayConfig();
            }
        } catch (Exception e) {
            DamageOverhaulMod.LOGGER.error("Failed to load display config", e);
        }
    }

    /**
     * Writes DISPLAY_SCHEMA, an explanatory string, and every switch in its fixed order.
     */
    private static void saveDisplayConfig() {
        JsonObject root = new JsonObject();
        root.addProperty("_schema_version", DISPLAY_SCHEMA);
        root.addProperty("_comment", "物品 tooltip 显示开关。true=显示；false=隐藏。被服务端推送覆盖时此本地文件可能不生效（见 /damageoverhaul status 的 sync 来源）");
        for (Map.Entry<String, Boolean> e : DISPLAY_CONFIG.entrySet()) {
            root.addProperty(e.getKey(), e.getValue());
        }
        try (Writer writer = new OutputStreamWriter(Files.newOutputStream(DISPLAY_CONFIG_FILE), StandardCharsets.UTF_8)) {
            GSON.toJson(root, writer);
        } catch (IOException e) {
            DamageOverhaulMod.LOGGER.error("Failed to save display_config", e);
        }
    }

    // ========================================================================
    // projectile_item_mappings.json（物品→射弹实体映射）
    // ========================================================================

    private static void loadOrCreateProjectileItemMap() {
        try {
            if (!Files.exists(CONFIG_PATH)) Files.createDirectories(CONFIG_PATH);
            if (!Files.exists(PROJ_ITEM_MAP_FILE)) {
                PROJ_ITEM_MAP.clear();
                allowDangerousReplace = false;
                autoScanProjectileItems();
                saveProjectileItemMap();
                DamageOverhaulMod.LOGGER.info("Generated projectile_item_mappings: {} (auto-scanned)", PROJ_ITEM_MAP_FILE);
                return;
            }
            JsonElement el;
            try (Reader reader = new InputStreamReader(Files.newInputStream(PROJ_ITEM_MAP_FILE), StandardCharsets.UTF_8)) {
                el = JsonParser.parseReader(reader);
            }
            if (!el.isJsonObject()) {
                DamageOverhaulMod.LOGGER.warn("projectile_item_mappings.json 非 object，使用自动扫描");
                // A root that is not an object resets the map and scans, but does not save, so the
                // file stays as it is.
                PROJ_ITEM_MAP.clear(); allowDangerousReplace = false; autoScanProjectileItems(); return;
            }
            JsonObject root = el.getAsJsonObject();
            boolean needsSave = false;
            int sv = root.has("_schema_version") ? root.get("_schema_version").getAsInt() : 0;
            if (sv < PROJ_ITEM_MAP_SCHEMA) { needsSave = true; logMigration("projectile_item_mappings: schema " + sv + "→2"); }
            // A missing key reads as false.
            allowDangerousReplace = root.has("allow_dangerous_replace") && root.get("allow_dangerous_replace").getAsBoolean();
            PROJ_ITEM_MAP.clear();
            // 加载已有映射（v1 string / v2 object 的 replace_entity）
            if (root.has("mappings") && root.get("mappings").isJsonObject()) {
                JsonObject mappings = root.getAsJsonObject("mappings");
                for (Map.Entry<String, JsonElement> e : mappings.entrySet()) {
                    try {
                        ResourceLocation itemId = new ResourceLocation(e.getKey());
                        JsonElement val = e.getValue();
                        if (val.isJsonObject()) {
                            JsonObject obj = val.getAsJsonObject();
                            // An object without entity throws inside the entry's try, so only that
                            // mapping is skipped.
                            ResourceLocation entityId = new ResourceLocation(obj.get("entity").getAsString());
                            boolean replace = obj.has("replace_entity") && obj.get("replace_entity").getAsBoolean();
                            PROJ_ITEM_MAP.put(itemId, new ProjectileItemMapping(entityId, replace));
                        } else if (val.isJsonPrimitive()) {
                            // v1 string = 仅显示条目 → replace=false
                            ResourceLocation entityId = new ResourceLocation(val.getAsString());
                            // Version 1 strings become display-only mappings.
                            PROJ_ITEM_MAP.put(itemId, new ProjectileItemMapping(entityId, false));
                            needsSave = true;
                            logMigration("projectile_item_mappings: 迁移 " + itemId + " 从 v1 string→v2 object");
                        }
                    } catch (Exception ex) {
                        DamageOverhaulMod.LOGGER.warn("Projectile item mapping '{}' is malformed, skipped: {}", e.getKey(), ex.getMessage());
                    }
                }
            }
            // Repeats the schema check above, so an old file is always rewritten with
            // allow_dangerous_replace even when no mapping changed.
            if (sv < PROJ_ITEM_MAP_SCHEMA) needsSave = true; // 旧版 schema 无 allow_dangerous_replace → 写入默认
            // 自动扫描补充
            int before = PROJ_ITEM_MAP.size();
            // Scanning adds only items that have no mapping, so settings the user wrote are never
            // overwritten.
            autoScanProjectileItems();
            if (PROJ_ITEM_MAP.size() > before) {
                needsSave = true;
                logMigration("projectile_item_mappings: 自动扫描新增 " + (PROJ_ITEM_MAP.size() - before) + " 项映射");
            }
            if (needsSave) {
                backupBeforeSave(PROJ_ITEM_MAP_FILE, "projectile item mappings migration");
                saveProjectileItemMap();
            }
        } catch (Exception e) {
            DamageOverhaulMod.LOGGER.error("Failed to load projectile_item_mappings", e);
        }
    }

    /** 自动扫描：① 射弹缓存中同时注册为物品的 id 映射到自身；
     *  ② minecraft:arrows 与 forge:arrows 标签中的物品映射到 minecraft:arrow（需该实体已缓存）。
     *  只补充缺失项，不覆盖已有配置。*/
    private static void autoScanProjectileItems() {
        // ① 射弹缓存中同时注册为物品的 id
        for (ResourceLocation entityId : PROJECTILE_CACHE.keySet()) {
            // Only ids that pass the m_7804_ check on the item registry map to themselves, for
            // example an entity and an item both named minecraft:snowball.
            if (!PROJ_ITEM_MAP.containsKey(entityId) && BuiltInRegistries.f_257033_.m_7804_(entityId)) {
                PROJ_ITEM_MAP.put(entityId, new ProjectileItemMapping(entityId, false));
            }
        }
        // ② arrows 标签
        String[][] arrowTags = {
            {"minecraft", "arrows"},
            {"forge", "arrows"}
        };
        for (String[] tag : arrowTags) {
            // A tag that is not bound yields an empty Optional and is skipped.
            TagKey<Item> tagKey = TagKey.m_203882_(Registries.f_256913_, new ResourceLocation(tag[0], tag[1]));
            Optional<HolderSet.Named<Item>> tagEntries = BuiltInRegistries.f_257033_.m_203431_(tagKey);
            if (tagEntries.isPresent()) {
                for (Holder<Item> holder : tagEntries.get()) {
                    Item item = holder.m_203334_();
                    ResourceLocation itemId = BuiltInRegistries.f_257033_.m_7981_(item);
                    // 箭物品 → 映射到箭实体（仅显示）
                    ResourceLocation arrowEntity = new ResourceLocation("minecraft", "arrow");
                    // Arrow-tagged items are mapped only when minecraft:arrow is in
                    // PROJECTILE_CACHE, and always as display-only.
                    if (!PROJ_ITEM_MAP.containsKey(itemId) && PROJECTILE_CACHE.containsKey(arrowEntity)) {
                        PROJ_ITEM_MAP.put(itemId, new ProjectileItemMapping(arrowEntity, false));
                    }
                }
            }
        }
    }

    /**
     * Writes PROJ_ITEM_MAP_SCHEMA, the replace switch, an explanatory string, and every mapping in
     * insertion order.
     */
    private static void saveProjectileItemMap() {
        JsonObject root = new JsonObject();
        root.addProperty("_schema_version", PROJ_ITEM_MAP_SCHEMA);
        root.addProperty("allow_dangerous_replace", allowDangerousReplace);
        root.addProperty("_comment", "物品→射弹实体映射。replace_entity=false: 仅tooltip显示该实体的分布；replace_entity=true: 实际替换生成的实体。allow_dangerous_replace: 控制是否允许替换为非射弹实体（如TNT）。自动扫描补充，可手动添加。");
        JsonObject mappings = new JsonObject();
        for (Map.Entry<ResourceLocation, ProjectileItemMapping> e : PROJ_ITEM_MAP.entrySet()) {
            JsonObject entry = new JsonObject();
            entry.addProperty("entity", e.getValue().entityId.toString());
            entry.addProperty("replace_entity", e.getValue().replaceEntity);
            mappings.add(e.getKey().toString(), entry);
        }
        root.add("mappings", mappings);
        try (Writer writer = new OutputStreamWriter(Files.newOutputStream(PROJ_ITEM_MAP_FILE), StandardCharsets.UTF_8)) {
            GSON.toJson(root, writer);
        } catch (IOException e) {
            DamageOverhaulMod.LOGGER.error("Failed to save projectile_item_mappings", e);
        }
    }

    /** 返回物品对应的射弹映射，无则 null。 */
    public static ProjectileItemMapping getProjectileMappingForItem(ResourceLocation itemId) {
        // Null for unmapped items.
        return PROJ_ITEM_MAP.get(itemId);
    }

    /** 返回物品映射的射弹实体 id，无则 null。 */
    public static ResourceLocation getProjectileEntityForItem(ResourceLocation itemId) {
        ProjectileItemMapping m = PROJ_ITEM_MAP.get(itemId);
        return m != null ? m.entityId : null;
    }

    /** 返回当前映射的不可变副本（各条目均为拷贝）。*/
    public static Map<ResourceLocation, ProjectileItemMapping> getProjItemMapSnapshot() {
        // New mapping objects are built, so callers cannot change the cached entityId or
        // replaceEntity.
        Map<ResourceLocation, ProjectileItemMapping> copy = new LinkedHashMap<>();
        for (Map.Entry<ResourceLocation, ProjectileItemMapping> e : PROJ_ITEM_MAP.entrySet()) {
            copy.put(e.getKey(), new ProjectileItemMapping(e.getValue().entityId, e.getValue().replaceEntity));
        }
        return Collections.unmodifiableMap(copy);
    }

    /** allow_dangerous_replace 读取器。*/
    public static boolean isAllowDangerousReplace() {
        return allowDangerousReplace;
    }

}
