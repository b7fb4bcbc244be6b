package com.yourname.damageoverhaul.config;

import com.google.common.collect.Multimap;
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;

public class ConfigLoader {

    private static final Path RESISTANCE_FILE = CONFIG_PATH.resolve("entity_resistances.json");
    private static final Path WEAPON_FILE = CONFIG_PATH.resolve("weapon_distributions.json");
    private static final Path BLOCK_DIST_FILE = CONFIG_PATH.resolve("block_distributions.json");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    // 当前配置中使用的伤害类型键
    private static List<String> damageTypes = new ArrayList<>();

    // 实体抗性数据：实体ID -> EntityResistance
    private static final Map<ResourceLocation, EntityResistance> RESISTANCE_CACHE = new HashMap<>();

    public static class EntityResistance {
        public String displayName;
        public String translationKey;
        public Map<String, Float> modifiers; // 键为伤害类型
    }

    // 武器数据：武器ID -> WeaponDistribution
    private static final Map<ResourceLocation, WeaponDistribution> WEAPON_CACHE = new HashMap<>();

    // 是否自动学习弓/弩类远程武器（默认 true）
    private static boolean autoLearnRangedWeapons = true;

    public static class WeaponDistribution {
        public String displayName;
        public Map<String, Float> damageDistribution; // 键为伤害类型
    }

    // 方块源性伤害分布：方块ID -> BlockDistEntry
    private static final Map<ResourceLocation, BlockDistEntry> BLOCK_DIST_CACHE = new LinkedHashMap<>();

    // 是否自动学习方块源性伤害方块（默认 true）
    private static boolean autoLearnBlockDamage = true;

    // 实体默认抗性：实体路径名 -> (伤害类型 -> 抗性值)
    private static final Map<String, Map<String, Float>> DEFAULT_ENTITY_RESISTANCES;

    public static class BlockDistEntry {
        public boolean useDefault = true; // true=用默认普通伤害；false=用本表 damageDistribution
        public Map<String, Float> damageDistribution = new LinkedHashMap<>();
    }

    private static void loadOrCreateResistanceConfig() {
        try {
            if (!Files.exists(RESISTANCE_FILE)) {
                generateDefaultResistanceConfig();
                DamageOverhaulMod.LOGGER.info("Generated default resistance config: {}", RESISTANCE_FILE);
            }
            // The file is read back even right after generating it, so the migration and
            // registry-sync steps below also run on a freshly generated config.
            try (Reader reader = new InputStreamReader(Files.newInputStream(RESISTANCE_FILE), StandardCharsets.UTF_8)) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                JsonObject entities = root.getAsJsonObject("entity_resistances");
                // The cache is cleared only after the file parsed, so a parse failure leaves the
                // previous entries in place; the catch below only logs.
                RESISTANCE_CACHE.clear();

                boolean needUpdate = false;

                // 检查 schema 版本，需要时标记更新
                if (checkSchemaVersion(root, "entity_resistances.json")) needUpdate = true;

                // 处理已有实体（含迁移：移除已删除的伤害类型键，补齐新增的伤害类型键）
                if (entities != null) {
                    for (Map.Entry<String, JsonElement> entry : entities.entrySet()) {
                        ResourceLocation id = new ResourceLocation(entry.getKey());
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
                            // Keys are compared against the current damageTypes list, so a type
                            // dropped from that list is deleted from the file on the next save.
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
                                // Newly added damage types start at 0.0 for existing entities
                                // instead of taking values from DEFAULT_ENTITY_RESISTANCES; only
                                // entities missing entirely get the defaults.
                                modifiers.addProperty(type, 0.0f);
                                needUpdate = true;
                            }
                        }

                        // Every key in damageTypes is present in modifiers at this point because
                        // of the fill loop above, so get(type) cannot return null here.
                        Map<String, Float> modifierMap = new HashMap<>();
                        for (String type : damageTypes) {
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
                        // Defaults are looked up by path only, so entities from different
                        // namespaces with the same path share one default entry.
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

                // A backup is written before each rewrite, which happens whenever migration, a
                // schema check or a newly registered entity changed anything.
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
     * Fills RESISTANCE_CACHE from the registry and writes it; the caller then reparses the written
     * file, so the cache is rebuilt from disk.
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

    private static void saveResistanceConfig() {
        JsonObject root = new JsonObject();
        // Every save stamps schema version 3 regardless of the version that was read.
        root.addProperty("_schema_version", 3);
        JsonObject entityMap = new JsonObject();
        for (Map.Entry<ResourceLocation, EntityResistance> entry : RESISTANCE_CACHE.entrySet()) {
            ResourceLocation id = entry.getKey();
            EntityResistance er = entry.getValue();
            JsonObject entityData = new JsonObject();
            entityData.addProperty("display_name", er.displayName);
            entityData.addProperty("translation_key", er.translationKey);
            JsonObject modifiers = new JsonObject();
            for (String type : damageTypes) {
                // Missing types are written as 0.0, so the saved file always has exactly the keys
                // in damageTypes, in that list's order.
                modifiers.addProperty(type, er.modifiers.getOrDefault(type, 0.0f));
            }
            entityData.add("modifiers", modifiers);
            entityMap.add(id.toString(), entityData);
        }
        root.add("entity_resistances", entityMap);
        // The file is overwritten in place; a failure mid-write is only logged.
        try (Writer writer = new OutputStreamWriter(Files.newOutputStream(RESISTANCE_FILE), StandardCharsets.UTF_8)) {
            GSON.toJson(root, writer);
        } catch (IOException e) {
            DamageOverhaulMod.LOGGER.error("Failed to save resistance config", e);
        }
    }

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
                    autoLearnRangedWeapons = root.get("auto_learn_ranged_weapons").getAsBoolean();
                } else {
                    autoLearnRangedWeapons = true; // 默认开启
                    needUpdate = true;
                }

                if (weapons != null) {
                    for (Map.Entry<String, JsonElement> entry : weapons.entrySet()) {
                        ResourceLocation id = new ResourceLocation(entry.getKey());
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
                            // Safe because the loop above adds every damageTypes key that was
                            // missing.
                            distMap.put(type, dist.get(type).getAsFloat());
                        }
                        WeaponDistribution wd = new WeaponDistribution();
                        wd.displayName = displayName;
                        wd.damageDistribution = distMap;
                        WEAPON_CACHE.put(id, wd);
                    }
                }

                // Only items with a non-null default distribution are learned; items whose default
                // is null are never added automatically.
                for (Item item : BuiltInRegistries.f_257033_) {
                    ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(item);
                    if (id == null) continue;
                    Map<String, Float> defaultDist = getDefaultWeaponDistribution(item);
                    // Existing entries always win; defaults only fill items not yet in the cache,
                    // so user edits are kept.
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
     * Items returning null from getDefaultWeaponDistribution are skipped, so the generated file
     * lists only weapon-like items.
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

    private static void saveWeaponConfig() {
        JsonObject root = new JsonObject();
        root.addProperty("_schema_version", 3);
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
            // When the file is missing, an empty config is written and the method returns without
            // building a cache; autoLearnBlockDamage keeps its current value.
            if (!Files.exists(BLOCK_DIST_FILE)) {
                saveBlockDistConfig(); // 生成空配置
                DamageOverhaulMod.LOGGER.info("Generated default block distribution config: {}", BLOCK_DIST_FILE);
                return;
            }
            try (Reader reader = new InputStreamReader(Files.newInputStream(BLOCK_DIST_FILE), StandardCharsets.UTF_8)) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                // Unlike the other loaders, entries here are read without migrating the JSON:
                // unknown types are simply not copied and missing ones default to 0.0.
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
                        // Each entry is parsed on its own so one malformed block entry is skipped
                        // instead of aborting the whole file.
                        try {
                            ResourceLocation blockId = new ResourceLocation(entry.getKey());
                            JsonObject data = entry.getValue().getAsJsonObject();
                            BlockDistEntry bd = new BlockDistEntry();
                            // A missing use_default means true, matching the BlockDistEntry
                            // default.
                            bd.useDefault = !data.has("use_default") || data.get("use_default").getAsBoolean();
                            if (data.has("damage_distribution") && data.get("damage_distribution").isJsonObject()) {
                                JsonObject dist = data.getAsJsonObject("damage_distribution");
                                for (String type : damageTypes) {
                                    bd.damageDistribution.put(type, dist.has(type) ? dist.get(type).getAsFloat() : 0.0f);
                                }
                            } else {
                                for (String type : damageTypes) bd.damageDistribution.put(type, 0.0f);
                            }
                            BLOCK_DIST_CACHE.put(blockId, bd);
                        } catch (Exception ignored) {
                            // 格式不正确的条目跳过
                        }
                    }
                }

                // Skipped or migrated entries are dropped from the file only if a rewrite is
                // triggered here or by a later learned block.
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

    private static void saveBlockDistConfig() {
        JsonObject root = new JsonObject();
        root.addProperty("_schema_version", 3);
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
        // Null ids and already known blocks are ignored, so repeated hits on the same block write
        // the file at most once.
        if (blockId == null || BLOCK_DIST_CACHE.containsKey(blockId)) return false;
        BlockDistEntry bd = new BlockDistEntry();
        bd.useDefault = true;
        for (String type : damageTypes) bd.damageDistribution.put(type, 0.0f);
        BLOCK_DIST_CACHE.put(blockId, bd);
        logMigration("block_distributions.json: 自动学习方块源性伤害方块 " + blockId
                + "（use_default=true；改为 false 并填写 damage_distribution 即可接管）");
        // Each newly learned block triggers a backup and a full rewrite of the file.
        backupBeforeSave(BLOCK_DIST_FILE, "auto learn block damage");
        saveBlockDistConfig();
        DamageOverhaulMod.LOGGER.info("[BlockDist] 自动学习方块源性伤害方块: {}（use_default=true）", blockId);
        return true;
    }

    /** 取方块分布条目；不存在返回 null */
    public static BlockDistEntry getBlockDistEntry(ResourceLocation blockId) {
        // Returns null for unknown blocks, so callers must handle a missing entry.
        return BLOCK_DIST_CACHE.getOrDefault(blockId, null);
    }

    /** 全局开关：是否自动学习方块源性伤害方块 */
    public static boolean isAutoLearnBlockDamage() {
        return autoLearnBlockDamage;
    }

    // ==================== 辅助方法 ====================

    private static Map<String, Float> getDefaultWeaponDistribution(Item item) {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(item);
        if (id == null) return null;
        // Tools and ranged weapons count as traditional weapons; any other item qualifies only if
        // it has a positive main-hand attack damage.
        boolean isTraditionalWeapon = item instanceof SwordItem || item instanceof AxeItem ||
                item instanceof BowItem || item instanceof CrossbowItem || item instanceof TridentItem ||
                item instanceof PickaxeItem || item instanceof ShovelItem || item instanceof HoeItem;
        if (!isTraditionalWeapon) {
            float attackDamage = getItemAttackDamage(item);
            // Items with no attack damage return null, which keeps them out of the weapon config
            // entirely.
            if (attackDamage <= 0) return null;
            Map<String, Float> dist = new HashMap<>();
            dist.put("blunt", 1.0f);
            return dist;
        }
        boolean isVanilla = "minecraft".equals(id.m_135827_());
        // Traditional weapons outside the minecraft namespace all get pure blunt, since their
        // subclass alone is not used to pick a split.
        if (!isVanilla) {
            Map<String, Float> dist = new HashMap<>();
            dist.put("blunt", 1.0f);
            return dist;
        }
        Map<String, Float> dist = new HashMap<>();
        // Shares per weapon sum to 1.0, e.g. a sword is 0.7 slashing plus 0.3 piercing.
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

    private static float getItemAttackDamage(Item item) {
        ItemStack stack = new ItemStack(item);
        // Reads modifiers from a fresh default stack in the main hand, so enchantments or NBT on
        // real stacks are not considered.
        Multimap<Attribute, AttributeModifier> mods = stack.m_41638_(EquipmentSlot.MAINHAND);
        float damage = 0;
        // All attack-damage modifiers are summed as plain amounts regardless of their operation;
        // for example modifiers of 3.0 and 1.5 give 4.5.
        for (AttributeModifier mod : mods.get(Attributes.f_22281_)) {
            damage += (float) mod.m_22218_();
        }
        return damage;
    }

}
