package com.yourname.damageoverhaul.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.yourname.damageoverhaul.DamageOverhaulMod;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class ConfigLoader {
    private static final Path DAMAGE_TYPES_FILE = ConfigLoader.CONFIG_PATH.resolve("damage_types.json");
    private static final Path WEAPON_FILE = ConfigLoader.CONFIG_PATH.resolve("weapon_distributions.json");
    private static final Path CHARMS_FILE = ConfigLoader.CONFIG_PATH.resolve("charms.json");

    private static final List<String> DEFAULT_DAMAGE_TYPES = Arrays.asList(
            "slashing", "blunt", "piercing", "magic", "fire", "lightning", "dark", "holy"
    );
    private static List<String> damageTypes = new ArrayList<>();

    public static class WeaponDistribution {
        public String displayName;
        public Map<String, Float> damageDistribution;
    }
    private static final Map<ResourceLocation, WeaponDistribution> WEAPON_CACHE = new HashMap<>();

    public static class ArmorResistance {
        public String displayName;
        public Map<String, Float> resistances;
    }
    private static final Map<ResourceLocation, ArmorResistance> ARMOR_CACHE = new HashMap<>();

    private static final Map<ResourceLocation, WeaponDistribution> UNARMED_CACHE = new HashMap<>();

    private static String rangedDamageSource = "projectile";

    public static class ProjectileConfig {
        public boolean followDefault;
        public Map<String, Float> damageDistribution;
        public ProjectileConfig(boolean followDefault, Map<String, Float> damageDistribution) {
            this.followDefault = followDefault;
            this.damageDistribution = damageDistribution;
        }
    }
    private static final Map<ResourceLocation, ProjectileConfig> PROJECTILE_CACHE = new HashMap<>();
    private static boolean autoLearnRangedWeapons = true;

    private static boolean deflectionEnabled = true;
    private static float deflectionX = 1.0f / 6.0f;
    private static float deflectionZ = 1.0f / 10.0f;
    private static final List<String> deflectionAffectedTypes = new ArrayList<>();

    private static boolean debugLoggingEnabled = false;

    private static boolean manaRepairEnabled = false;
    private static int defaultManaPerDurability = 60;

    private static boolean staticRepairEnabled = true;
    private static int staticRepairInterval = 40;
    private static int staticRepairPerTick = 1;

    public static class ManaRepairEntry {
        public boolean enabled;
        public int manaPerDurability;
        public ManaRepairEntry(boolean enabled, int manaPerDurability) {
            this.enabled = enabled;
            this.manaPerDurability = manaPerDurability;
        }
    }
    private static final Map<ResourceLocation, ManaRepairEntry> MANA_REPAIR_CACHE = new HashMap<>();

    private static final Map<String, CharmConfig> CHARM_CACHE = new LinkedHashMap<>();
    private static int charmDefaultFrameSpeed = 8;

    public static class ExternalCharmConfig {
        public final String itemId;
        public final Map<String, Float> attackBonuses;
        public final Map<String, Float> defenseResistances;

        public ExternalCharmConfig(String itemId, Map<String, Float> attackBonuses, Map<String, Float> defenseResistances) {
            this.itemId = itemId;
            this.attackBonuses = attackBonuses == null ? new LinkedHashMap<>() : attackBonuses;
            this.defenseResistances = defenseResistances == null ? new LinkedHashMap<>() : defenseResistances;
        }
    }

    private static final Map<String, ExternalCharmConfig> EXTERNAL_CHARM_CACHE = new LinkedHashMap<>();
    private static boolean externalCharmsEnabled = true;

    private static final Map<String, MobEffectValues> MOB_EFFECT_CACHE = new LinkedHashMap<>();
    private static boolean mobEffectsEnabled = true;

    private static final Map<String, ScalingRow> WEAPON_SCALING_CACHE = new LinkedHashMap<>();
    private static final Map<String, ScalingRow> ARMOR_SCALING_CACHE = new LinkedHashMap<>();
    private static boolean weaponScalingEnabled = true;
    private static boolean armorScalingEnabled = true;

    private static List<String> scalingAttributes = new ArrayList<>();

    private static final LinkedHashMap<String, int[]> INTERNAL_ATTRIBUTES;

    private static double internalLevelBaseXp;
    private static double internalLevelExponent;

    private static double killHealthDivisor;

    private static final Map<String, Map<String, Double>> INTERNAL_XP_SOURCES;

    private static final Map<String, Boolean> DISPLAY_CONFIG;

    public static class ProjectileItemMapping {
        public ResourceLocation entityId;
        public boolean replaceEntity;
        public ProjectileItemMapping(ResourceLocation entityId, boolean replaceEntity) {
            this.entityId = entityId;
            this.replaceEntity = replaceEntity;
        }
    }
    private static final Map<ResourceLocation, ProjectileItemMapping> PROJ_ITEM_MAP;
    private static boolean allowDangerousReplace;

    public static int getInternalBaseLevel(String name) {
        int[] v = INTERNAL_ATTRIBUTES.get(name);
        // Unknown attribute names read as base level 0 rather than failing.
        return v == null ? 0 : v[0];
    }

    public static int getInternalMaxLevel(String name) {
        int[] v = INTERNAL_ATTRIBUTES.get(name);
        // Unknown attribute names read as max level 100.
        return v == null ? 100 : v[1];
    }

    public static java.util.Map<String, Integer> getInternalBaseLevels() {
        java.util.Map<String, Integer> result = new java.util.LinkedHashMap<>();
        for (java.util.Map.Entry<String, int[]> e : INTERNAL_ATTRIBUTES.entrySet()) {
            result.put(e.getKey(), e.getValue()[0]);
        }
        return result;
    }

    public static double getInternalLevelBaseXp() { return internalLevelBaseXp; }

    public static double getInternalLevelExponent() { return internalLevelExponent; }

    public static double getKillHealthDivisor() { return killHealthDivisor; }

    public static java.util.Map<String, Double> getInternalXpSource(String sourceKey) {
        java.util.Map<String, Double> src = INTERNAL_XP_SOURCES.get(sourceKey);
        return src == null ? java.util.Collections.emptyMap() : java.util.Collections.unmodifiableMap(src);
    }

    /**
     * Unknown attributes have base level 0, so their effective level is the raw current level.
     */
    public static double internalXpRequired(String attr, int currentLevel) {
        // XP cost counts levels above the attribute's base level, clamped at zero so levels at or
        // below base cost the first-step price. Example with baseXp 100, exponent 1.5, base level
        // 5, current level 8: effective 3, cost 100 * 4^1.5 = 800.
        int effective = Math.max(0, currentLevel - getInternalBaseLevel(attr));
        return internalLevelBaseXp * Math.pow(effective + 1, internalLevelExponent);
    }

    /**
     * Reads damage types straight from damage_types.json when the main list is not yet filled, so
     * charm setup can run before the full config load. Blank and duplicate names are dropped; a
     * missing file, parse failure or empty result falls back to a fresh copy of the built-in eight
     * types.
     */
    private static List<String> getEarlyDamageTypes() {
        // Once damageTypes is populated it is returned directly, not copied.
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
     * Adds a "<type>_charm" entry for every damage type that has none, never overwriting an
     * existing id. The file is written only when something was added, and backed up first so the
     * user's hand-edited version survives the rewrite.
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
     * Returns a copy of the charm list, loading it at most once: a non-empty cache short-circuits
     * all file access. With no charms.json, one charm per built-in type is generated and saved;
     * otherwise entries are read and then missing types are auto-filled.
     */
    public static List<CharmConfig> getInitialCharms() {
        if (!CHARM_CACHE.isEmpty()) return new ArrayList<>(CHARM_CACHE.values());
        try {
            if (!Files.exists(CHARMS_FILE)) {
                // Reset to 8 so generated defaults use a known speed even if an earlier value was
                // left in the field.
                charmDefaultFrameSpeed = 8;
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
                    // Entries without both an id and a damage_type are skipped silently; a later
                    // entry with the same id replaces an earlier one while keeping its original
                    // position in the LinkedHashMap.
                    if (id == null || type == null) continue;
                    JsonObject fx = c.has("effects") ? c.getAsJsonObject("effects") : new JsonObject();
                    float atkBonus = fx.has("attack_damage_bonus") ? fx.get("attack_damage_bonus").getAsFloat() : 0f;
                    float defRes = fx.has("defense_resistance") ? fx.get("defense_resistance").getAsFloat() : 0f;
                    float atkFlat = fx.has("attack_damage_flat") ? fx.get("attack_damage_flat").getAsFloat() : 0f;
                    float defFlat = fx.has("defense_resistance_flat") ? fx.get("defense_resistance_flat").getAsFloat() : 0f;
                    JsonObject tex = c.has("texture") ? c.getAsJsonObject("texture") : new JsonObject();
                    List<String> frames = new ArrayList<>();
                    if (tex.has("frames")) for (JsonElement f : tex.getAsJsonArray("frames")) frames.add(f.getAsString());
                    // An empty or absent frame list falls back to the type's default frames, and
                    // an empty frame order to the single frame 0, so a charm always has something
                    // to show.
                    if (frames.isEmpty()) frames = defaultFramesFor(type);
                    List<Integer> order = new ArrayList<>();
                    if (tex.has("frame_order")) for (JsonElement o : tex.getAsJsonArray("frame_order")) order.add(o.getAsInt());
                    if (order.isEmpty()) order.add(0);
                    // Per-charm speed overrides the file-level default_frame_speed, which itself
                    // defaults to 8.
                    int speed = tex.has("frame_speed") ? tex.get("frame_speed").getAsInt() : charmDefaultFrameSpeed;
                    CHARM_CACHE.put(id, new CharmConfig(id, c.has("display_name") ? c.get("display_name").getAsString() : id, type,
                            atkBonus, defRes, atkFlat, defFlat, frames, order, speed, ""));
                }
            }
            autoFillMissingCharms();
        } catch (Exception e) {
            DamageOverhaulMod.LOGGER.error("getInitialCharms failed", e);
        }
        return new ArrayList<>(CHARM_CACHE.values());
    }

    public static WeaponDistribution getWeaponDistribution(ResourceLocation itemId) {
        // Returns null for items without an entry.
        return WEAPON_CACHE.getOrDefault(itemId, null);
    }
    public static WeaponDistribution getUnarmedDistribution(ResourceLocation entityId) {
        return UNARMED_CACHE.getOrDefault(entityId, null);
    }
    /**
     * Registers an unknown ranged weapon once: returns false for null or already known ids, true
     * after adding and saving. The new entry gives every current damage type 0 and sets "piercing"
     * to 1.0, and "piercing" is added even if it is not among the configured types.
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
        // The weapon file is backed up before being overwritten by the learned entry.
        backupBeforeSave(WEAPON_FILE, "auto learn ranged weapon");
        saveWeaponConfig();
        DamageOverhaulMod.LOGGER.info("[AutoLearn] 新增远程武器分布条目: {}（默认穿刺100%）", itemId);
        return true;
    }
    public static boolean isAutoLearnRangedWeapons() { return autoLearnRangedWeapons; }
    public static ArmorResistance getArmorResistance(ResourceLocation itemId) {
        return ARMOR_CACHE.getOrDefault(itemId, null);
    }
    public static List<String> getDamageTypes() { return damageTypes; }
    public static String getRangedDamageSource() { return rangedDamageSource; }

    public static String getRangedDamageSourceForProjectile(ResourceLocation projectileId) {
        ProjectileConfig cfg = PROJECTILE_CACHE.get(projectileId);
        if (cfg == null) return rangedDamageSource;
        // followDefault true behaves exactly like having no entry: the global rangedDamageSource
        // is used unchanged.
        if (cfg.followDefault) return rangedDamageSource;
        // A per-projectile override never names a source of its own; it flips the global one. With
        // a global "weapon" this returns "projectile", and with any other global value (including
        // "projectile" or an unrecognised string) it returns "weapon".
        return "weapon".equals(rangedDamageSource) ? "projectile" : "weapon";
    }

    public static Map<String, Float> getProjectileDistribution(ResourceLocation entityId) {
        ProjectileConfig cfg = PROJECTILE_CACHE.get(entityId);
        return cfg != null ? cfg.damageDistribution : null;
    }
    public static Map<ResourceLocation, ProjectileConfig> getAllProjectileConfigs() {
        return Collections.unmodifiableMap(PROJECTILE_CACHE);
    }

    public static boolean isDeflectionEnabled() { return deflectionEnabled; }
    public static float getDeflectionX() { return deflectionX; }
    public static float getDeflectionZ() { return deflectionZ; }
    public static boolean isDeflectionAffected(String damageType) {
        return deflectionAffectedTypes.contains(damageType);
    }

    public static boolean isDebugLogging() { return debugLoggingEnabled; }

    public static boolean isManaRepairEnabled() { return manaRepairEnabled; }
    public static int getDefaultManaPerDurability() { return defaultManaPerDurability; }
    public static ManaRepairEntry getManaRepairEntry(ResourceLocation itemId) {
        return MANA_REPAIR_CACHE.get(itemId);
    }
    public static Map<ResourceLocation, ManaRepairEntry> getAllManaRepairEntries() {
        // Returns the live map, so changes by callers alter the cache itself.
        return MANA_REPAIR_CACHE;
    }

    public static boolean isStaticRepairEnabled() { return staticRepairEnabled; }
    public static int getStaticRepairInterval() { return staticRepairInterval; }
    public static int getStaticRepairPerTick() { return staticRepairPerTick; }

    /**
     * Deep-copies entries so callers cannot mutate cached distributions; a null distribution
     * becomes an empty map in the copy.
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
     * Replaces the local config with values received from a sync. Null caches are treated as empty
     * and cleared. Ranged source, display config and scaling attributes are kept as they were when
     * the new value is null or empty, so an empty payload never wipes them.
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

        // Unlike the other arguments, newDamageTypes must be non-null.
        damageTypes = new ArrayList<>(newDamageTypes);

        WEAPON_CACHE.clear();
        WEAPON_CACHE.putAll(newWeapons == null ? Map.of() : newWeapons);

        ARMOR_CACHE.clear();
        ARMOR_CACHE.putAll(newArmors == null ? Map.of() : newArmors);

        PROJECTILE_CACHE.clear();
        PROJECTILE_CACHE.putAll(newProjectiles == null ? Map.of() : newProjectiles);

        MANA_REPAIR_CACHE.clear();
        MANA_REPAIR_CACHE.putAll(newMana == null ? Map.of() : newMana);

        if (newRangedSource != null && !newRangedSource.isEmpty()) {
            rangedDamageSource = newRangedSource;
        }

        if (newDisplay != null && !newDisplay.isEmpty()) {
            DISPLAY_CONFIG.clear();
            DISPLAY_CONFIG.putAll(newDisplay);
        }

        // The projectile item map is rebuilt from fresh mapping objects so later edits to the
        // sender's map do not leak in.
        PROJ_ITEM_MAP.clear();
        if (newProjItemMap != null && !newProjItemMap.isEmpty()) {
            for (Map.Entry<ResourceLocation, ProjectileItemMapping> e : newProjItemMap.entrySet()) {
                PROJ_ITEM_MAP.put(e.getKey(), new ProjectileItemMapping(e.getValue().entityId, e.getValue().replaceEntity));
            }
        }
        // Runs after the synced mappings are in place so the scan adds to them rather than being
        // cleared by the rebuild.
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
        if (newScalingAttributes != null && !newScalingAttributes.isEmpty()) {
            scalingAttributes = new ArrayList<>(newScalingAttributes);
        }
    }
}
