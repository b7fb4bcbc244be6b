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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;

public class ConfigLoader {

    private static final Path DAMAGE_TYPES_FILE =
            ConfigLoader.CONFIG_PATH.resolve("damage_types.json");
    private static final Path MAPPINGS_FILE =
            ConfigLoader.CONFIG_PATH.resolve("damage_type_mappings.json");
    private static void saveDamageTypes() {
        JsonObject root = new JsonObject();
        // Schema version written here must match the one saveMappingsConfig writes and the one
        // checkSchemaVersion accepts.
        root.addProperty("_schema_version", 3);
        root.addProperty("_comment_max_enchant_level",
                "附魔等级上限（protect_/strike_/projectile_strike_ 全系列共用，默认255）。"
                        + "数值公式保持线性：N级 = N × 每级值，超高级附魔（铁砧叠加/指令）正常生效。修改后需重启游戏");
        root.addProperty("max_enchant_level", maxEnchantLevel);
        root.add("damage_types", GSON.toJsonTree(damageTypes));

        try (Writer writer = new OutputStreamWriter(
                Files.newOutputStream(DAMAGE_TYPES_FILE),
                StandardCharsets.UTF_8)) {
            GSON.toJson(root, writer);
        } catch (IOException e) {
            DamageOverhaulMod.LOGGER.error("Failed to save damage types config", e);
        }
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static List<String> damageTypes = new ArrayList<>();
    private static int maxEnchantLevel = 255;
    private static final Map<String, Map<String, Float>> DAMAGE_TYPE_MAPPINGS = new LinkedHashMap<>();
    private static boolean autoInferEnabled = true;
    private static final Map<String, String> AUTO_INFER_RULES = new LinkedHashMap<>();

    private static void loadOrCreateMappingsConfig() {
        try {
            boolean needUpdate = false;
            // A missing file gets default rules and mappings written out, filtered against the
            // current damageTypes.
            if (!Files.exists(MAPPINGS_FILE)) {
                applyDefaultAutoInferRules();
                generateDefaultMappings();
                DamageOverhaulMod.LOGGER.info("Generated default damage type mappings: {}", MAPPINGS_FILE);
                return;
            }

            try (Reader reader = new InputStreamReader(
                    Files.newInputStream(MAPPINGS_FILE), StandardCharsets.UTF_8)) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                JsonObject mappings = root.getAsJsonObject("damage_type_mappings");

                if (checkSchemaVersion(root, "damage_type_mappings.json")) needUpdate = true;

                // Default rules are installed first so that a file missing auto_infer_rules still
                // gets them and is rewritten with them; when present, the file's rules replace
                // them entirely.
                applyDefaultAutoInferRules();
                if (root.has("auto_infer_enabled")) {
                    autoInferEnabled = root.get("auto_infer_enabled").getAsBoolean();
                } else {
                    needUpdate = true;
                }

                if (root.has("auto_infer_rules") && root.get("auto_infer_rules").isJsonObject()) {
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
                        // one-entry distribution with ratio 1.0 and the file is rewritten in the
                        // current layout.
                        if (val.isJsonPrimitive()) {
                            String typeName = val.getAsString();
                            // damageTypes must already be loaded before this runs, since every
                            // target is checked against it.
                            if (damageTypes.contains(typeName)) {
                                dist.put(typeName, 1.0f);
                                logMigration("damage_type_mappings.json: 迁移 " + key + " 从 String→混合分布格式");
                                needUpdate = true;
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
                                float ratio = distEntry.getValue().getAsFloat();
                                // Ratios of zero or below are dropped without marking the file for
                                // update, so they stay in the file but never reach the map.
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
                        // A mapping whose every target was skipped is omitted entirely, so lookups
                        // for that key fall through to tags or return null.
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

                // The existing file is backed up before any rewrite, so a migration never loses
                // the only copy of user edits.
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
     * Resets rules to the built-in set and re-enables inference; callers that load a file override
     * both afterward.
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
        AUTO_INFER_RULES.put("*", "blunt");
        autoInferEnabled = true;
    }

    private static Map<String, Float> singleDist(String type) {
        Map<String, Float> m = new LinkedHashMap<>();
        m.put(type, 1.0f);
        return m;
    }

    /**
     * Takes alternating type-name and number arguments, e.g. ("fire", 0.5, "blunt", 0.5); an odd
     * count throws on the last index.
     */
    private static Map<String, Float> mixedDist(Object... pairs) {
        Map<String, Float> m = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2)
            m.put((String) pairs[i], ((Number) pairs[i + 1]).floatValue());
        return m;
    }

    /**
     * Keys beginning with "#" are damage-type tags; all others are exact damage-type IDs.
     */
    private static Map<String, Map<String, Float>> getDefaultMappings() {
        Map<String, Map<String, Float>> m = new LinkedHashMap<>();
        m.put("#minecraft:is_fire", singleDist("fire"));
        m.put("#minecraft:is_lightning", singleDist("lightning"));
        m.put("#minecraft:is_drowning", singleDist("blunt"));
        m.put("#minecraft:is_freezing", singleDist("magic"));
        m.put("#minecraft:is_falling", singleDist("blunt"));
        m.put("minecraft:in_fire", singleDist("fire"));
        m.put("minecraft:on_fire", singleDist("fire"));
        m.put("minecraft:lava", singleDist("fire"));
        m.put("minecraft:hot_floor", singleDist("fire"));
        m.put("minecraft:fire", singleDist("fire"));
        m.put("minecraft:lightning_bolt", singleDist("lightning"));
        m.put("minecraft:magic", singleDist("magic"));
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
     * Replaces all current mappings with the filtered defaults and saves immediately, overwriting
     * the file.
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

    private static void saveMappingsConfig() {
        JsonObject root = new JsonObject();
        root.addProperty("_schema_version", 3);
        root.addProperty("auto_infer_enabled", autoInferEnabled);

        JsonObject rules = new JsonObject();
        for (Map.Entry<String, String> e : AUTO_INFER_RULES.entrySet())
            rules.addProperty(e.getKey(), e.getValue());
        root.add("auto_infer_rules", rules);

        JsonObject map = new JsonObject();
        for (Map.Entry<String, Map<String, Float>> e : DAMAGE_TYPE_MAPPINGS.entrySet()) {
            Map<String, Float> dist = e.getValue();
            // A single-type entry with ratio exactly 1.0 is written as a bare string, e.g.
            // "minecraft:lava": "fire"; any other ratio keeps the object form so the value
            // round-trips.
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
        Map<String, Float> dist = getMappedDamageDistribution(source);
        if (dist == null || dist.isEmpty())
            return null;
        String dominant = null;
        // Starting below zero guarantees the first entry is picked even if every ratio were 0; on
        // equal ratios the earlier entry in insertion order stays dominant.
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
        ResourceLocation typeId = source.m_269150_()
                .m_203543_()
                .map(k -> k.m_135782_())
                .orElse(null);
        // An exact damage-type ID always beats any tag mapping; the tag scan below only runs when
        // no ID entry exists.
        if (typeId != null) {
            Map<String, Float> mapped = DAMAGE_TYPE_MAPPINGS.get(typeId.toString());
            if (mapped != null)
                return mapped;
        }
        // Tag rules are tried in map insertion order and the first tag the source carries wins, so
        // a key listed earlier in the file takes priority over later overlapping tags.
        for (Map.Entry<String, Map<String, Float>> entry : DAMAGE_TYPE_MAPPINGS.entrySet()) {
            String key = entry.getKey();
            if (!key.startsWith("#"))
                continue;
            // Keys are "#namespace:path"; a key with no colon yields one part and is silently
            // skipped rather than failing the lookup.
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
     * Returns the live map, not a copy; changes made through it affect lookups directly.
     */
    public static Map<String, Map<String, Float>> getDamageTypeMappings() {
        return DAMAGE_TYPE_MAPPINGS;
    }

    /**
     * 扫描伤害类型注册表，
     * 为 DAMAGE_TYPE_MAPPINGS 中尚不存在的伤害类型自动生成映射。
     */
    public static int syncDamageTypeMappingsWithRegistry(MinecraftServer server) {
        int added = 0;
        try {
            // When auto inference is off, nothing is scanned and 0 is returned without touching
            // the file.
            if (!autoInferEnabled) return 0;

            Registry<DamageType> registry = server.m_206579_()
                    .m_175515_(Registries.f_268580_);

            // 预编译标签规则：List<Map.Entry<TagKey, targetType>>
            List<Map.Entry<TagKey<DamageType>, String>> tagRules = new ArrayList<>();
            String fallbackType = null;

            // Rules that are neither "*" nor a "#"-prefixed tag are ignored here; plain IDs have
            // no meaning as inference rules.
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
                // Entries already present, whether loaded from file or added by defaults, are
                // never overwritten by inference, so user edits survive every scan.
                if (DAMAGE_TYPE_MAPPINGS.containsKey(key)) continue;

                // 按优先级遍历标签规则，第一个匹配的即为最终类型
                String inferred = null;
                // First matching tag rule wins, in AUTO_INFER_RULES order; e.g. a type tagged both
                // is_fire and is_projectile becomes "fire" under the default rules because is_fire
                // is listed first.
                for (Map.Entry<TagKey<DamageType>, String> rule : tagRules) {
                    if (holder.m_203656_(rule.getKey())) {
                        inferred = rule.getValue();
                        break;
                    }
                }
                // Types with no matching tag fall back to the "*" rule; if the file defines no
                // "*", such types stay unmapped.
                if (inferred == null)
                    inferred = fallbackType;
                // An inferred target that is not in damageTypes is dropped, so the mappings never
                // reference a type absent from damage_types.json.
                if (inferred != null && damageTypes.contains(inferred)) {
                    Map<String, Float> dist = new LinkedHashMap<>();
                    dist.put(inferred, 1.0f);
                    DAMAGE_TYPE_MAPPINGS.put(key, dist);
                    logMigration("damage_type_mappings.json: 自动扫描新增 " + key + " → " + inferred
                            + (holder.m_203616_().findAny().isPresent() ? " (标签推断)" : " (无标签，兜底)"));
                    added++;
                }
            }

            // The file is only backed up and rewritten when the scan actually added entries.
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

}
