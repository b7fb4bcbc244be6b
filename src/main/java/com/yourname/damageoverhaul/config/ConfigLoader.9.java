package com.yourname.damageoverhaul.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.yourname.damageoverhaul.DamageOverhaulMod;
import com.yourname.damageoverhaul.integration.MoreAttributesBridge;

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
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.level.Level;

public class ConfigLoader {

    // ===== 路径常量 =====
    private static final Path MOB_EFFECTS_FILE = ConfigLoader.CONFIG_PATH.resolve("mob_effects_config.json");
    private static final Path WEAPON_SCALING_FILE = ConfigLoader.CONFIG_PATH.resolve("weapon_scaling.json");
    private static final Path ARMOR_SCALING_FILE = ConfigLoader.CONFIG_PATH.resolve("armor_scaling.json");

    // ===== 工具 =====
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static List<String> damageTypes = new ArrayList<>();

    // ===== 附魔等级上限 =====
    private static int maxEnchantLevel = 255;

    // ===== 武器分布缓存 =====
    /** 物品ID → 武器分布 */
    private static final Map<ResourceLocation, WeaponDistribution> WEAPON_CACHE = new HashMap<>();

    // ===== 药水效果数值表缓存 =====
    /**
     * 每种伤害类型的药水效果每级数值（resist_/vulnerable_/amplify_/weaken_&lt;type&gt;）。
     * resistUpPerLevel/resistDownPerLevel 单位百分比（5.0=每级±5%抗性）；
     * damageUpPerLevel/damageDownPerLevel 单位乘区小数（0.10=每级±10%伤害）。
     */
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
    private static final Map<String, MobEffectValues> MOB_EFFECT_CACHE = new LinkedHashMap<>();
    private static boolean mobEffectsEnabled = true;
    private static MobEffectValues mobEffectDefaults = ConfigLoader.DEFAULT_MOB_EFFECT_VALUES;

    /**
     * 保存药水效果数值表（写入 defaults + per_type）
     */
    private static void saveMobEffectsConfig() {
        JsonObject root = new JsonObject();
        // The schema version is always written as 3, whatever version was read.
        root.addProperty("_schema_version", 3);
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
        // Rows are written in cache insertion order; the LinkedHashMap keeps the file order stable
        // across saves.
        for (var e : MOB_EFFECT_CACHE.entrySet()) {
            JsonObject row = new JsonObject();
            row.addProperty("resist_up_per_level", e.getValue().resistUpPerLevel);
            row.addProperty("resist_down_per_level", e.getValue().resistDownPerLevel);
            row.addProperty("damage_up_per_level", e.getValue().damageUpPerLevel);
            row.addProperty("damage_down_per_level", e.getValue().damageDownPerLevel);
            perType.add(e.getKey(), row);
        }
        root.add("per_type", perType);

        // Files.newOutputStream truncates the existing file. If writing fails partway, the file
        // may be left partial, and the error is only logged.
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
        // When the master switch is off, callers get null for every type, the same as for an
        // unregistered type.
        if (!mobEffectsEnabled || type == null) return null;
        return MOB_EFFECT_CACHE.get(type);
    }

    /** 药水效果表大小（注册的效果个数 = 此值 × 4） */
    public static int getMobEffectRowCount() {
        return MOB_EFFECT_CACHE.size();
    }

    /** 药水效果表快照（只读） */
    public static Map<String, MobEffectValues> getMobEffectCacheSnapshot() {
        // Copies the map before wrapping it, so later reloads of the cache do not change a
        // snapshot already handed out.
        return Collections.unmodifiableMap(new LinkedHashMap<>(MOB_EFFECT_CACHE));
    }

    /**
     * 获取附魔等级上限，默认 255。
     */
    public static int getMaxEnchantLevel() {
        return maxEnchantLevel;
    }

    // ===== 武器 / 盔甲缩放缓存 =====
    /** 物品ID → 武器缩放行 */
    private static final Map<String, ScalingRow> WEAPON_SCALING_CACHE = new LinkedHashMap<>();
    /** 物品ID → 盔甲缩放行 */
    private static final Map<String, ScalingRow> ARMOR_SCALING_CACHE = new LinkedHashMap<>();

    public static class ScalingRow {
        public final String itemId;
        /** 伤害类型名 -> {基础能力名 -> 倍率} */
        public final Map<String, Map<String, Float>> multipliers;

        public ScalingRow(String itemId, Map<String, Map<String, Float>> multipliers) {
            this.itemId = itemId;
            // A null map becomes an empty mutable map, because normalizeScalingRow clears and
            // refills it in place.
            this.multipliers = multipliers == null ? new LinkedHashMap<>() : multipliers;
        }

        /** 是否所有倍率都为 0（null 视为 0） */
        public boolean isAllZero() {
            for (Map<String, Float> attrs : multipliers.values()) {
                for (Float v : attrs.values()) {
                    // A null leaf counts as zero, matching normalizeScalingRow, which writes 0 for
                    // missing leaves.
                    if (v != null && v != 0f) return false;
                }
            }
            return true;
        }
    }

    private static boolean weaponScalingEnabled = true;
    private static boolean armorScalingEnabled = true;

    /** 默认品阶阈值 */
    private static final LinkedHashMap<String, Float> DEFAULT_GRADE_THRESHOLDS = new LinkedHashMap<>();

    /** 武器/盔甲共用的能力列（base_attributes） */
    private static List<String> scalingAttributes = new ArrayList<>();

    /** 武器品阶阈值 */
    private static LinkedHashMap<String, Float> weaponGradeThresholds;
    /** 盔甲品阶阈值 */
    private static LinkedHashMap<String, Float> armorGradeThresholds;

    /** 启动扫描时使用的 Level；为 null 时不扫描 */
    private static Level scanLevel;

    /** 迁移与扫描日志 */
    private static final List<String> MIGRATION_LOG;

    /** 加载武器与盔甲缩放配置 */
    private static void loadOrCreateScalingConfigs() {
        // Invalidating first makes the attribute list below reflect the current more_attributes
        // state on every reload, not a value cached from an earlier call.
        MoreAttributesBridge.invalidate();
        List<String> bridgeAttrs = MoreAttributesBridge.getAttributeNames();
        loadOneScalingConfig(WEAPON_SCALING_FILE, WEAPON_SCALING_CACHE, true, "weapon_scaling.json",
                "enable_weapon_scaling", bridgeAttrs, /*scan=*/true);
        loadOneScalingConfig(ARMOR_SCALING_FILE, ARMOR_SCALING_CACHE, false, "armor_scaling.json",
                "enable_armor_scaling", bridgeAttrs, /*scan=*/true);
    }

    private static void loadOneScalingConfig(Path file, Map<String, ScalingRow> cache, boolean isWeapon,
                                             String fileName, String enableKey, List<String> bridgeAttrs,
                                             boolean canScan) {
        try {
            // Dereferences MIGRATION_LOG, so if it is unset the NullPointerException is caught by
            // the outer catch and nothing in this file is loaded.
            MIGRATION_LOG.size();
            boolean needUpdate = false;
            boolean firstCreate = !Files.exists(file);
            LinkedHashMap<String, Float> thresholds = new LinkedHashMap<>(DEFAULT_GRADE_THRESHOLDS);

            if (firstCreate) {
                cache.clear();
                // On first create the attribute columns come purely from more_attributes.
                // scalingAttributes is shared, so the armor load overwrites whatever the weapon
                // load set.
                scalingAttributes = new ArrayList<>(bridgeAttrs);
                if (isWeapon) weaponScalingEnabled = true; else armorScalingEnabled = true;
            } else {
                try (Reader reader = new InputStreamReader(Files.newInputStream(file), StandardCharsets.UTF_8)) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                if (checkSchemaVersion(root, fileName)) {
                    needUpdate = true;
                }
                // A missing enable key counts as enabled; only an explicit false turns the section
                // off.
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
                // If base_attributes is absent or empty and more_attributes also supplies nothing,
                // attrs stays empty, and every row normalizes to types with no attribute leaves.
                if (attrs.isEmpty()) attrs = new ArrayList<>(bridgeAttrs);
                scalingAttributes = attrs;

                // 品阶阈值
                if (root.has("grade_thresholds") && root.get("grade_thresholds").isJsonObject()) {
                    LinkedHashMap<String, Float> parsed = new LinkedHashMap<>();
                    for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("grade_thresholds").entrySet()) {
                        parsed.put(e.getKey(), e.getValue().getAsFloat());
                    }
                    // An empty grade_thresholds object keeps the defaults instead of wiping all
                    // grades.
                    if (!parsed.isEmpty()) thresholds = parsed;
                }
                if (isWeapon) weaponGradeThresholds = thresholds; else armorGradeThresholds = thresholds;

                // 物品表（重复条目保留第一条）
                cache.clear();
                if (root.has("items") && root.get("items").isJsonObject()) {
                    for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("items").entrySet()) {
                        String itemId = e.getKey();
                        if (!e.getValue().isJsonObject()) continue;
                        // Gson's JsonObject holds one value per key, so a repeated key in the file
                        // is already collapsed during parsing; this check guards the cache, which
                        // is cleared just above.
                        if (cache.containsKey(itemId)) {
                            logMigration(fileName + ": 物品 '" + itemId + "' 存在重复条目，保留第一条");
                            continue;
                        }
                        cache.put(itemId, readScalingRow(itemId, e.getValue().getAsJsonObject(), attrs, fileName));
                    }
                }
            }

            }

            // Thresholds for the non-first-create path were assigned inside the read block; this
            // covers the branch that skipped it.
            if (firstCreate) {
                // 首次创建时使用默认阈值
                if (isWeapon) weaponGradeThresholds = thresholds; else armorGradeThresholds = thresholds;
            }

            // 补齐每行的 (type, attr) 叶子
            for (ScalingRow row : cache.values()) {
                // Runs after the items table is read (or left empty on first create), so every row
                // ends up shaped as damageTypes × scalingAttributes before scanning or saving.
                // Rows read from disk may lack leaves; any filled-in leaf sets needUpdate so the
                // file is rewritten.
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
                // An existing file is backed up before an automatic rewrite; a first-time create
                // has nothing to back up.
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
            // Checked before the value's shape, so an unknown type is logged and dropped even when
            // its value is malformed. A known type with a non-object value is skipped silently.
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
                // getAsFloat throws on non-numeric values, which aborts the whole file load rather
                // than only this entry.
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
                // Bows, crossbows and tridents count as weapons even without attack damage. Any
                // other item needs a positive attack damage from the probe.
                isWeapon = item instanceof BowItem
                        || item instanceof CrossbowItem
                        || item instanceof TridentItem
                        || getItemAttackDamage(item) > 0f;
            } catch (Throwable t) { /* 探测失败时回退到 WEAPON_CACHE 判定 */ }
            // If the probe throws or finds no damage, an entry in the weapon distribution cache
            // still marks the item as a weapon.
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
            // Only ArmorItem subclasses are collected; other wearables are not picked up by this
            // scan.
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
            // Uses the shared scalingAttributes, so the row's columns match whichever file loaded
            // last.
            for (String attr : scalingAttributes) attrMap.put(attr, 0f);
            multipliers.put(type, attrMap);
        }
        return new ScalingRow(itemId, multipliers);
    }
}
