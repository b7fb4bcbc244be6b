package com.yourname.damageoverhaul.config;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.yourname.damageoverhaul.DamageOverhaulMod;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ConfigLoader {
    
    private static final Path EXTERNAL_CHARMS_FILE = ConfigLoader.CONFIG_PATH.resolve("external_charms.json");
    private static final Path MOB_EFFECTS_FILE = ConfigLoader.CONFIG_PATH.resolve("mob_effects_config.json");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static List<String> damageTypes = new ArrayList<>();
    
    // ==================== 第三方饰品因子表 ====================
    //   启动时扫描注册表中带curios标签的第三方物品、运行时学习到的新装备饰品，收录为全0默认条目;
    //   每个饰品一行，列出全部伤害类型的因子。
    //   attack_bonuses=伤害增幅(该类型伤害×(1+值))，defense_resistances=类型抗性(×(1-值))
    private static final Map<String, ExternalCharmConfig> EXTERNAL_CHARM_CACHE = new LinkedHashMap<>();
    private static boolean externalCharmsEnabled = true;
    private static boolean externalCharmsAutoScan = true;

    public static class ExternalCharmConfig {
        public final String itemId;
        public final Map<String, Float> attackBonuses; // damageType -> 伤害增幅(该类型伤害 × (1+值))
        public final Map<String, Float> defenseResistances; // damageType -> 类型抗性(该类型伤害 × (1-值))
        
        public ExternalCharmConfig(String itemId, Map<String, Float> attackBonuses, Map<String, Float> defenseResistances) {
            this.itemId = itemId;
            this.attackBonuses = attackBonuses == null ? new LinkedHashMap<>() : attackBonuses;
            this.defenseResistances = defenseResistances == null ? new LinkedHashMap<>() : defenseResistances;
        }
    }

    private static final Map<String, MobEffectValues> MOB_EFFECT_CACHE = new LinkedHashMap<>();
    private static boolean mobEffectsEnabled = true;
    private static final MobEffectValues DEFAULT_MOB_EFFECT_VALUES = new MobEffectValues(5.0F, 5.0F, 0.1F, 0.1F);
    private static MobEffectValues mobEffectDefaults = ConfigLoader.DEFAULT_MOB_EFFECT_VALUES;
    
    public static class MobEffectValues {
        public final float resistUpPerLevel;   // resist_up_per_level
        public final float resistDownPerLevel; // resist_down_per_level
        public final float damageUpPerLevel;   // damage_up_per_level
        public final float damageDownPerLevel; // damage_down_per_level
        
        public MobEffectValues(float resistUpPerLevel, float resistDownPerLevel, float damageUpPerLevel, float damageDownPerLevel) {
            this.resistUpPerLevel = resistUpPerLevel;
            this.resistDownPerLevel = resistDownPerLevel;
            this.damageUpPerLevel = damageUpPerLevel;
            this.damageDownPerLevel = damageDownPerLevel;
        }
    }
    private static Level scanLevel;
    private static final List<String> MIGRATION_LOG;

    // 加载或创建外部饰品配置 —— 每饰品一行，列出全部伤害类型的因子（0=无影响）
    private static void loadOrCreateExternalCharmsConfig() {
        try {
            int logSizeBefore = MIGRATION_LOG.size();
            if (!Files.exists(EXTERNAL_CHARMS_FILE)) {
                externalCharmsEnabled = true;
                externalCharmsAutoScan = true;
                EXTERNAL_CHARM_CACHE.clear();
            } else {
                try (Reader reader = new InputStreamReader(Files.newInputStream(EXTERNAL_CHARMS_FILE), StandardCharsets.UTF_8)) {
                    JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                    if (checkSchemaVersion(root, "external_charms.json")) {
                    }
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
                        if ("example_mod:example_charm".equals(itemId)) {
                            logMigration("external_charms.json: 移除旧版示例条目 example_mod:example_charm（改为自动扫描生成真实饰品表格）");
                            continue;
                        }
                        Map<String, Float> atk = readDamageTypeFloatMap(c, "attack_bonuses", itemId);
                        Map<String, Float> def = readDamageTypeFloatMap(c, "defense_resistances", itemId);
                        // Both maps are read before the duplicate check so unknown types in a
                        // later duplicate are still logged, which also marks the file for
                        // rewriting; the first entry for an id wins.
                        if (EXTERNAL_CHARM_CACHE.containsKey(itemId)) {
                            logMigration("external_charms.json: 物品 '" + itemId + "' 存在重复条目，保留第一条");
                            continue;
                        }
                        EXTERNAL_CHARM_CACHE.put(itemId, new ExternalCharmConfig(itemId, atk, def));
                    }
                }
            }
            // Any migration message logged during parsing (removed example entry, unknown type,
            // duplicate) counts as a change, so the file is rewritten without those entries.
            boolean needUpdate = MIGRATION_LOG.size() > logSizeBefore;
            // 双 Map 各自按当前伤害类型补齐缺失列为0（新增伤害类型自动为各饰品补0列）
            for (ExternalCharmConfig cfg : EXTERNAL_CHARM_CACHE.values()) {
                // Uses non-short-circuit | so both maps are always normalized; with || a changed
                // attack row would leave its defense row unpadded and unordered.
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
            // The file is written when it is missing (first run) or when anything changed; an
            // existing file is backed up before it is overwritten.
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
            // Missing types become 0, which means no effect. With types [a, b] and row {b:0.2,
            // x:1}, the result is {a:0, b:0.2}, and it counts as changed because a was missing.
            ordered.put(type, v == null ? 0f : v);
            if (v == null) changed = true;
        }
        // Catches rows that only carry extra, undefined types: every defined type is present, but
        // the sizes differ, so the row is still reported as changed.
        if (row.size() != ordered.size()) changed = true;
        // The row is rewritten in place because the ExternalCharmConfig fields are final
        // references; the map contents are replaced, not the map.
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
            // Skips this mod's own namespace and ids already in the table, so hand-filled factors
            // are never reset to zero by a rescan.
            if (id == null || "damageoverhaul".equals(id.m_135827_()) || EXTERNAL_CHARM_CACHE.containsKey(id.toString())) continue;
            boolean curiosTagged;
            try {
                // Only the namespace of each item tag is checked: any tag under the curios
                // namespace counts, whatever its path.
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
            // A non-numeric value throws here, which aborts the whole load and is caught by the
            // caller's exception handler; it is not skipped per entry.
            float v = en.getValue().getAsFloat();
            if (!damageTypes.contains(type)) {
                logMigration("external_charms.json: 物品 '" + itemId + "' 的 " + field + " 引用未定义伤害类型 '" + type + "'，已移除");
                continue;
            }
            result.put(type, v);
        }
        return result;
    }

    private static void saveExternalCharmsConfig() {
        JsonObject root = new JsonObject();
        root.addProperty("_schema_version", 3);
        // The notes in this text must stay in step with how the factors are applied, because users
        // edit the file from it: 0.15 means attack ×1.15 or damage taken ×0.85.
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
        // When external charms are disabled, every lookup returns null, as if no item were
        // configured.
        if (!externalCharmsEnabled || itemId == null) return null;
        return EXTERNAL_CHARM_CACHE.get(itemId);
    }
    public static int getExternalCharmCount() { return EXTERNAL_CHARM_CACHE.size(); }

    /** 运行时将新学习到的第三方饰品收录为默认条目（双Map全0：不影响伤害，可在表格中填写因子）；返回新增数 */
    public static int learnExternalCharms(Collection<String> itemIds) {
        // Nothing is learned while the feature is disabled; ids that are null, empty or already
        // known are ignored, so repeated calls do not rewrite the file.
        if (!externalCharmsEnabled || itemIds == null || itemIds.isEmpty()) return 0;
        List<String> added = new ArrayList<>();
        for (String itemId : itemIds) {
            if (itemId == null || itemId.isEmpty() || EXTERNAL_CHARM_CACHE.containsKey(itemId)) continue;
            EXTERNAL_CHARM_CACHE.put(itemId, new ExternalCharmConfig(itemId, fullZeroFactorRow(), fullZeroFactorRow())); // 初始0=无影响
            added.add(itemId);
        }
        if (added.isEmpty()) return 0;
        for (String id : added) logMigration("external_charms.json: 运行时学习到新装备的第三方饰品 " + id + "（全0收录，可在表格中填写因子）");
        // A backup is taken and the whole table is saved only when at least one new id was added.
        backupBeforeSave(EXTERNAL_CHARMS_FILE, "runtime learn external charms");
        saveExternalCharmsConfig();
        DamageOverhaulMod.LOGGER.info("[ExternalCharms] 运行时学习新收录 {} 个第三方饰品: {}", added.size(), added);
        return added.size();
    }

    private static boolean isAllZero(Map<String, Float> row) {
        // Compares unboxed floats: -0.0 also counts as zero, while NaN counts as non-zero.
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
            // Reset on every load so defaults from a previous load do not leak into a file that
            // has no defaults block.
            mobEffectDefaults = DEFAULT_MOB_EFFECT_VALUES;
            MOB_EFFECT_CACHE.clear();
            if (!Files.exists(MOB_EFFECTS_FILE)) {
                mobEffectsEnabled = true;
                // With no file, every damage type gets the built-in defaults: 5.0 and 5.0 for
                // resist up and down, 0.1 and 0.1 for damage up and down per level.
                for (String type : damageTypes) MOB_EFFECT_CACHE.put(type, DEFAULT_MOB_EFFECT_VALUES);
            } else {
                try (Reader reader = new InputStreamReader(Files.newInputStream(MOB_EFFECTS_FILE), StandardCharsets.UTF_8)) {
                    JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                    if (checkSchemaVersion(root, "mob_effects_config.json")) {
                    }
                    mobEffectsEnabled = !root.has("enable_mob_effects") || root.get("enable_mob_effects").getAsBoolean();
                    // Missing fields in defaults fall back to the built-in values; per-type rows
                    // then fall back to these loaded defaults.
                    if (root.has("defaults") && root.get("defaults").isJsonObject()) mobEffectDefaults = readMobEffectValues(root.getAsJsonObject("defaults"), DEFAULT_MOB_EFFECT_VALUES);
                    JsonObject perType = (root.has("per_type") && root.get("per_type").isJsonObject()) ? root.getAsJsonObject("per_type") : new JsonObject();
                    for (Map.Entry<String, JsonElement> e : perType.entrySet()) {
                        String type = e.getKey();
                        // Unknown types are logged before the shape check, so even a non-object
                        // value under an unknown key forces a rewrite; a known type with a
                        // non-object value is dropped and refilled from defaults below.
                        if (!damageTypes.contains(type)) {
                            logMigration("mob_effects_config.json: per_type 引用未定义伤害类型 '" + type + "'，已移除");
                            continue;
                        }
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
            // Rebuilt in damage-type order, which drops any type no longer defined and fixes the
            // row order in the saved file.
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


    private static MobEffectValues readMobEffectValues(JsonObject obj, MobEffectValues fallback) {
        return new MobEffectValues(
                obj.has("resist_up_per_level") ? obj.get("resist_up_per_level").getAsFloat() : fallback.resistUpPerLevel,
                obj.has("resist_down_per_level") ? obj.get("resist_down_per_level").getAsFloat() : fallback.resistDownPerLevel,
                obj.has("damage_up_per_level") ? obj.get("damage_up_per_level").getAsFloat() : fallback.damageUpPerLevel,
                obj.has("damage_down_per_level") ? obj.get("damage_down_per_level").getAsFloat() : fallback.damageDownPerLevel);
    }

}
