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
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ConfigLoader {
    private static final Path INTERNAL_ATTRIBUTES_FILE = CONFIG_PATH.resolve("internal_attributes.json");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /** 装备补正缩放的单行数据 */
    public static class ScalingRow {
        public final String itemId;
        /** 伤害类型id -> (属性id -> 倍率) */
        public final Map<String, Map<String, Float>> multipliers;

        public ScalingRow(String itemId, Map<String, Map<String, Float>> multipliers) {
            this.itemId = itemId;
            // A null map becomes an empty one, so later loops over multipliers never need a null
            // check.
            this.multipliers = multipliers == null ? new LinkedHashMap<>() : multipliers;
        }

        /** 该装备是否没有任何非0倍率（全0） */
        public boolean isAllZero() {
            for (Map<String, Float> attrs : multipliers.values()) {
                for (Float v : attrs.values()) {
                    // Null cells count as zero here, so a row holding only nulls and zeros is
                    // treated as all zero.
                    if (v != null && v != 0f) return false;
                }
            }
            return true;
        }
    }

    // 装备补正配置运行态
    private static final Map<String, ScalingRow> WEAPON_SCALING_CACHE = new LinkedHashMap<>();
    private static final Map<String, ScalingRow> ARMOR_SCALING_CACHE = new LinkedHashMap<>();
    private static boolean weaponScalingEnabled = true;
    private static boolean armorScalingEnabled = true;
    private static List<String> scalingAttributes = new ArrayList<>();
    private static LinkedHashMap<String, Float> weaponGradeThresholds;
    private static LinkedHashMap<String, Float> armorGradeThresholds;

    // —— 内部属性系统 ——
    private static boolean internalAttributesEnabled;
    /** 属性id -> [base_level, max_level] */
    private static final LinkedHashMap<String, int[]> INTERNAL_ATTRIBUTES;
    private static double internalLevelBaseXp;
    private static double internalLevelExponent;
    private static double killHealthDivisor;
    /** 经验来源：行为key -> (属性id -> 每次经验量) */
    private static final Map<String, Map<String, Double>> INTERNAL_XP_SOURCES;

    private static void saveScalingConfig(Path file, Map<String, ScalingRow> cache, boolean isWeapon) {
        JsonObject root = new JsonObject();
        // The written schema version must match the one checkSchemaVersion expects, or every load
        // will report that a migration is needed.
        root.addProperty("_schema_version", 3);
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
        // Thresholds are written in their stored order, which keeps the highest-first order that
        // gradeFor depends on.
        for (var e : (isWeapon ? weaponGradeThresholds : armorGradeThresholds).entrySet())
            grades.addProperty(e.getKey(), e.getValue());
        root.add("grade_thresholds", grades);

        JsonObject items = new JsonObject();
        // Items are written in cache insertion order, so the file layout stays stable from one
        // save to the next.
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

        // The file is overwritten in place. Write errors are logged and not rethrown, so a failed
        // save leaves runtime state unchanged.
        try (Writer writer = new OutputStreamWriter(Files.newOutputStream(file), StandardCharsets.UTF_8)) {
            GSON.toJson(root, writer);
        } catch (IOException e) {
            DamageOverhaulMod.LOGGER.error("Failed to save scaling config: " + file, e);
        }
    }

    // —— 装备补正运行态查询 ——
    public static boolean isWeaponScalingEnabled() { return weaponScalingEnabled; }
    public static boolean isArmorScalingEnabled() { return armorScalingEnabled; }
    public static ScalingRow getWeaponScalingRow(String itemId) {
        // When scaling is turned off, lookups return null even for cached items. Callers treat
        // this the same as an unknown item.
        return weaponScalingEnabled ? WEAPON_SCALING_CACHE.get(itemId) : null;
    }
    public static ScalingRow getArmorScalingRow(String itemId) {
        // Armor lookups follow the same rule and return null while armor scaling is off.
        return armorScalingEnabled ? ARMOR_SCALING_CACHE.get(itemId) : null;
    }
    /**
     * An immutable copy is returned so callers cannot change the attribute list held here.
     */
    public static List<String> getScalingAttributes() { return List.copyOf(scalingAttributes); }

    /** 计算某装备在给定属性点下，每种伤害类型的补正% */
    public static Map<String, Float> computeCorrections(ScalingRow row, Map<String, Integer> points) {
        Map<String, Float> result = new LinkedHashMap<>();
        // Null or empty points give an empty map, meaning no damage type gets a correction.
        if (row == null || points == null || points.isEmpty()) return result;
        for (var te : row.multipliers.entrySet()) {
            float sum = 0f;
            for (var ae : te.getValue().entrySet()) {
                // Every multiplier in a row is unboxed here, so each stored value must be
                // non-null. Points can be negative, since effective points are the invested level
                // minus baseLevel. For example, 0.02 × 15 gives 0.30, and 0.02 × −5 gives −0.10.
                float mult = ae.getValue();
                if (mult == 0f) continue;
                int p = points.getOrDefault(ae.getKey(), 0);
                if (p == 0) continue;
                sum += mult * p;
            }
            // Damage types whose sum cancels to exactly 0 are left out, so callers see only the
            // types that actually get a correction.
            if (sum != 0f) result.put(te.getKey(), sum);
        }
        return result;
    }

    /** 按阈值表取字母等级（补正<=0返回null，返回第一个满足的阈值对应字母） */
    public static String gradeFor(double correction, boolean weapon) {
        // A zero or negative correction never gets a letter.
        if (correction <= 0) return null;
        var thresholds = weapon ? weaponGradeThresholds : armorGradeThresholds;
        // The first entry in insertion order that the value reaches wins, so thresholds must be
        // stored from highest to lowest. With S=0.5 then A=0.3, a correction of 0.4 yields A. In
        // ascending order it would yield the lowest letter.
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
            // All-zero rows are skipped, and line 172 drops damage types with no non-zero cell.
            // The snapshot therefore holds only entries that actually apply.
            if (row.isAllZero()) continue;
            Map<String, Map<String, Float>> sparse = new LinkedHashMap<>();
            for (var te : row.multipliers.entrySet()) {
                Map<String, Float> attrs = new LinkedHashMap<>();
                for (var ae : te.getValue().entrySet())
                    if (ae.getValue() != null && ae.getValue() != 0f) attrs.put(ae.getKey(), ae.getValue());
                if (!attrs.isEmpty()) sparse.put(te.getKey(), attrs);
            }
            // A fresh ScalingRow is built around the sparse map, so the cached row is not exposed
            // to callers.
            if (!sparse.isEmpty()) copy.put(row.itemId, new ScalingRow(row.itemId, sparse));
        }
        // Only the outer map is read-only. The rows inside are new copies, which keeps the cache
        // isolated.
        return Collections.unmodifiableMap(copy);
    }

    /** 重置内部属性表为9项默认（力量base=10，其余base=0）及默认经验来源 */
    private static void resetInternalAttributesToDefaults() {
        // Both tables are cleared first so that no entries left over from a partial load survive
        // the reset.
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

    private static void putXpSource(String source, String attr, double amount) {
        // If the same source and attribute pair is added twice, the later amount replaces the
        // earlier one.
        INTERNAL_XP_SOURCES.computeIfAbsent(source, k -> new LinkedHashMap<>()).put(attr, amount);
    }

    private static void loadOrCreateInternalAttributesConfig() {
        try {
            boolean needUpdate = false;
            // With no file present, defaults are set in memory and then written out below without
            // a backup.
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
                    // A schema version check that reports a change forces the file to be saved
                    // again after loading.
                    if (checkSchemaVersion(root, "internal_attributes.json")) needUpdate = true;

                    // When the key is absent, the system counts as enabled.
                    internalAttributesEnabled = !root.has("enable_internal_attributes") || root.get("enable_internal_attributes").getAsBoolean();
                    if (root.has("level_curve") && root.get("level_curve").isJsonObject()) {
                        JsonObject curve = root.getAsJsonObject("level_curve");
                        // base_xp is kept at 1 or more, and exponent at 0.1 or more. A missing key
                        // leaves the current value in place.
                        if (curve.has("base_xp")) internalLevelBaseXp = Math.max(1, curve.get("base_xp").getAsDouble());
                        if (curve.has("exponent")) internalLevelExponent = Math.max(0.1, curve.get("exponent").getAsDouble());
                    }
                    // The divisor is kept at 1 or more, so it can never be zero.
                    if (root.has("kill_health_divisor")) killHealthDivisor = Math.max(1, root.get("kill_health_divisor").getAsDouble());

                    INTERNAL_ATTRIBUTES.clear();
                    if (root.has("attributes") && root.get("attributes").isJsonObject()) {
                        for (var e : root.getAsJsonObject("attributes").entrySet()) {
                            if (!e.getValue().isJsonObject()) continue;
                            JsonObject ao = e.getValue().getAsJsonObject();
                            int base = ao.has("base_level") ? ao.get("base_level").getAsInt() : 0;
                            int max = ao.has("max_level") ? ao.get("max_level").getAsInt() : 100;
                            // Values are clamped so that base_level is never negative and
                            // max_level is at least 1. A missing base_level means 0, and a missing
                            // max_level means 100.
                            INTERNAL_ATTRIBUTES.put(e.getKey(), new int[]{Math.max(0, base), Math.max(1, max)});
                        }
                    }
                    // 硬编码9项默认能力补入（不存在才补）
                    for (String[] d : new String[][]{{"strength","10"},{"health","0"},{"focus","0"},{"stamina","0"},
                            {"endurance","0"},{"intelligence","0"},{"agility","0"},{"skill","0"},{"luck","0"}}) {
                        // Default abilities are added only when absent, so user-set base and max
                        // values are never overwritten. A missing ability comes in with a max of
                        // 100, and strength comes in with a base of 10.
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
                                // xp_sources entries are checked against INTERNAL_ATTRIBUTES, so
                                // attributes must be fully loaded and default-filled before this
                                // loop runs. An unknown attribute is dropped and triggers a
                                // rewrite.
                                if (!INTERNAL_ATTRIBUTES.containsKey(ae.getKey())) {
                                    logMigration("internal_attributes.json: xp_sources." + se.getKey()
                                        + " 引用未知能力 '" + ae.getKey() + "'，已移除");
                                    needUpdate = true;
                                    continue;
                                }
                                amounts.put(ae.getKey(), ae.getValue().getAsDouble());
                            }
                            // A source whose every entry was dropped is left out entirely instead
                            // of being kept as an empty map.
                            if (!amounts.isEmpty()) INTERNAL_XP_SOURCES.put(se.getKey(), amounts);
                        }
                    }
                    // If no usable source remains, the default table is restored. It is the same
                    // table as in resetInternalAttributesToDefaults, and the two must be kept in
                    // step.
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
                // An existing file is backed up only when a migration changes it. A first-time
                // create has nothing to back up.
                if (!firstCreate) backupBeforeSave(INTERNAL_ATTRIBUTES_FILE, "internal_attributes.json migration");
                saveInternalAttributesConfig();
                DamageOverhaulMod.LOGGER.info("internal_attributes.json saved: {} 能力, {} 经验来源", INTERNAL_ATTRIBUTES.size(), INTERNAL_XP_SOURCES.size());
            }
            DamageOverhaulMod.LOGGER.info("Loaded internal_attributes.json: {} 能力, 启用={}, base_xp={}, exponent={}",
                INTERNAL_ATTRIBUTES.size(), internalAttributesEnabled, internalLevelBaseXp, internalLevelExponent);
        } catch (Exception e) {
            DamageOverhaulMod.LOGGER.error("Failed to load internal attributes config: " + INTERNAL_ATTRIBUTES_FILE, e);
            // After a failure, fields already read from the file stay as they are. Defaults are
            // applied only when no attribute was loaded.
            if (INTERNAL_ATTRIBUTES.isEmpty()) resetInternalAttributesToDefaults();
        }
    }

    private static void saveInternalAttributesConfig() {
        JsonObject root = new JsonObject();
        // This version is written with the same value as the scaling files.
        root.addProperty("_schema_version", 3);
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

        // As with scaling saves, an I/O failure here is only logged.
        try (Writer writer = new OutputStreamWriter(Files.newOutputStream(INTERNAL_ATTRIBUTES_FILE), StandardCharsets.UTF_8)) {
            GSON.toJson(root, writer);
        } catch (IOException e) {
            DamageOverhaulMod.LOGGER.error("Failed to save internal attributes config", e);
        }
    }

    // —— 内部属性系统运行态查询 ——
    public static boolean isInternalAttributesEnabled() { return internalAttributesEnabled; }
    /**
     * A new list is returned in insertion order, so callers may change it freely.
     */
    public static List<String> getInternalAttributeNames() { return new ArrayList<>(INTERNAL_ATTRIBUTES.keySet()); }

}
