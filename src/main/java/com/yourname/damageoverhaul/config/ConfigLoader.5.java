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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.Item;

public class ConfigLoader {
    private static final Path UNARMED_FILE = ConfigLoader.CONFIG_PATH.resolve("unarmed_distributions.json");
    private static final Path ARMOR_FILE = ConfigLoader.CONFIG_PATH.resolve("armor_resistances.json");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * This list sets which damage types each entry has, and the order they are written in. If it
     * is empty when a loader runs, every entry is stripped to no values and the file is rewritten.
     */
    private static List<String> damageTypes = new ArrayList<>();
    private static final Map<ResourceLocation, ArmorResistance> ARMOR_CACHE = new HashMap<>();
    private static final Map<ResourceLocation, WeaponDistribution> UNARMED_CACHE = new HashMap<>();

    public static class WeaponDistribution {
        public String displayName;
        public Map<String, Float> damageDistribution;
    }

    public static class ArmorResistance {
        public String displayName;
        public Map<String, Float> resistances;
    }

    // 默认分布表（空手）
    private static final Map<String, Map<String, Float>> DEFAULT_UNARMED_DISTRIBUTIONS;

    /**
     * Loads the unarmed damage distributions by entity id, trims or pads each entry to the current
     * damageTypes list, adds entities missing from the file, and saves only if something changed.
     */
    private static void loadOrCreateUnarmedConfig() {
        try {
            if (!Files.exists(UNARMED_FILE)) {
                generateDefaultUnarmedConfig();
                DamageOverhaulMod.LOGGER.info("Generated default unarmed config: {}", UNARMED_FILE);
            }
            // A missing file is first written from the registry defaults, then read back through
            // the same path as a user file. This way both cases are checked the same way.
            try (Reader reader = new InputStreamReader(Files.newInputStream(UNARMED_FILE), StandardCharsets.UTF_8)) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                JsonObject unarmed = root.getAsJsonObject("unarmed_distributions");
                UNARMED_CACHE.clear();
                boolean needUpdate = false;

                // A true result from checkSchemaVersion forces a rewrite, even when no entry
                // changed.
                if (checkSchemaVersion(root, "unarmed_distributions.json")) needUpdate = true;

                if (unarmed != null) {
                    for (Map.Entry<String, JsonElement> entry : unarmed.entrySet()) {
                        ResourceLocation id = new ResourceLocation(entry.getKey());
                        JsonObject data = entry.getValue().getAsJsonObject();
                        String displayName = data.has("display_name") ? data.get("display_name").getAsString() : id.m_135815_();
                        JsonObject dist = data.getAsJsonObject("damage_distribution");
                        if (dist == null) {
                            dist = new JsonObject();
                            data.add("damage_distribution", dist);
                        }
                        // Keys are gathered first and removed afterwards, because removing from
                        // the JsonObject while its keySet is being walked would break the
                        // iteration.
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
                        // Fills every current damage type missing from the file with 0, so the
                        // later get(type).getAsFloat() never sees a null. This loop must stay
                        // before the map is built.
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

                // Any registered entity with no entry in the file is added with default values and
                // marks the file for rewriting. Removing an entity from the file therefore does
                // not stick; it comes back on the next load.
                for (EntityType<?> type : BuiltInRegistries.f_256780_) {
                    ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(type);
                    if (id != null && !UNARMED_CACHE.containsKey(id)) {
                        Map<String, Float> defaults = DEFAULT_UNARMED_DISTRIBUTIONS.get(id.m_135815_());
                        Map<String, Float> distMap = new HashMap<>();
                        for (String dmg : damageTypes) {
                            // An entity id gets a table in DEFAULT_UNARMED_DISTRIBUTIONS when its
                            // path alone matches, whatever the namespace. A damage type missing
                            // from that table falls back to 1.0 for "blunt" and 0.0 for all
                            // others, so an entity with no table deals pure blunt damage.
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

                // The whole file is rebuilt from UNARMED_CACHE, so an entry's fields other than
                // display_name and damage_distribution are lost. A backup is made first so hand
                // edits can be recovered.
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
     * Fills UNARMED_CACHE for every registered entity and writes the file. The caller clears the
     * cache again when it reads the file back.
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
     * Writes schema version 3 with one entry per cached id. Each distribution gets exactly the
     * current damageTypes, with 0 for any type absent from the map. The file is overwritten in
     * place.
     */
    private static void saveUnarmedConfig() {
        JsonObject root = new JsonObject();
        root.addProperty("_schema_version", 3);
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
     * Same flow as the unarmed loader, but for armor items. An entry read from the file is kept
     * even if its id is not a registered armor item.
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
                        ResourceLocation id = new ResourceLocation(entry.getKey());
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

                // Only ArmorItem entries are considered, so other items never get a default
                // resistance entry.
                for (Item item : BuiltInRegistries.f_257033_) {
                    ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(item);
                    if (id != null && item instanceof ArmorItem && !ARMOR_CACHE.containsKey(id)) {
                        Map<String, Float> defaultRes = getDefaultArmorResistance(item, id);
                        // This skip never happens for ArmorItem, because getDefaultArmorResistance
                        // returns null only for items that are not armor.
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
     * Fills ARMOR_CACHE with defaults for every registered armor item and writes the file.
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
     * Mirrors saveUnarmedConfig for the armor file and the "resistances" key.
     */
    private static void saveArmorConfig() {
        JsonObject root = new JsonObject();
        root.addProperty("_schema_version", 3);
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
     * Armor from other namespaces, and vanilla armor whose material is not an ArmorMaterials
     * constant, gets a flat 10 for every damage type. Vanilla materials are scaled by slot
     * instead.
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
            // Slots other than the four armor slots get 0, which zeroes every value derived from
            // the multiplier.
            float slotMultiplier = switch (slot) {
                case HEAD -> 0.4f;
                case CHEST -> 1.0f;
                case LEGS -> 0.8f;
                case FEET -> 0.4f;
                default -> 0f;
            };
            Map<String, Float> res = new HashMap<>();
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
                // Worked example: an iron chestplate gives 8 × 1.0 = 8 slashing and piercing, and
                // 6.4 blunt. Diamond boots give 10 × 0.4 = 4, and 3.2 blunt.
                float physVal = physicalBase * slotMultiplier;
                res.put("slashing", physVal);
                res.put("blunt", physVal * 0.8f);
                res.put("piercing", physVal);
                // These extra fire and magic values only reach the config if "fire" or "magic" is
                // in damageTypes. Keys that are not in that list are dropped by getOrDefault over
                // damageTypes. Materials not named here get no fire or magic value, so those types
                // default to 0.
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
}
