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
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ConfigLoader {

    // ====== 文件路径 ======
    private static final Path MANA_REPAIR_FILE = CONFIG_PATH.resolve("mana_repair_config.json");
    private static final Path CHARMS_FILE = CONFIG_PATH.resolve("charms.json");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    // ==== 数据结构 ====

    /** 魔力修复单个物品 */
    public static class ManaRepairEntry {
        public boolean enabled;
        public int manaPerDurability;
        public ManaRepairEntry(boolean enabled, int manaPerDurability) {
            this.enabled = enabled;
            this.manaPerDurability = manaPerDurability;
        }
    }

    /** 实体抗性数据结构 */
    public static class EntityResistance {
        public String displayName;
        public String translationKey;
        public Map<String, Float> modifiers;
    }

    // 当前伤害类型列表（运行时）
    private static List<String> damageTypes = new ArrayList<>();
    // 实体抗性内存缓存
    private static final Map<ResourceLocation, EntityResistance> RESISTANCE_CACHE = new HashMap<>();

    // 魔力修复配置
    private static boolean manaRepairEnabled = false;
    private static int defaultManaPerDurability = 60;
    // 静态修复（背包持有时持续修复，默认开启）
    private static boolean staticRepairEnabled = true;
    private static int staticRepairInterval = 40;
    private static int staticRepairPerTick = 1;
    private static final Map<ResourceLocation, ManaRepairEntry> MANA_REPAIR_CACHE = new HashMap<>();

    // 饰品数据
    private static final Map<String, CharmConfig> CHARM_CACHE = new LinkedHashMap<>();
    // charms.json 全局默认帧播放速度
    private static int charmDefaultFrameSpeed = 8;

    /** 内置 5 种伤害类型的饰品预设贴图。其余类型使用通用贴图 charm_base_0。 */
    private static final Set<String> CHARM_WITH_TEXTURE = new LinkedHashSet<>(Arrays.asList(
            "fire", "magic", "lightning", "holy", "dark"));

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
        // Returns an immutable one-element list. Callers that store it must not add frames to it
        // afterwards.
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
            if (!Files.exists(MANA_REPAIR_FILE)) {
                // With no file on disk, the fields are reset before generating so the new file
                // holds the built-in defaults, even if an earlier load had changed them. The
                // static repair fields are not reset here.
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

                // needUpdate only collects flags here. Missing fields are read with the same
                // fallbacks in the block below, and the file is rewritten once at the end, after a
                // backup, rather than once per fix.
                if (checkSchemaVersion(root, "mana_repair_config.json")) needUpdate = true;
                if (checkFieldExists(root, "enabled", "mana_repair_config.json", false)) needUpdate = true;
                if (checkFieldExists(root, "default_mana_per_durability", "mana_repair_config.json", 60)) needUpdate = true;
                if (checkFieldExists(root, "static_repair_enabled", "mana_repair_config.json", true)) needUpdate = true;
                if (checkFieldExists(root, "static_repair_interval", "mana_repair_config.json", 40)) needUpdate = true;
                if (checkFieldExists(root, "static_repair_per_tick", "mana_repair_config.json", 1)) needUpdate = true;
                if (checkFieldExists(root, "items", "mana_repair_config.json", "{}")) needUpdate = true;

                // These fallbacks must match the defaults passed to checkFieldExists above. If
                // they differ, the value used at runtime differs from the one that gets written
                // back into the file.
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
                        JsonObject obj = entry.getValue().getAsJsonObject();
                        boolean enabled = obj.has("enabled") ? obj.get("enabled").getAsBoolean() : false;
                        int mana = obj.has("mana_per_durability") ?
                                obj.get("mana_per_durability").getAsInt() : defaultManaPerDurability;
                        MANA_REPAIR_CACHE.put(
                                new ResourceLocation(entry.getKey()),
                                new ManaRepairEntry(enabled, mana)
                        );
                    }
                }

                // 补全注册表中新增的可修复物品（保持默认关闭）
                for (Map.Entry<ResourceKey<Item>, Item> itemEntry : BuiltInRegistries.f_257033_.m_6579_()) {
                    ResourceLocation id = itemEntry.getKey().m_135782_();
                    Item item = itemEntry.getValue();
                    // Only items with a positive max damage can lose durability, so only those are
                    // listed. A fresh ItemStack is built because getMaxDamage takes a stack. A new
                    // entry starts disabled, so items added to the registry since the file was
                    // written never repair until an entry is turned on.
                    if (item.getMaxDamage(new ItemStack(item)) > 0
                            && !MANA_REPAIR_CACHE.containsKey(id)) {
                        // Uses defaultManaPerDurability as it was just read from this file, not
                        // the built-in 60, so new entries follow the user's default.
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

    private static void saveManaRepairConfig() {
        JsonObject root = new JsonObject();
        // Every save stamps schema 3 whatever version was read. checkSchemaVersion then sees the
        // current version on the next load.
        root.addProperty("_schema_version", 3);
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
        // Files.newOutputStream truncates and rewrites the file in place. A failure partway leaves
        // a partial file, and only backupBeforeSave on the migration path keeps the earlier copy.
        try (Writer writer = new OutputStreamWriter(Files.newOutputStream(MANA_REPAIR_FILE), StandardCharsets.UTF_8)) {
            GSON.toJson(root, writer);
        } catch (IOException e) {
            DamageOverhaulMod.LOGGER.error("Failed to save mana repair config", e);
        }
    }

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
                    root.remove("default_color_mapping");
                    logMigration("charms.json: 移除旧版颜色控制字段 default_color_mapping（已改为贴图原色显示）");
                    needUpdate = true;
                }

                // The default speed is read before the charms loop because entries with no
                // frame_speed fall back to it.
                charmDefaultFrameSpeed = root.has("default_frame_speed") ?
                        root.get("default_frame_speed").getAsInt() : 8;

                CHARM_CACHE.clear();
                JsonArray charms = root.has("charms") ? root.getAsJsonArray("charms") : new JsonArray();
                for (JsonElement e : charms) {
                    JsonObject c = e.getAsJsonObject();
                    String id = c.has("id") ? c.get("id").getAsString() : null;
                    String type = c.has("damage_type") ? c.get("damage_type").getAsString() : null;
                    // Entries without an id or damage_type are dropped. Because the file is
                    // rebuilt from the cache on save, such entries are removed from disk at the
                    // next migration save.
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
                    // An empty or missing frame_order becomes [0], which is valid because frames
                    // is never empty at this point. Unlike empty frames, this does not set
                    // needUpdate, so the file is not rewritten for it.
                    if (order.isEmpty()) order.add(0);
                    int speed = tex.has("frame_speed") ? tex.get("frame_speed").getAsInt() : charmDefaultFrameSpeed;
                    // 迁移：移除旧版 tint 染色字段（饰品改为贴图原色显示）
                    if (tex.has("tint")) {
                        // Removing tint from tex changes only the parsed tree. The saved file
                        // drops it because saveCharmsConfig rebuilds each entry from CharmConfig,
                        // which has no tint.
                        tex.remove("tint");
                        logMigration("charms.json: 饰品 '" + id + "' 移除旧版 tint 染色字段（改为贴图原色）");
                        needUpdate = true;
                    }
                    // Keyed by id, so a duplicate id later in the array replaces the earlier one,
                    // and only the last is kept and saved.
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

    private static void saveCharmsConfig() {
        JsonObject root = new JsonObject();
        root.addProperty("_schema_version", 3);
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
        // Returns null when no resistance data exists for the entity.
        return RESISTANCE_CACHE.getOrDefault(entityId, null);
    }

    public static List<CharmConfig> getCharmConfigs() {
        // Returns a copy, so callers cannot change the cache, but the CharmConfig objects in it
        // are shared.
        return new ArrayList<>(CHARM_CACHE.values());
    }

    public static CharmConfig getCharmConfig(String id) {
        return CHARM_CACHE.get(id);
    }

    public static int getCharmDefaultFrameSpeed() {
        return charmDefaultFrameSpeed;
    }
}
