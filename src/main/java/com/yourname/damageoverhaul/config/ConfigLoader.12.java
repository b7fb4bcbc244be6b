package com.yourname.damageoverhaul.config;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.yourname.damageoverhaul.DamageOverhaulMod;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraftforge.fml.loading.FMLPaths;

public class ConfigLoader {
    private static final Path CONFIG_PATH = FMLPaths.CONFIGDIR.get().resolve("damageoverhaul");
    private static final Path PROJECTILE_STRIKE_FILE = CONFIG_PATH.resolve("projectile_strike_config.json");
    private static final Path DISPLAY_CONFIG_FILE = CONFIG_PATH.resolve("display_config.json");
    private static final Path PROJ_ITEM_MAP_FILE = CONFIG_PATH.resolve("projectile_item_mappings.json");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static final Map<ResourceLocation, ProjectileConfig> PROJECTILE_CACHE = new HashMap<>();
    /** projectile_strike_<damage_type> 「附魔 等级 → 占比加成数值」映射；value = 该类型的额外占比增量（只加法，不降低其他类型）。 */
    private static final Map<String, Float> PROJECTILE_STRIKE_BONUS_LEVELS = new LinkedHashMap<>();
    /** 物品 tooltip 显示开关（键 = show_* 开关名；值 true=显示 false=隐藏）。 */
    private static final Map<String, Boolean> DISPLAY_CONFIG;
    /** projectile_item_mappings.json 映射：物品 registry id → {实体 id, 是否替换}。 */
    private static final Map<ResourceLocation, ProjectileItemMapping> PROJ_ITEM_MAP;
    /** allow_dangerous_replace：是否允许替换为非射弹实体（如 TNT），默认 false。 */
    private static boolean allowDangerousReplace = false;

    /** projectile_item_mappings.json 单项：实体 id + 是否替换。
     *   replaceEntity=false → 仅在 tooltip 显示该实体的分布；
     *   replaceEntity=true  → 实际替换生成的实体。 */
    public static class ProjectileItemMapping {
        public ResourceLocation entityId;
        public boolean replaceEntity;

        public ProjectileItemMapping(ResourceLocation entityId, boolean replaceEntity) {
            this.entityId = entityId;
            this.replaceEntity = replaceEntity;
        }
    }

    /* ---------- 物品显示开关 ---------- */
    /** 是否显示武器伤害分布。 */
    public static boolean showWeaponDistribution() {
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
        // An empty map falls back to a fresh mutable copy of the defaults 1→0.1 … 4→0.4, while a
        // non-empty map comes back as a read-only view.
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
        try {
            if (!Files.exists(CONFIG_PATH)) Files.createDirectories(CONFIG_PATH);
            if (!Files.exists(PROJECTILE_STRIKE_FILE)) {
                PROJECTILE_STRIKE_BONUS_LEVELS.clear();
                PROJECTILE_STRIKE_BONUS_LEVELS.putAll(getDefaultProjectileStrikeBonusLevels());
                saveProjectileStrikeConfig();
                DamageOverhaulMod.LOGGER.info("Generated default projectile_strike config: {}", PROJECTILE_STRIKE_FILE);
                return;
            }
            try (Reader reader = new InputStreamReader(Files.newInputStream(PROJECTILE_STRIKE_FILE), java.nio.charset.StandardCharsets.UTF_8)) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                boolean needUpdate = false;
                if (!root.has("_schema_version")) {
                    logMigration("projectile_strike_config.json: 缺少 _schema_version，已补 v1");
                    needUpdate = true;
                } else {
                    int v = root.get("_schema_version").getAsInt();
                    if (v < 1) { logMigration("projectile_strike_config.json: _schema_version v" + v + " → v1"); needUpdate = true; }
                }
                if (!root.has("bonus_levels") || !root.get("bonus_levels").isJsonObject()) {
                    logMigration("projectile_strike_config.json: 缺少字段 bonus_levels，已使用默认值");
                    needUpdate = true;
                }
                // The map is cleared before reading, so levels dropped from the file disappear
                // unless they are one of the default levels refilled below.
                PROJECTILE_STRIKE_BONUS_LEVELS.clear();
                JsonObject bonus = (root.has("bonus_levels") && root.get("bonus_levels").isJsonObject())
                        ? root.getAsJsonObject("bonus_levels") : null;
                Map<String, Float> def = getDefaultProjectileStrikeBonusLevels();
                if (bonus != null) {
                    for (Map.Entry<String, JsonElement> e : bonus.entrySet()) {
                        String level = e.getKey();
                        try {
                            float val = e.getValue().getAsFloat();
                            // Negative bonuses are clamped to 0 and the file is rewritten; for
                            // example -0.5 is saved as 0.
                            if (val < 0) { val = 0; needUpdate = true; logMigration("projectile_strike_config.json: bonus_levels[" + level + "] 为负数，已修正为 0"); }
                            PROJECTILE_STRIKE_BONUS_LEVELS.put(level, val);
                        } catch (Exception ex) {
                            logMigration("projectile_strike_config.json: bonus_levels[" + level + "] 非法，使用默认值 " + def.get(level));
                            // An unparsable value falls back to the default only for levels 1–4;
                            // for any other key the entry is dropped, and the log message shows
                            // null.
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
                    // The old file is backed up before it is overwritten, and only when the load
                    // changed something.
                    backupBeforeSave(PROJECTILE_STRIKE_FILE, "projectile strike config migration");
                    saveProjectileStrikeConfig();
                }
                DamageOverhaulMod.LOGGER.info("Loaded projectile_strike bonus_levels (共 {} 级): {}", PROJECTILE_STRIKE_BONUS_LEVELS.size(), PROJECTILE_STRIKE_BONUS_LEVELS);
            }
        } catch (Exception e) {
            DamageOverhaulMod.LOGGER.error("Failed to load projectile_strike_config", e);
            // Any read or parse failure falls back to the defaults in memory, but the file is not
            // rewritten, so the broken file stays for the user to fix.
            PROJECTILE_STRIKE_BONUS_LEVELS.clear();
            PROJECTILE_STRIKE_BONUS_LEVELS.putAll(getDefaultProjectileStrikeBonusLevels());
        }
    }

    private static void saveProjectileStrikeConfig() {
        JsonObject root = new JsonObject();
        root.addProperty("_schema_version", 1);
        root.addProperty("_comment", "projectile_strike_<damage_type>附魔各等级的『占比加成数值』。键=等级字符串(1/2/...)；值=对应类型额外占比增量（加在基础射弹分布上，不降低其他类型）。完全无硬编码，可随时修改。");
        JsonObject bonus = new JsonObject();
        for (Map.Entry<String, Float> e : PROJECTILE_STRIKE_BONUS_LEVELS.entrySet()) {
            bonus.addProperty(e.getKey(), e.getValue());
        }
        root.add("bonus_levels", bonus);
        // Newly created config files are written as UTF-8 so the Chinese _comment text survives a
        // round trip; the reads above use the same charset.
        try (Writer writer = new OutputStreamWriter(Files.newOutputStream(PROJECTILE_STRIKE_FILE), java.nio.charset.StandardCharsets.UTF_8)) {
            GSON.toJson(root, writer);
        } catch (IOException e) {
            DamageOverhaulMod.LOGGER.error("Failed to save projectile_strike_config", e);
        }
    }

    private static void loadOrCreateDisplayConfig() {
        try {
            if (!Files.exists(CONFIG_PATH)) Files.createDirectories(CONFIG_PATH);
            if (!Files.exists(DISPLAY_CONFIG_FILE)) {
                saveDisplayConfig();
                DamageOverhaulMod.LOGGER.info("Generated default display config: {}", DISPLAY_CONFIG_FILE);
                return;
            }
            // The reader here is never closed.
            JsonElement el = JsonParser.parseReader(new InputStreamReader(Files.newInputStream(DISPLAY_CONFIG_FILE), java.nio.charset.StandardCharsets.UTF_8));
            // A top-level value that is not a JSON object keeps the in-memory defaults and does
            // not rewrite the file, so a hand-broken file is left on disk as is.
            if (!el.isJsonObject()) { DamageOverhaulMod.LOGGER.warn("display_config.json 非 object，使用默认显示配置"); return; }
            JsonObject root = el.getAsJsonObject();
            boolean needsSave = false;
            // A missing _schema_version counts as 0, which forces a save that stamps v1.
            int sv = root.has("_schema_version") ? root.get("_schema_version").getAsInt() : 0;
            if (sv < 1) { needsSave = true; logMigration("display_config: schema " + sv + "→1（补齐缺失开关）"); }
            // Only keys already present in DISPLAY_CONFIG are read; unknown keys in the file are
            // ignored and dropped on the next save.
            for (String key : DISPLAY_CONFIG.keySet()) {
                if (root.has(key)) {
                    // getAsBoolean throws on a non-boolean value, and the outer catch then stops
                    // the loop, so keys after that one keep their defaults and nothing is saved.
                    DISPLAY_CONFIG.put(key, root.get(key).getAsBoolean());
                } else {
                    needsSave = true;
                    logMigration("display_config: 新增开关 " + key + " = " + DISPLAY_CONFIG.get(key));
                }
            }
            if (needsSave) saveDisplayConfig();
        } catch (Exception e) {
            DamageOverhaulMod.LOGGER.error("Failed to load display config", e);
        }
    }

    private static void saveDisplayConfig() {
        JsonObject root = new JsonObject();
        root.addProperty("_schema_version", 1);
        root.addProperty("_comment", "物品 tooltip 显示开关。true=显示；false=隐藏。被服务端推送覆盖时此本地文件可能不生效（见 /damageoverhaul status 的 sync 来源）");
        for (Map.Entry<String, Boolean> e : DISPLAY_CONFIG.entrySet()) {
            root.addProperty(e.getKey(), e.getValue());
        }
        try (Writer writer = new OutputStreamWriter(Files.newOutputStream(DISPLAY_CONFIG_FILE), java.nio.charset.StandardCharsets.UTF_8)) {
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
            // When the file is missing, the map and flag are reset before the scan so the
            // generated file holds only scanned entries with the flag false.
            if (!Files.exists(PROJ_ITEM_MAP_FILE)) {
                PROJ_ITEM_MAP.clear();
                allowDangerousReplace = false;
                autoScanProjectileItems();
                saveProjectileItemMap();
                DamageOverhaulMod.LOGGER.info("Generated projectile_item_mappings: {} (auto-scanned)", PROJ_ITEM_MAP_FILE);
                return;
            }
            JsonElement el = JsonParser.parseReader(new InputStreamReader(Files.newInputStream(PROJ_ITEM_MAP_FILE), java.nio.charset.StandardCharsets.UTF_8));
            if (!el.isJsonObject()) {
                DamageOverhaulMod.LOGGER.warn("projectile_item_mappings.json 非 object，使用自动扫描");
                // This branch auto-scans but does not save, so the non-object file stays on disk
                // and is read again on the next load.
                PROJ_ITEM_MAP.clear(); allowDangerousReplace = false; autoScanProjectileItems(); return;
            }
            JsonObject root = el.getAsJsonObject();
            boolean needsSave = false;
            int sv = root.has("_schema_version") ? root.get("_schema_version").getAsInt() : 0;
            if (sv < 2) { needsSave = true; logMigration("projectile_item_mappings: schema " + sv + "→2"); }
            // A missing flag reads as false, so replacement to non-projectile entities stays off
            // unless the file enables it.
            allowDangerousReplace = root.has("allow_dangerous_replace") && root.get("allow_dangerous_replace").getAsBoolean();
            // The map is cleared only after the schema and flag reads; an exception before this
            // point leaves the previous mappings in place.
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
                            ResourceLocation entityId = new ResourceLocation(obj.get("entity").getAsString());
                            boolean replace = obj.has("replace_entity") && obj.get("replace_entity").getAsBoolean();
                            PROJ_ITEM_MAP.put(itemId, new ProjectileItemMapping(entityId, replace));
                        } else if (val.isJsonPrimitive()) {
                            // v1 string = 仅显示条目 → replace=false
                            ResourceLocation entityId = new ResourceLocation(val.getAsString());
                            PROJ_ITEM_MAP.put(itemId, new ProjectileItemMapping(entityId, false));
                            needsSave = true;
                            logMigration("projectile_item_mappings: 迁移 " + itemId + " 从 v1 string→v2 object");
                        }
                    } catch (Exception ignored) {}
                }
            }
            // Repeats the sv < 2 check above, so an old file is always rewritten with
            // allow_dangerous_replace even when no mapping changed.
            if (sv < 2) needsSave = true; // 旧版 schema 无 allow_dangerous_replace → 写入默认
            // 自动扫描补充
            int before = PROJ_ITEM_MAP.size();
            autoScanProjectileItems();
            if (PROJ_ITEM_MAP.size() > before) {
                needsSave = true;
                logMigration("projectile_item_mappings: 自动扫描新增 " + (PROJ_ITEM_MAP.size() - before) + " 项映射");
            }
            if (needsSave) saveProjectileItemMap();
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
            // An entity id becomes a display-only mapping to itself only when an item with the
            // same id is registered and the id is not already mapped.
            if (!PROJ_ITEM_MAP.containsKey(entityId) && BuiltInRegistries.f_257033_.m_7804_(entityId)) {
                PROJ_ITEM_MAP.put(entityId, new ProjectileItemMapping(entityId, false));
            }
        }
        // ② arrows 标签
        String[][] arrowTags = {
            {"minecraft", "arrows"},
            {"forge", "arrows"}
        };
        // Both tags are scanned; an item in both is mapped once, because the second pass sees the
        // key already present.
        for (String[] tag : arrowTags) {
            TagKey<Item> tagKey = TagKey.m_203882_(Registries.f_256913_, new ResourceLocation(tag[0], tag[1]));
            Optional<HolderSet.Named<Item>> tagEntries = BuiltInRegistries.f_257033_.m_203431_(tagKey);
            if (tagEntries.isPresent()) {
                for (Holder<Item> holder : tagEntries.get()) {
                    Item item = holder.m_203334_();
                    ResourceLocation itemId = BuiltInRegistries.f_257033_.m_7981_(item);
                    // 箭物品 → 映射到箭实体（仅显示）
                    ResourceLocation arrowEntity = new ResourceLocation("minecraft", "arrow");
                    // An arrow-tag item is skipped if it is already mapped, so manual entries win;
                    // nothing is added when minecraft:arrow is not in PROJECTILE_CACHE.
                    if (!PROJ_ITEM_MAP.containsKey(itemId) && PROJECTILE_CACHE.containsKey(arrowEntity)) {
                        PROJ_ITEM_MAP.put(itemId, new ProjectileItemMapping(arrowEntity, false));
                    }
                }
            }
        }
    }

    private static void saveProjectileItemMap() {
        JsonObject root = new JsonObject();
        root.addProperty("_schema_version", 2);
        root.addProperty("allow_dangerous_replace", allowDangerousReplace);
        root.addProperty("_comment", "物品→射弹实体映射。replace_entity=false: 仅tooltip显示该实体的分布；replace_entity=true: 实际替换生成的实体。allow_dangerous_replace: 控制是否允许替换为非射弹实体（如TNT）。自动扫描补充，可手动添加。");
        JsonObject mappings = new JsonObject();
        // Mappings are always written in the v2 object form with an explicit replace_entity flag,
        // so v1 string entries are converted on the first save.
        for (Map.Entry<ResourceLocation, ProjectileItemMapping> e : PROJ_ITEM_MAP.entrySet()) {
            JsonObject entry = new JsonObject();
            entry.addProperty("entity", e.getValue().entityId.toString());
            entry.addProperty("replace_entity", e.getValue().replaceEntity);
            mappings.add(e.getKey().toString(), entry);
        }
        root.add("mappings", mappings);
        try (Writer writer = new OutputStreamWriter(Files.newOutputStream(PROJ_ITEM_MAP_FILE), java.nio.charset.StandardCharsets.UTF_8)) {
            GSON.toJson(root, writer);
        } catch (IOException e) {
            DamageOverhaulMod.LOGGER.error("Failed to save projectile_item_mappings", e);
        }
    }

    /** 返回物品对应的射弹映射，无则 null。 */
    public static ProjectileItemMapping getProjectileMappingForItem(ResourceLocation itemId) {
        // Returns the stored instance, so changes made to its fields by the caller affect the live
        // mapping.
        return PROJ_ITEM_MAP.get(itemId);
    }

    /** 返回物品映射的射弹实体 id，无则 null。 */
    public static ResourceLocation getProjectileEntityForItem(ResourceLocation itemId) {
        ProjectileItemMapping m = PROJ_ITEM_MAP.get(itemId);
        return m != null ? m.entityId : null;
    }

    /** 返回当前映射的不可变副本（各条目均为拷贝）。*/
    public static Map<ResourceLocation, ProjectileItemMapping> getProjItemMapSnapshot() {
        // Each entry is copied because ProjectileItemMapping fields are public and mutable;
        // callers cannot change the live map through the snapshot.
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

    public static class EntityResistance {
        public String displayName;
        public String translationKey;
        public Map<String, Float> modifiers;
    }

    public static class WeaponDistribution {
        public String displayName;
        public Map<String, Float> damageDistribution;
    }

    /** 方块破坏伤害分布条目。 */
    public static class BlockDistEntry {
        public boolean useDefault = true;
        public Map<String, Float> damageDistribution = new LinkedHashMap<>();
    }

    public static class ArmorResistance {
        public String displayName;
        public Map<String, Float> resistances;
    }

}
