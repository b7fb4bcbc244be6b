package com.yourname.damageoverhaul.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.yourname.damageoverhaul.DamageOverhaulMod;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.fml.loading.FMLPaths;

public class ConfigLoader {

    private static final Path CONFIG_PATH =
            FMLPaths.CONFIGDIR.get().resolve("damageoverhaul");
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
    private static final Path MAPPINGS_FILE =
            CONFIG_PATH.resolve("damage_type_mappings.json");
    private static final Path RANGED_FILE =
            CONFIG_PATH.resolve("ranged_config.json");
    private static final Path MECHANICS_FILE =
            CONFIG_PATH.resolve("special_mechanics.json");
    private static final Path MANA_REPAIR_FILE =
            CONFIG_PATH.resolve("mana_repair_config.json");
    private static final Path PROJECTILE_STRIKE_FILE =
            CONFIG_PATH.resolve("projectile_strike_config.json");
    private static final Path DISPLAY_CONFIG_FILE =
            CONFIG_PATH.resolve("display_config.json");
    private static final Path PROJ_ITEM_MAP_FILE =
            CONFIG_PATH.resolve("projectile_item_mappings.json");
    private static final Path CHARMS_FILE =
            CONFIG_PATH.resolve("charms.json");
    private static final Path EXTERNAL_CHARMS_FILE =
            CONFIG_PATH.resolve("external_charms.json");
    private static final Path MOB_EFFECTS_FILE =
            CONFIG_PATH.resolve("mob_effects_config.json");
    private static final Path WEAPON_SCALING_FILE =
            CONFIG_PATH.resolve("weapon_scaling.json");
    private static final Path ARMOR_SCALING_FILE =
            CONFIG_PATH.resolve("armor_scaling.json");
    private static final Path INTERNAL_ATTRIBUTES_FILE =
            CONFIG_PATH.resolve("internal_attributes.json");

    private static final Gson GSON =
            new GsonBuilder().setPrettyPrinting().create();

    // ==================== 默认伤害类型 ====================
    private static final List<String> DEFAULT_DAMAGE_TYPES = Arrays.asList(
            "slashing", "blunt", "piercing",
            "magic", "fire", "lightning", "dark", "holy"
    );

    // runtime
    private static List<String> damageTypes = new ArrayList<>();
    /**
     * Starts at DEFAULT_MAX_ENCHANT_LEVEL. The two values are kept equal.
     */
    private static int maxEnchantLevel = 255;
    private static final int DEFAULT_MAX_ENCHANT_LEVEL = 255;

    // ==================== 实体抗性 ====================
    public static class EntityResistance {
        public String displayName;
        public String translationKey;
        public Map<String, Float> modifiers;
    }

    public static class WeaponDistribution {
        public String displayName;
        public Map<String, Float> damageDistribution;  // key=伤害类型, value=分配值
    }

    /** 方块伤害分配 — 默认开关 + 单独设置 */
    public static class BlockDistEntry {
        public boolean useDefault = true;
        public Map<String, Float> damageDistribution = new LinkedHashMap<>();
    }

    public static class ArmorResistance {
        public String displayName;
        public Map<String, Float> resistances;  // key=伤害类型
    }

    private static final Map<ResourceLocation, EntityResistance> RESISTANCE_CACHE = new HashMap<>();
    private static final Map<ResourceLocation, WeaponDistribution> WEAPON_CACHE = new HashMap<>();
    private static final Map<ResourceLocation, ArmorResistance> ARMOR_CACHE = new HashMap<>();
    private static final Map<ResourceLocation, WeaponDistribution> UNARMED_CACHE = new HashMap<>();
    private static final Map<String, Map<String, Float>> DAMAGE_TYPE_MAPPINGS = new LinkedHashMap<>();

    // ==================== 伤害来源映射 ====================
    private static boolean autoInferEnabled = true;
    private static final Map<String, String> AUTO_INFER_RULES = new LinkedHashMap<>();

    // ==================== 远程系统 ====================
    private static String rangedDamageSource = "projectile";
    public static class ProjectileConfig {
        public boolean followDefault;
        public Map<String, Float> damageDistribution;
        public ProjectileConfig(boolean fd, Map<String, Float> dd) {
            this.followDefault = fd; this.damageDistribution = dd;
        }
    }
    private static final Map<ResourceLocation, ProjectileConfig> PROJECTILE_CACHE = new HashMap<>();
    private static boolean autoLearnRangedWeapons = true;
    private static final Map<ResourceLocation, BlockDistEntry> BLOCK_DIST_CACHE = new LinkedHashMap<>();
    private static boolean autoLearnBlockDamage = true;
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

        // An unregistered entity id is never dual-use; the only way such an id returns true is
        // through an explicit weapon distribution entry checked above.
        EntityType<?> etype = BuiltInRegistries.f_256780_.m_7745_(projectileId);
        if (etype == null) return false;

        // Check the entity class: true projectile types only
        Class<? extends Entity> eclass = etype.m_142225_();
        // Only arrow and throwable-item projectile subclasses qualify. Any other projectile (for
        // example a fireball) is never inferred as a weapon projectile and needs an explicit entry
        // instead.
        boolean isThrowableProjectileType = AbstractArrow.class.isAssignableFrom(eclass)
                || ThrowableItemProjectile.class.isAssignableFrom(eclass);
        if (!isThrowableProjectileType) return false;

        // Look for an item registered under the same id
        Item sameIdItem = BuiltInRegistries.f_257033_.m_7745_(projectileId);
        // Treats an id as having a same-id item only when the lookup is non-null, is not the
        // fallback item, and maps back to exactly this id. The registry lookup can hand back a
        // fallback item for unknown ids, so this round-trip check is what prevents every
        // unregistered id from looking as if it had an item.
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
        // The inverse of dual-use. A dual-use weapon projectile does not follow the default
        // distribution, because it is expected to carry its own. Every other projectile falls back
        // to the default.
        return !isWeaponProjectileDualUse(projectileId);
    }

    // ==================== 格挡偏转 ====================
    private static boolean deflectionEnabled = true;
    /**
     * The default is one sixth, about 0.1667.
     */
    private static float deflectionX = 1.0f / 6.0f;
    private static float deflectionZ = 0.1f;
    private static final List<String> deflectionAffectedTypes = new ArrayList<>();

    // ==================== 调试 ====================
    private static boolean debugLoggingEnabled = false;

    // ==================== Special Mechanics (Mana Repair) ====================
    private static boolean manaRepairEnabled = false;
    private static int defaultManaPerDurability = 60;
    private static final Map<ResourceLocation, ManaRepairEntry> MANA_REPAIR_CACHE = new HashMap<>();

    public static class ManaRepairEntry {
        public boolean enabled;
        public int manaPerDurability;
        public ManaRepairEntry(boolean e, int m) { this.enabled = e; this.manaPerDurability = m; }
    }

    // ==================== Static Repair Mechanic ====================
    private static boolean staticRepairEnabled = true;
    private static int staticRepairInterval = 40;   // ticks between repairs
    private static int staticRepairPerTick  = 1;    // durability repaired per interval

    // ==================== Charm Config System ====================
    private static final Map<String, CharmConfig> CHARM_CACHE = new LinkedHashMap<>();
    private static int charmDefaultFrameSpeed = 8;

    /** 带贴图的内置护符类型id列表 */
    private static final Set<String> CHARM_WITH_TEXTURE = new LinkedHashSet<>(Arrays.asList(
            "fire", "magic", "lightning", "holy", "dark"));

    public static class CharmConfig {
        public final String id;
        public final String displayName;
        public final String damageType;
        public final float attackDamageBonus;
        public final float defenseResistance;
        public final float attackDamageFlat;
        public final float defenseResistanceFlat;
        public final List<String> textureFrames;
        public final List<Integer> frameOrder;
        public final int frameSpeed;
        public final String tint;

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
    private static final Map<String, ExternalCharmConfig> EXTERNAL_CHARM_CACHE = new LinkedHashMap<>();
    private static boolean externalCharmsEnabled = true;
    private static boolean externalCharmsAutoScan = true;

    public static class ExternalCharmConfig {
        public final String itemId;
        public final Map<String, Float> attackBonuses;
        public final Map<String, Float> defenseResistances;
        public ExternalCharmConfig(String itemId, Map<String, Float> ab, Map<String, Float> dr) {
            this.itemId = itemId;
            // Null bonus or resistance maps are replaced with empty ones, so lookups on an
            // external charm never have to handle null.
            this.attackBonuses = ab == null ? new LinkedHashMap<>() : ab;
            this.defenseResistances = dr == null ? new LinkedHashMap<>() : dr;
        }
    }

    // ==================== 药水效果配置 ====================
    private static final Map<String, MobEffectValues> MOB_EFFECT_CACHE = new LinkedHashMap<>();
    private static boolean mobEffectsEnabled = true;
    /**
     * Fallback values for potion effects: 5 resistance per level up or down, and 0.1 damage per
     * level up or down.
     */
    private static final MobEffectValues DEFAULT_MOB_EFFECT_VALUES =
            new MobEffectValues(5f, 5f, 0.1f, 0.1f);
    /**
     * Points to the shared default instance until a config replaces it. The fields are final, so
     * sharing the instance is harmless.
     */
    private static MobEffectValues mobEffectDefaults = DEFAULT_MOB_EFFECT_VALUES;

    public static class MobEffectValues {
        public final float resistUpPerLevel;
        public final float resistDownPerLevel;
        public final float damageUpPerLevel;
        public final float damageDownPerLevel;
        public MobEffectValues(float ru, float rd, float du, float dd) {
            this.resistUpPerLevel = ru;
            this.resistDownPerLevel = rd;
            this.damageUpPerLevel = du;
            this.damageDownPerLevel = dd;
        }
    }

    // ==================== Scaling System ====================

    /** 单条 scaling 记录：itemId + 乘数 */
    public static class ScalingRow {
        public final String itemId;
        public final Map<String, Map<String, Float>> multipliers;

        public ScalingRow(String itemId, Map<String, Map<String, Float>> multipliers) {
            this.itemId = itemId;
            // A null multipliers map becomes empty, so isAllZero and readers never see null.
            this.multipliers = multipliers == null ? new LinkedHashMap<>() : multipliers;
        }

        /** 全零判定：所有乘数都为0时返回true */
        public boolean isAllZero() {
            for (Map<String, Float> attrs : multipliers.values()) {
                for (Float v : attrs.values()) {
                    if (v != null && v != 0f) return false;
                }
            }
            return true;
        }
    }

    private static final Map<String, ScalingRow> WEAPON_SCALING_CACHE = new LinkedHashMap<>();
    private static final Map<String, ScalingRow> ARMOR_SCALING_CACHE  = new LinkedHashMap<>();
    private static boolean weaponScalingEnabled  = true;
    private static boolean armorScalingEnabled   = true;
    private static List<String> scalingAttributes = new ArrayList<>();

    // Grade thresholds
    private static final LinkedHashMap<String, Float> DEFAULT_GRADE_THRESHOLDS = new LinkedHashMap<>();
    static {
        DEFAULT_GRADE_THRESHOLDS.put("S", 1.5f);
        DEFAULT_GRADE_THRESHOLDS.put("A", 1.0f);
        DEFAULT_GRADE_THRESHOLDS.put("B", 0.75f);
        DEFAULT_GRADE_THRESHOLDS.put("C", 0.5f);
        DEFAULT_GRADE_THRESHOLDS.put("D", 0.25f);
        DEFAULT_GRADE_THRESHOLDS.put("E", 0.0f);
    }
    /**
     * Weapon and armor each take their own copy of the defaults, so changing one table never
     * alters the other or the defaults.
     */
    private static LinkedHashMap<String, Float> weaponGradeThresholds = new LinkedHashMap<>(DEFAULT_GRADE_THRESHOLDS);
    private static LinkedHashMap<String, Float> armorGradeThresholds  = new LinkedHashMap<>(DEFAULT_GRADE_THRESHOLDS);

    // ==================== Internal Attributes & Level System ====================
    private static boolean internalAttributesEnabled = true;
    /**
     * Maps an attribute name to an int array. Insertion order is kept.
     */
    private static final LinkedHashMap<String,int[]> INTERNAL_ATTRIBUTES = new LinkedHashMap<>();
    private static double internalLevelBaseXp = 100;
    private static double internalLevelExponent = 1.5;

    // XP来源配置: xpSourceId -> (attrName -> gain)
    private static double killHealthDivisor = 20.0;
    private static final Map<String, Map<String, Double>> INTERNAL_XP_SOURCES = new LinkedHashMap<>();

    // 显示控制: key -> bool
    private static final Map<String, Boolean> DISPLAY_CONFIG = new LinkedHashMap<>();
    static {
        DISPLAY_CONFIG.put("show_weapon_distribution", true);
        DISPLAY_CONFIG.put("show_armor_resistance", true);
        DISPLAY_CONFIG.put("show_projectile_distribution", true);
        DISPLAY_CONFIG.put("show_mana_repair", true);
        DISPLAY_CONFIG.put("show_external_charm_bonus", true);
        DISPLAY_CONFIG.put("show_equipment_scaling", true);
    }

    // ==================== Projectile Item Mapping ====================
    public static class ProjectileItemMapping {
        public ResourceLocation entityId;     // 实体ID
        public boolean replaceEntity;         // 是否替换实体
        public ProjectileItemMapping(ResourceLocation e, boolean r) {
            entityId = e;
            replaceEntity = r;
        }
    }
    private static final Map<ResourceLocation, ProjectileItemMapping> PROJ_ITEM_MAP = new LinkedHashMap<>();
    private static boolean allowDangerousReplace = false;

    // ==================== Projectile → Item scan ====================
    private static Level scanLevel = null;
    /**
     * Ids whose scan failed are remembered here.
     */
    private static final Set<ResourceLocation> FAILED_SCAN_IDS = new HashSet<>();

    // ==================== Config Schema Versioning & Migration Log ====================
    public static final int CONFIG_SCHEMA_VERSION = 3;
    private static final List<String> MIGRATION_LOG = new ArrayList<>();
    private static String migrationTimestamp = "";
    private static final Path BACKUP_DIR = CONFIG_PATH.resolve("backups");

    /**
     * Clears the previous session's entries and fixes a new timestamp. This must run before any
     * logMigration or backupBeforeSave call in a load pass, so that hasMigrationOccurred and the
     * backup directory reflect this pass only.
     */
    private static void resetMigrationLog() {
        MIGRATION_LOG.clear();
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        migrationTimestamp = fmt.format(new Date());
    }

    private static void logMigration(String message) {
        MIGRATION_LOG.add(message);
        DamageOverhaulMod.LOGGER.info("[ConfigMigration] {}", message);
    }

    /**
     * Returns a copy, so callers cannot alter the internal log.
     */
    public static List<String> getMigrationLog() {
        return new ArrayList<>(MIGRATION_LOG);
    }

    /**
     * True if any check in the current load pass recorded a change since the last reset.
     */
    public static boolean hasMigrationOccurred() {
        return !MIGRATION_LOG.isEmpty();
    }

    private static void backupBeforeSave(Path configFile, String reason) {
        try {
            // There is nothing to back up for a file that does not exist yet, as on first start.
            if (!Files.exists(configFile)) return;
            if (!Files.exists(BACKUP_DIR)) Files.createDirectories(BACKUP_DIR);
            // 使用迁移会话的时间戳确保同一会话备份的所有文件在同一目录
            Path sessionDir = BACKUP_DIR.resolve(migrationTimestamp);
            if (!Files.exists(sessionDir)) Files.createDirectories(sessionDir);
            Path backup = sessionDir.resolve(configFile.getFileName().toString());
            // A second backup of the same file in the same session overwrites the first. The copy
            // therefore holds the file as it was just before the latest save.
            Files.copy(configFile, backup, StandardCopyOption.REPLACE_EXISTING);
            DamageOverhaulMod.LOGGER.info("[ConfigMigration] Backed up {} (reason: {})", configFile.getFileName(), reason);
        } catch (Exception e) {
            DamageOverhaulMod.LOGGER.warn("[ConfigMigration] Failed to backup {}: {}", configFile.getFileName(), e.getMessage());
        }
    }

    /**
     * Returns true, and records a migration entry, when the field is absent. The caller uses this
     * to know that it applied the default and must write the file back. The defaultValue argument
     * is only used in the log text.
     */
    private static boolean checkFieldExists(JsonObject root, String field, String configFile, Object defaultValue) {
        if (!root.has(field)) {
            logMigration(configFile + ": 缺少字段 '" + field + "'，已使用默认值 " + defaultValue + " 并回写");
            return true;
        }
        return false;
    }

    private static boolean checkSchemaVersion(JsonObject root, String configFile) {
        // A file with no version field is treated as the oldest schema and always counts as
        // needing migration.
        if (!root.has("_schema_version")) {
            logMigration(configFile + ": 缺少 _schema_version，视为 v1，迁移到 v3");
            return true;
        }
        // getAsInt throws if the field is present but not numeric. A file with a higher version
        // than CONFIG_SCHEMA_VERSION is not flagged.
        int fileVersion = root.get("_schema_version").getAsInt();
        if (fileVersion < CONFIG_SCHEMA_VERSION) {
            logMigration(configFile + ": _schema_version v" + fileVersion + " → v" + CONFIG_SCHEMA_VERSION);
            return true;
        }
        return false;
    }

    // ==================== Default Resistances ====================
    private static final Map<String, Map<String, Float>> DEFAULT_ENTITY_RESISTANCES = new HashMap<>();
    private static final Map<String, Map<String, Float>> DEFAULT_UNARMED_DISTRIBUTIONS = new HashMap<>();
    private static final String EXTERNAL_CHARM_EXAMPLE_ID = "example_mod:example_charm";
    private static final int PROJ_STRIKE_SCHEMA = 1;
    private static final int DISPLAY_SCHEMA = 1;
    private static final int PROJ_ITEM_MAP_SCHEMA = 2;

    static {
        // 无装备伤害分配默认值
        putDefaultUnarmed("creeper", "fire", 0.5f);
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
     * Builds the inner map on first use for each entity. A repeated pair keeps the last value.
     */
    private static void putDefaultUnarmed(String entityPath, String damageType, float value) {
        DEFAULT_UNARMED_DISTRIBUTIONS
                .computeIfAbsent(entityPath, k -> new HashMap<>())
                .put(damageType, value);
    }

    // ==================== Main Loader ====================
    public static void onServerStarting(ServerStartingEvent event) {
        // The server's level is stored before loading configs so that later projectile-to-item
        // scanning has a world to work with.
        scanLevel = event.getServer().m_129783_();  // 保存用于扫描
        loadAllConfigs();
        // Runs after loadAllConfigs, so the damage type list loaded from file is what gets
        // reconciled with the registry.
        syncDamageTypeMappingsWithRegistry(event.getServer());  // 同步伤害类型 ↔ 配置文件
    }

}
