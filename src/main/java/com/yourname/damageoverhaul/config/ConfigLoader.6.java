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
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Fireball;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.level.Level;

public class ConfigLoader {
    // 配置文件路径
    private static final Path RANGED_FILE = CONFIG_PATH.resolve("ranged_config.json");
    private static final Path MECHANICS_FILE = CONFIG_PATH.resolve("special_mechanics.json");

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    // 运行时缓存
    private static List<String> damageTypes = new ArrayList<>();
    // 全局远程伤害来源: "weapon" 或 "projectile"
    private static String rangedDamageSource = "projectile";

    // 每个射弹的远程伤害分布
    public static class ProjectileConfig{
        public boolean followDefault;
        public Map<String, Float> damageDistribution;
        public ProjectileConfig(boolean followDefault, Map<String, Float> damageDistribution){
            this.followDefault = followDefault;
            this.damageDistribution = damageDistribution;

        }
    }
    private static final Map<ResourceLocation, ProjectileConfig> PROJECTILE_CACHE = new HashMap<>();

    // 特殊机制缓存
    private static boolean deflectionEnabled = true;
    private static float deflectionX = 1.0f / 6.0f;
    private static float deflectionZ = 0.1f;
    private static final List<String> deflectionAffectedTypes = new ArrayList<>();
    private static boolean debugLoggingEnabled = false;

    // 注册表扫描用的 Level（null 时跳过自动扫描）
    private static Level scanLevel;

    // 实体类型扫描失败的记录，避免同一次启动中反复警告
    private static final Set<ResourceLocation> FAILED_SCAN_IDS;

    // ==================== 远程伤害分布配置 ====================

    private static void loadOrCreateRangedConfig() {
        try {
            if (!Files.exists(RANGED_FILE)) {
                rangedDamageSource = "projectile";
                generateDefaultProjectileConfig();
                DamageOverhaulMod.LOGGER.info("Generated default ranged config: {}", RANGED_FILE);
                return;
            }

            try (Reader reader = new InputStreamReader(Files.newInputStream(RANGED_FILE), StandardCharsets.UTF_8)) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                boolean needUpdate = false;

                // schema & field checks
                if (checkSchemaVersion(root, "ranged_config.json")) needUpdate = true;
                if (checkFieldExists(root, "ranged_damage_source", "ranged_config.json", "projectile")) needUpdate = true;
                if (checkFieldExists(root, "projectile_distributions", "ranged_config.json", "{}")) needUpdate = true;

                // 读取远程伤害来源（验证有效性）
                rangedDamageSource = root.has("ranged_damage_source") ? root.get("ranged_damage_source").getAsString() : "projectile";
                if (!"weapon".equals(rangedDamageSource) && !"projectile".equals(rangedDamageSource)) {
                    rangedDamageSource = "projectile";
                    logMigration("ranged_config.json: ranged_damage_source 值无效，已重置为 'projectile'");
                    needUpdate = true;
                }

                JsonObject projectiles = root.getAsJsonObject("projectile_distributions");
                // The cache is cleared only after the file has parsed, so a file that fails to
                // parse keeps whatever the cache already held.
                PROJECTILE_CACHE.clear();
                if (projectiles != null) {
                    for (Map.Entry<String, JsonElement> entry : projectiles.entrySet()) {
                        // A key that is not a valid resource location throws here, which ends the
                        // load for every remaining projectile, not just this one.
                        ResourceLocation id = new ResourceLocation(entry.getKey());
                        JsonObject projObj = entry.getValue().getAsJsonObject();
                        // A null result here only covers an explicit null; a JSON value that is
                        // not an object throws instead, and the catch below then aborts the whole
                        // ranged load.
                        if (projObj == null){ projObj = new JsonObject(); needUpdate = true; }

                        // ---------- follow_default ----------
                        boolean computedDefault = defaultFollowDefaultFor(id);
                        boolean followDefault = computedDefault;
                        if (projObj.has("follow_default")) {
                            followDefault = projObj.get("follow_default").getAsBoolean();
                        } else {
                            logMigration("ranged_config.json: 射弹 " + id + " 缺少 follow_default 字段，已按规则设为 " + computedDefault
                                    + " (" + (computedDefault ? "遵循全局默认" : "拒绝默认=武器来源：两用物品") + ")");
                            needUpdate = true;
                        }

                        // ---------- damage_distribution ----------
                        JsonObject dist = projObj.has("damage_distribution") ? projObj.getAsJsonObject("damage_distribution") : null;
                        if (dist == null) {
                            boolean hasOldFormat = false;
                            for (String type : damageTypes) { if (projObj.has(type)) { hasOldFormat = true; break; } }
                            // Old-format entries stored damage types directly on the projectile
                            // object, so the object itself is reused as the distribution; the
                            // fields other than damage types are then dropped by the removal loop
                            // below.
                            if (hasOldFormat) { dist = projObj; logMigration("ranged_config.json: 射弹 " + id + " 为旧格式，已迁移为新格式 (follow_default=" + computedDefault + ", " + (computedDefault ? "遵循全局默认" : "两用物品=武器来源") + ")"); needUpdate = true; }
                            else { dist = new JsonObject(); needUpdate = true; }
                        }
                        Set<String> toRemove = new HashSet<>();
                        // Keys are collected first and removed afterwards, because removing from
                        // dist while iterating its keySet would fail.
                        for (String key : dist.keySet()) { if (!damageTypes.contains(key)) toRemove.add(key); }
                        for (String key : toRemove) { dist.remove(key); logMigration("ranged_config.json: 射弹 " + id + " 移除已删除的伤害类型 '" + key + "'"); needUpdate = true; }
                        // New damage types are written as 0.0 so a projectile never contributes
                        // damage of a type the user has not configured yet.
                        for (String type : damageTypes) { if (!dist.has(type)) { dist.addProperty(type, 0.0f); needUpdate = true; } }

                        Map<String, Float> distMap = new HashMap<>();
                        // Every configured damage type is guaranteed a key in dist by the fill
                        // step just above, so this get never returns null; each distMap therefore
                        // holds exactly the damageTypes keys.
                        for (String type : damageTypes) distMap.put(type, dist.get(type).getAsFloat());
                        PROJECTILE_CACHE.put(id, new ProjectileConfig(followDefault, distMap));
                    }
                }

                // 补全默认条目
                for (Map.Entry<String, Map<String, Float>> e : getDefaultProjectileDistributions().entrySet()) {
                    ResourceLocation id = new ResourceLocation(e.getKey());
                    if (!PROJECTILE_CACHE.containsKey(id)) {
                        Map<String, Float> distMap = new HashMap<>();
                        for (String type : damageTypes) distMap.put(type, e.getValue().getOrDefault(type, 0.0f));
                        boolean fd = defaultFollowDefaultFor(id);
                        PROJECTILE_CACHE.put(id, new ProjectileConfig(fd, distMap));
                        logMigration("ranged_config.json: 新增默认射弹 " + id + " (follow_default=" + fd + ", " + (fd ? "遵循全局默认" : "两用物品→武器来源") + ")");
                        needUpdate = true;
                    }
                }

                // 注册表中存在但 config 中缺失的射弹：自动读取默认分布加入
                if (scanRegistryForProjectiles()) needUpdate = true;
                
                // The file is rewritten only when a check, migration or addition changed
                // something, and the old copy is backed up first so hand edits survive a bad
                // migration.
                if(needUpdate){
                    backupBeforeSave(RANGED_FILE, "ranged config migration");
                    saveRangedConfig();
                    DamageOverhaulMod.LOGGER.info("Ranged config migrated and saved.");
                }

                DamageOverhaulMod.LOGGER.info("Loaded ranged config: source={}, {} projectiles.", rangedDamageSource, PROJECTILE_CACHE.size());
            }
        } catch (Exception e) {
            DamageOverhaulMod.LOGGER.error("Failed to load ranged config", e);
        }
    }

    /**
     * 扫描注册表中所有 EntityType，将未在 PROJECTILE_CACHE 中存在的射弹类型
     * 按默认分布加入。需要 scanLevel != null 才能创建实体。
     */
    private static boolean scanRegistryForProjectiles() {
        // Without a level no entity can be created, so the scan is skipped and returns false,
        // which leaves the file unsaved for this reason alone.
        if (scanLevel == null) {
            DamageOverhaulMod.LOGGER.warn("[ConfigMigration] scanLevel 为 null，跳过射弹自动扫描（将在服务器启动后执行）");
            return false;
        }
        boolean added = false;
        for (EntityType<?> type : BuiltInRegistries.f_256780_) {
            ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(type);
            // Ids that failed earlier in this run are skipped so each broken entity type warns
            // only once.
            if (id == null || PROJECTILE_CACHE.containsKey(id) || FAILED_SCAN_IDS.contains(id)) continue;
            try {
                // An instance is created only to test its class with instanceof; it is discarded
                // right after.
                Entity entity = type.m_20615_(scanLevel);
                if (entity instanceof Projectile) {
                    Map<String, Float> defaultDist = getDefaultProjectileDistributionForEntity(entity);
                    Map<String, Float> distMap = new HashMap<>();
                    for (String dmg : damageTypes) distMap.put(dmg, defaultDist.getOrDefault(dmg, 0.0f));
                    boolean fd = defaultFollowDefaultFor(id);
                    PROJECTILE_CACHE.put(id, new ProjectileConfig(fd, distMap));
                    logMigration("ranged_config.json: 自动发现射弹 " + id + " (follow_default=" + fd + ", " + (fd ? "遵循默认" : "两用→武器") + ", 默认分布: " + defaultDist + ")");
                    added = true;
                }
                // The probe entity is discarded whether or not it is a projectile.
                if (entity != null) entity.m_146870_();
            } catch (Throwable t) {
                // 实体创建失败不应中断服务器启动：记录一次警告后跳过该实体类型
                FAILED_SCAN_IDS.add(id);
                DamageOverhaulMod.LOGGER.warn("[ConfigMigration] 无法检测实体 {} 是否为射弹，本次启动跳过: {}: {}", id, t.getClass().getName(), t.getMessage());
            }
        }
        return added;
    }

    private static Map<String, Float> getDefaultProjectileDistributionForEntity(Entity entity) {
        Map<String, Float> dist = new HashMap<>();
        // The order matters when one class extends another: Fireball is checked before
        // AbstractArrow, and AbstractArrow before ThrowableProjectile. Every other projectile
        // falls back to piercing.
        if (entity instanceof Fireball) { dist.put("fire", 1.0f); }
        else if (entity instanceof AbstractArrow) { dist.put("piercing", 1.0f); }
        else if (entity instanceof ThrowableProjectile) { dist.put("blunt", 1.0f); }
        else { dist.put("piercing", 1.0f); }
        return dist;
    }

    private static Map<String, Map<String, Float>> getDefaultProjectileDistributions() {
        // A LinkedHashMap keeps insertion order, so log output and the defaults filled in at load
        // time follow this list.
        Map<String, Map<String, Float>> m = new LinkedHashMap<>();
        m.put("minecraft:arrow", Map.of("piercing", 1.0f));
        m.put("minecraft:spectral_arrow", Map.of("piercing", 1.0f));
        m.put("minecraft:trident", Map.of("piercing", 1.0f));
        m.put("minecraft:snowball", Map.of("blunt", 1.0f));
        m.put("minecraft:egg", Map.of("blunt", 1.0f));
        m.put("minecraft:llama_spit", Map.of("blunt", 1.0f));
        m.put("minecraft:fireball", Map.of("fire", 1.0f));
        m.put("minecraft:small_fireball", Map.of("fire", 1.0f));
        // Values for one projectile add up to 1.0; here 0.5 fire plus 0.5 magic makes 1.0.
        m.put("minecraft:dragon_fireball", Map.of("fire", 0.5f, "magic", 0.5f));
        m.put("minecraft:wither_skull", Map.of("dark", 1.0f));
        m.put("minecraft:shulker_bullet", Map.of("piercing", 1.0f));
        m.put("minecraft:eye_of_ender", Map.of("blunt", 1.0f));
        m.put("minecraft:experience_bottle", Map.of("blunt", 1.0f));
        m.put("minecraft:potion", Map.of("magic", 1.0f));
        return m;
    }

    private static void generateDefaultProjectileConfig() {
        PROJECTILE_CACHE.clear();
        for (Map.Entry<String, Map<String, Float>> e : getDefaultProjectileDistributions().entrySet()) {
            ResourceLocation id = new ResourceLocation(e.getKey());
            Map<String, Float> distMap = new HashMap<>();
            for (String type : damageTypes) distMap.put(type, e.getValue().getOrDefault(type, 0.0f));
            boolean fd = defaultFollowDefaultFor(id);
            PROJECTILE_CACHE.put(id, new ProjectileConfig(fd, distMap));
        }
        // The scan runs before the save so any discovered projectiles are written into the new
        // file; it does nothing if scanLevel is still null.
        scanRegistryForProjectiles();  // 扫描注册表补充未知射弹
        saveRangedConfig();
    }

    private static void saveRangedConfig() {
        JsonObject root = new JsonObject();
        root.addProperty("_schema_version", 3);
        root.addProperty("ranged_damage_source", rangedDamageSource);
        root.addProperty("_comment_ranged_damage_source", "全局默认远程伤害来源：'weapon'=使用武器伤害分布, 'projectile'=使用射弹自身伤害分布");
        root.addProperty("_comment_follow_default", "每个射弹的 follow_default=true 则遵循全局默认, false 则使用与全局相反的来源");
        JsonObject projMap = new JsonObject();
        for (Map.Entry<ResourceLocation, ProjectileConfig> entry : PROJECTILE_CACHE.entrySet()) {
            JsonObject projObj = new JsonObject();
            projObj.addProperty("follow_default", entry.getValue().followDefault);
            JsonObject dist = new JsonObject();
            // Only the current damage types are written, so types that have been removed drop out
            // of the file when it is saved.
            for (String type : damageTypes) dist.addProperty(type, entry.getValue().damageDistribution.getOrDefault(type, 0.0f));
            projObj.add("damage_distribution", dist);
            projMap.add(entry.getKey().toString(), projObj);
        }
        root.add("projectile_distributions", projMap);
        // The file is overwritten in place; if the write fails, a partly written file can be left
        // behind, and the error is only logged.
        try (Writer writer = new OutputStreamWriter(Files.newOutputStream(RANGED_FILE), StandardCharsets.UTF_8)) {
            GSON.toJson(root, writer);
        } catch (IOException e) { DamageOverhaulMod.LOGGER.error("Failed to save ranged config", e); }
    }

    // ==================== 特殊机制配置 ====================

    private static void loadOrCreateMechanicsConfig() {
        try {
            if (!Files.exists(MECHANICS_FILE)) {
                deflectionEnabled = true;
                deflectionX = 1.0f / 6.0f;
                deflectionZ = 0.1f;
                debugLoggingEnabled = false;
                deflectionAffectedTypes.clear();
                deflectionAffectedTypes.add("slashing");
                deflectionAffectedTypes.add("blunt");
                deflectionAffectedTypes.add("piercing");
                saveMechanicsConfig();
                DamageOverhaulMod.LOGGER.info("Generated default deflection config: {}", MECHANICS_FILE);
                return;
            }

            try (Reader reader = new InputStreamReader(Files.newInputStream(MECHANICS_FILE), StandardCharsets.UTF_8)) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                boolean needUpdate = false;

                if (checkSchemaVersion(root, "special_mechanics.json")) needUpdate = true;
                if (checkFieldExists(root, "enabled", "special_mechanics.json", true)) needUpdate = true;
                // The fallback "1/6" is a string, while x_value is read below with getAsFloat, so
                // the value checkFieldExists fills in for x_value does not parse as a number on
                // that read.
                if (checkFieldExists(root, "x_value", "special_mechanics.json", "1/6")) needUpdate = true;
                if (checkFieldExists(root, "z_value", "special_mechanics.json", 0.1f)) needUpdate = true;
                // The same applies here: a string "[]" put into affected_damage_types would not be
                // read back by getAsJsonArray below.
                if (checkFieldExists(root, "affected_damage_types", "special_mechanics.json", "[]")) needUpdate = true;
                if (checkFieldExists(root, "enable_debug_logging", "special_mechanics.json", false)) needUpdate = true;

                deflectionEnabled = root.has("enabled") ? root.get("enabled").getAsBoolean() : true;
                deflectionX = root.has("x_value") ? root.get("x_value").getAsFloat() : 1.0f / 6.0f;
                deflectionZ = root.has("z_value") ? root.get("z_value").getAsFloat() : 0.1f;
                // A missing field counts as false, so debug logging is on only when the file sets
                // it explicitly.
                debugLoggingEnabled = root.has("enable_debug_logging") && root.get("enable_debug_logging").getAsBoolean();

                deflectionAffectedTypes.clear();
                if (root.has("affected_damage_types")) {
                    for (JsonElement e : root.getAsJsonArray("affected_damage_types")) {
                        String type = e.getAsString();
                        // Only types that are currently configured are kept; unknown names are
                        // dropped and the file is rewritten without them.
                        if (damageTypes.contains(type)) deflectionAffectedTypes.add(type);
                        else { logMigration("special_mechanics.json: affected_damage_types 移除已删除的伤害类型 '" + type + "'"); needUpdate = true; }
                    }
                }
                // An empty list would turn deflection off for every type, so it is reset to
                // slashing, blunt and piercing instead.
                if (deflectionAffectedTypes.isEmpty()) {
                    deflectionAffectedTypes.add("slashing");
                    deflectionAffectedTypes.add("blunt");
                    deflectionAffectedTypes.add("piercing");
                    logMigration("special_mechanics.json: affected_damage_types 为空，已重置为默认值");
                    needUpdate = true;
                }

                if(needUpdate){
                    backupBeforeSave(MECHANICS_FILE, "mechanics config migration");
                    saveMechanicsConfig();
                    DamageOverhaulMod.LOGGER.info("Mechanics config migrated and saved.");
                }

                DamageOverhaulMod.LOGGER.info("Loaded deflection config: enabled={}, X={}, Z={}, types={}",
                        deflectionEnabled, deflectionX, deflectionZ, deflectionAffectedTypes);
            }
        } catch (Exception e) {
            DamageOverhaulMod.LOGGER.error("Failed to load deflection config", e);
        }
    }

    private static void saveMechanicsConfig() {
        JsonObject root = new JsonObject();
        root.addProperty("_schema_version", 3);
        root.addProperty("enabled", deflectionEnabled);
        root.addProperty("x_value", deflectionX);
        root.addProperty("z_value", deflectionZ);
        root.addProperty("_comment_x", "X: 阈值, 默认 1/6. Y=护甲值/伤害值, Y<X时弹开率为0");
        root.addProperty("_comment_z", "Z: 最大弹开率, 默认 0.1 (10%). Y=X时弹开率=Z, Y越大弹开率越低");
        // Example with the defaults X = 1/6 and Z = 0.1: when Y = 1/3 the rate is (1/6 ÷ 1/3) ×
        // 0.1 = 0.05, which is 5%.
        root.addProperty("_comment_formula", "弹开率 = (X / Y) * Z, 弹开后该伤害类型完全免疫");
        root.addProperty("enable_debug_logging", debugLoggingEnabled);
        root.addProperty("_comment_debug", "开启后输出逐事件调试日志（[ProjectileVariant]/[Ranged]/[DamageCalc]/[Enchant]/[BlockDist]）。仅在排查配置时开启，会显著刷屏");
        JsonArray arr = new JsonArray();
        for (String type : deflectionAffectedTypes) arr.add(type);
        root.add("affected_damage_types", arr);
        try (Writer writer = new OutputStreamWriter(Files.newOutputStream(MECHANICS_FILE), StandardCharsets.UTF_8)) {
            GSON.toJson(root, writer);
        } catch (IOException e) { DamageOverhaulMod.LOGGER.error("Failed to save deflection config", e); }
    }

}
