package com.yourname.damageoverhaul.config;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.yourname.damageoverhaul.DamageOverhaulMod;
import com.yourname.damageoverhaul.integration.MoreAttributesBridge;
import com.yourname.damageoverhaul.registry.ModEnchantments;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.fml.loading.FMLPaths;

public class ConfigLoader {

    private static final Path CONFIG_PATH = FMLPaths.CONFIGDIR.get().resolve("damageoverhaul");
    private static final Path DAMAGE_TYPES_FILE = CONFIG_PATH.resolve("damage_types.json");
    private static final List<String> DEFAULT_DAMAGE_TYPES = Arrays.asList(
            "slashing", "blunt", "piercing", "magic", "fire", "lightning", "dark", "holy"
    );

    // ===== 缓存注册表 =====
    private static List<String> damageTypes = new ArrayList<>();
    /**
     * Default upper limit. It is replaced from damage_types.json, and a value of at least 1 is
     * guaranteed after a successful load.
     */
    private static int maxEnchantLevel = 255;

    // ===== 自家饰品配置缓存 =====
    private static final Map<String, CharmConfig> CHARM_CACHE = new LinkedHashMap<>();

    /**
     * These caches are keyed by registry id. Their sizes are reported after each reload.
     */
    private static final Map<ResourceLocation, EntityResistance> RESISTANCE_CACHE = new HashMap<>();
    private static final Map<ResourceLocation, WeaponDistribution> WEAPON_CACHE = new HashMap<>();
    private static final Map<ResourceLocation, ArmorResistance> ARMOR_CACHE = new HashMap<>();
    private static final Map<ResourceLocation, WeaponDistribution> UNARMED_CACHE = new HashMap<>();

    /**
     * Insertion order is kept so mappings appear in the order they were loaded or added by the
     * scan.
     */
    private static final Map<String, Map<String, Float>> DAMAGE_TYPE_MAPPINGS = new LinkedHashMap<>();

    // ===== 远程武器默认分布来源 =====
    // "projectile" = 默认使用射弹分布；"weapon" = 默认使用武器分布
    private static String rangedDamageSource = "projectile";

    // ===== 远程抛射物分布缓存 =====
    // true = 跟随全局 rangedDamageSource（weapon 或 projectile）
    // false = 拒绝默认，使用与全局开关相反的来源
    public static class ProjectileConfig {
        /**
         * When false, the projectile uses the source opposite to rangedDamageSource rather than a
         * fixed one, so flipping the global switch flips these projectiles too.
         */
        public boolean followDefault;
        public Map<String, Float> damageDistribution;
        public ProjectileConfig(boolean followDefault, Map<String, Float> damageDistribution) {
            this.followDefault = followDefault;
            this.damageDistribution = damageDistribution;
        }
    }
    private static final Map<ResourceLocation, ProjectileConfig> PROJECTILE_CACHE = new HashMap<>();
    private static final Map<ResourceLocation, BlockDistEntry> BLOCK_DIST_CACHE = new LinkedHashMap<>();

    // ===== 弹开机制配置 =====
    private static boolean deflectionEnabled = true;
    /**
     * Both defaults are derived ratios: 0.6 / 3.6 ≈ 0.1667 and 0.75 / 7.5 = 0.1.
     */
    private static float deflectionX = 0.6f / 3.6f;
    private static float deflectionZ = 0.75f / 7.5f;
    private static final List<String> deflectionAffectedTypes = new ArrayList<>();

    // ===== 调试日志开关 =====
    // 默认关闭
    private static boolean debugLoggingEnabled = false;

    // ===== 魔力修复配置 =====
    // 主开关
    private static boolean manaRepairEnabled = false;
    // 静态修复：间隔 ticks 与每次修复点数
    private static boolean staticRepairEnabled = true;
    /**
     * Interval in ticks between static repairs. For example, 40 ticks at 20 ticks per second gives
     * one repair of 1 point every 2 seconds.
     */
    private static int staticRepairInterval = 40;
    private static int staticRepairPerTick = 1;

    // ===== 魔力修复缓存 =====
    private static final Map<ResourceLocation, ManaRepairEntry> MANA_REPAIR_CACHE = new HashMap<>();

    // ===== 第三方饰品加成配置 =====
    private static final Map<String, ExternalCharmConfig> EXTERNAL_CHARM_CACHE = new LinkedHashMap<>();
    // 第三方饰品加成总开关
    private static boolean externalCharmsEnabled = true;
    // 启动扫描开关
    private static boolean externalCharmsAutoScan = true;

    // ===== 药水效果配置 =====
    private static final Map<String, MobEffectValues> MOB_EFFECT_CACHE = new LinkedHashMap<>();
    // 药水效果系统的开关
    private static boolean mobEffectsEnabled = true;

    // ===== 武器补正配置 =====
    private static final Map<String, ScalingRow> WEAPON_SCALING_CACHE = new LinkedHashMap<>();
    // 盔甲补正
    private static final Map<String, ScalingRow> ARMOR_SCALING_CACHE = new LinkedHashMap<>();

    // 补正使用的能力列表
    private static List<String> scalingAttributes = new ArrayList<>();
    // 补正开关
    private static boolean weaponScalingEnabled = true;
    private static boolean armorScalingEnabled = true;

    // ===== DamageOverhaul 内部属性注册表 =====
    // more_attributes 装载时内部属性处于休眠状态
    private static boolean internalAttributesEnabled;

    /**
     * Consulted only when more_attributes is absent; otherwise status reports the internal
     * attributes as dormant.
     */
    private static final LinkedHashMap<String, int[]> INTERNAL_ATTRIBUTES;

    // ===== 射弹物品映射 =====
    public static class ProjectileItemMapping {
        public ResourceLocation entityId;
        public boolean replaceEntity;
        public ProjectileItemMapping(ResourceLocation entityId, boolean replaceEntity) {
            // replaceEntity is honored only together with the allowDangerousReplace switch, which
            // the status output reports alongside the count.
            this.entityId = entityId; this.replaceEntity = replaceEntity;
        }
    }
    private static final Map<ResourceLocation, ProjectileItemMapping> PROJ_ITEM_MAP;
    // 是否允许替换射弹实体
    private static boolean allowDangerousReplace;

    // ===== 迁移记录 =====
    // 加载过程中做过的自动迁移，原文件备份到 config/damageoverhaul/backups/<timestamp>/
    private static final List<String> MIGRATION_LOG;
    private static String migrationTimestamp;
    // 备份目录
    private static final Path BACKUP_DIR;

    /**
     * Every subcommand requires permission level 2. status and migrations only read the caches and
     * never reload.
     */
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        dispatcher.register(
                Commands.m_82127_("damageoverhaul")
                        .requires(src -> src.m_6761_(2))
                        // /damageoverhaul reload — 重新加载所有配置并自动同步
                        .then(Commands.m_82127_("reload")
                                .executes(ctx -> executeReload(ctx, false))
                        )
                        // /damageoverhaul migrate — 重新加载并报告迁移检查结果
                        .then(Commands.m_82127_("migrate")
                                .executes(ctx -> executeReload(ctx, true))
                        )
                        // /damageoverhaul status — 查看当前状态
                        .then(Commands.m_82127_("status")
                                .executes(ctx -> {
                                    // Built fresh on each call from the current caches, so it
                                    // reflects the last successful load.
                                    int projTotal = PROJECTILE_CACHE.size();
                                    int projFollow = 0, projOverride = 0;
                                    StringBuilder overrideList = new StringBuilder();
                                    // Counts projectiles that follow the global ranged source
                                    // versus those that reject it. Each rejecting projectile is
                                    // listed with the source it actually uses.
                                    for (var e : PROJECTILE_CACHE.entrySet()) {
                                        if (e.getValue().followDefault) { projFollow++; }
                                        else {
                                            projOverride++;
                                            // followDefault=false means the opposite of the global
                                            // source, so the listed source is derived by flipping
                                            // rangedDamageSource. For example, global "weapon"
                                            // shows "projectile". Any value other than "weapon"
                                            // flips to "weapon".
                                            String actual = ("weapon".equals(rangedDamageSource)) ? "projectile" : "weapon";
                                            overrideList.append("\n    - ").append(e.getKey())
                                                    .append(" (拒绝默认→").append(actual).append(")");
                                        }
                                    }
                                    // The override list is appended only when at least one
                                    // projectile rejects the default, so the summary stays on one
                                    // line otherwise.
                                    String projSummary = projTotal + " 个射弹 (遵循默认: " + projFollow
                                            + ", 拒绝默认: " + projOverride + ")"
                                            + (projOverride > 0 ? overrideList : "");

                                    int replaceCount = 0;
                                    StringBuilder replaceList = new StringBuilder();
                                    for (var e : PROJ_ITEM_MAP.entrySet()) {
                                        if (e.getValue().replaceEntity) {
                                            replaceCount++;
                                            replaceList.append("\n    - ").append(e.getKey())
                                                    .append(" → ").append(e.getValue().entityId);
                                        }
                                    }
                                    // Only mappings with replaceEntity set are listed. The total
                                    // count includes every mapping, whether or not replacement is
                                    // allowed.
                                    String replaceSummary = (allowDangerousReplace ? "允许" : "禁止")
                                            + " (映射: " + PROJ_ITEM_MAP.size() + ", 替换实体: "
                                            + replaceCount + ")"
                                            + (replaceCount > 0 ? replaceList : "");

                                    int protectCount = ModEnchantments.PROTECTION_ENCHANTMENTS.size();
                                    int strikeCount = ModEnchantments.STRIKE_ENCHANTMENTS.size();
                                    int projStrikeCount = ModEnchantments.PROJECTILE_STRIKE_ENCHANTMENTS.size();
                                    ctx.getSource().m_288197_(() -> Component.m_237113_(
                                            "[DamageOverhaul] 状态:\n" +
                                                    "  伤害类型 (" + damageTypes.size() + "): " + damageTypes + "\n" +
                                                    "  已注册附魔: 抗性x" + protectCount
                                                    + ", 武器打击x" + strikeCount
                                                    + ", 射弹打击x" + projStrikeCount
                                                    + " (等级上限: " + maxEnchantLevel + ")\n" +
                                                    "  药水效果: " + (mobEffectsEnabled ? "启用" : "禁用")
                                                    + " (" + MOB_EFFECT_CACHE.size() + " 类型 x 4效果: 抗性±/伤害±)\n" +
                                                    "  装备补正: 武器=" + (weaponScalingEnabled ? "启用" : "禁用") + " ("
                                                    + WEAPON_SCALING_CACHE.size() + " 件), 盔甲=" + (armorScalingEnabled ? "启用" : "禁用") + " ("
                                                    + ARMOR_SCALING_CACHE.size() + " 件), 能力列=" + scalingAttributes.size()
                                                    + ", more_attributes=" + (MoreAttributesBridge.isPresent() ? "已装载(外部源)" : "未装载")
                                                    + ", 内部属性=" + (MoreAttributesBridge.isPresent() ? "休眠"
                                                            : (internalAttributesEnabled ? "启用(" + INTERNAL_ATTRIBUTES.size() + "能力)" : "禁用")) + "\n" +
                                                    "  弹开机制: " + (deflectionEnabled ? "启用" : "禁用") + " (X=" + deflectionX + ", Z=" + deflectionZ + ")\n" +
                                                    "  弹开影响类型: " + deflectionAffectedTypes + "\n" +
                                                    "  远程伤害全局默认来源: " + rangedDamageSource + " (weapon=武器分布, projectile=射弹分布)\n" +
                                                    "  射弹配置: " + projSummary + "\n" +
                                                    "  射弹替换: " + replaceSummary + "\n" +
                                                    "  魔力修复: " + (manaRepairEnabled ? "启用" : "禁用")
                                                    + " (静态: " + (staticRepairEnabled ? "开" : "关")
                                                    + ", 间隔: " + staticRepairInterval
                                                    + "t, 每次: " + staticRepairPerTick + "点)\n" +
                                                    "  自家饰品: " + CHARM_CACHE.size() + " 个\n" +
                                                    "  第三方饰品加成: " + (externalCharmsEnabled ? "启用" : "禁用") + " (条目: " + EXTERNAL_CHARM_CACHE.size()
                                                    + ", 启动扫描: " + (externalCharmsAutoScan ? "开" : "关")
                                                    + ", 装备时补扫: 开)\n" +
                                                    "  配置架构版本: v3\n" +
                                                    "  调试日志: " + (debugLoggingEnabled ? "开启（排查配置时使用，会刷屏）" : "关闭")
                                    ), false);
                                    return 1;
                                })
                        )
                        // /damageoverhaul migrations — 查看上次加载执行了哪些自动迁移
                        .then(Commands.m_82127_("migrations")
                                .executes(ctx -> {
                                    // The log holds only the most recent load, because
                                    // loadAllConfigs resets it, so this shows nothing from earlier
                                    // reloads.
                                    if (MIGRATION_LOG.isEmpty()) {
                                        ctx.getSource().m_288197_(() -> Component.m_237113_(
                                                "[DamageOverhaul] 上次加载未执行任何自动迁移。"
                                        ), false);
                                    } else {
                                        StringBuilder sb = new StringBuilder();
                                        sb.append("[DamageOverhaul] 上次加载执行了 ").append(MIGRATION_LOG.size()).append(" 项自动迁移:\n");
                                        for (int i = 0; i < MIGRATION_LOG.size(); i++) {
                                            sb.append("  ").append(i + 1).append(". ").append(MIGRATION_LOG.get(i)).append("\n");
                                        }
                                        // migrationTimestamp is dereferenced here, so it must be
                                        // non-null whenever MIGRATION_LOG is non-empty. The backup
                                        // path is shown only when a timestamp was set.
                                        if (!migrationTimestamp.isEmpty()) {
                                            sb.append("备份目录: config/damageoverhaul/backups/")
                                                    .append(migrationTimestamp).append("/");
                                        }
                                        ctx.getSource().m_288197_(() -> Component.m_237113_(sb.toString()), false);
                                    }
                                    return 1;
                                })
                        )
        );
    }

    /**
     * Shared by reload and migrate. Both perform the same full load and registry sync, and
     * isMigrate only changes the wording. The "no migration needed" line is added only for
     * migrate. Returns 1 on success and 0 on any exception, which is reported to the sender and
     * logged.
     */
    private static int executeReload(CommandContext<CommandSourceStack> ctx, boolean isMigrate) {
        try {
            // 执行全部重载（内部含迁移检测）
            loadAllConfigs();
            // 自动同步伤害类型映射
            int autoAdded = syncDamageTypeMappingsWithRegistry(ctx.getSource().m_81377_());

            StringBuilder sb = new StringBuilder();
            if (isMigrate) sb.append("[DamageOverhaul] 配置迁移检查完成。");
            else sb.append("[DamageOverhaul] 配置已热重载并自动同步。");

            sb.append(" 伤害类型: ").append(damageTypes.size())
                    .append(" | 实体抗性: ").append(RESISTANCE_CACHE.size())
                    .append(" | 武器分布: ").append(WEAPON_CACHE.size())
                    .append(" | 护甲抗性: ").append(ARMOR_CACHE.size())
                    .append(" | 空手分布: ").append(UNARMED_CACHE.size())
                    .append(" | 射弹分布: ").append(PROJECTILE_CACHE.size())
                    .append(" | 魔力修复物品: ").append(MANA_REPAIR_CACHE.size())
                    .append(" | 方块分布: ").append(BLOCK_DIST_CACHE.size())
                    .append(" | 伤害类型映射: ").append(DAMAGE_TYPE_MAPPINGS.size())
                    .append(" (自动扫描新增: ").append(autoAdded).append(")")
                    .append(" | 自家饰品: ").append(CHARM_CACHE.size())
                    .append(" | 第三方饰品: ").append(EXTERNAL_CHARM_CACHE.size())
                    .append(" | 药水效果行: ").append(MOB_EFFECT_CACHE.size())
                    .append(" | 武器补正: ").append(WEAPON_SCALING_CACHE.size())
                    .append(" | 盔甲补正: ").append(ARMOR_SCALING_CACHE.size());

            // 如果本次发生了迁移，告知用户看日志 + 备份位置
            if (hasMigrationOccurred()) {
                sb.append("\n§e[迁移] 本次共执行 ").append(MIGRATION_LOG.size()).append(" 项自动修改，原配置已备份到 config/damageoverhaul/backups/")
                        .append(migrationTimestamp).append("/");
                sb.append("\n§e[迁移] 输入 /damageoverhaul migrations 查看详细迁移日志。");
            } else if (isMigrate) {
                sb.append("\n§a所有配置文件均为最新版本，无需迁移。");
            }

            // Sent with broadcast true, so other operators also see that configs were reloaded.
            ctx.getSource().m_288197_(() -> Component.m_237113_(sb.toString()), true);
            return 1;
        } catch (Exception e) {
            ctx.getSource().m_81352_(Component.m_237113_("[DamageOverhaul] 操作失败: " + e.getMessage()));
            DamageOverhaulMod.LOGGER.error("Config reload/migrate failed", e);
            return 0;
        }
    }

    /**
     * Resets the migration log first so migration counts and backups reflect only this load. The
     * damage types file loads first because later files are expected to refer to its type list.
     * Each loader handles its own file independently.
     */
    public static void loadAllConfigs() {
        resetMigrationLog();
        loadOrCreateDamageTypes();
        loadOrCreateMappingsConfig();
        loadOrCreateResistanceConfig();
        loadOrCreateWeaponConfig();
        loadOrCreateUnarmedConfig();
        loadOrCreateArmorConfig();
        loadOrCreateRangedConfig();
        loadOrCreateMechanicsConfig();
        loadOrCreateManaRepairConfig();
        loadOrCreateProjectileStrikeConfig();
        loadOrCreateDisplayConfig();
        loadOrCreateBlockDistConfig();
        loadOrCreateProjectileItemMap();
        loadOrCreateCharmsConfig();
        loadOrCreateExternalCharmsConfig();
        loadOrCreateMobEffectsConfig();
        loadOrCreateInternalAttributesConfig();
        loadOrCreateScalingConfigs();

        // Logged once per load rather than per file, using the same timestamped backup folder for
        // all files migrated in this pass.
        if (hasMigrationOccurred()) {
            DamageOverhaulMod.LOGGER.info("[ConfigMigration] 本次加载共执行 {} 项自动迁移。备份目录: {}",
                    MIGRATION_LOG.size(), BACKUP_DIR.resolve(migrationTimestamp));
        }
    }

    // ================= damage_types.json =================
    private static void loadOrCreateDamageTypes() {
        try {
            // The directory must exist before the default file is written on first run.
            if (!Files.exists(CONFIG_PATH)) Files.createDirectories(CONFIG_PATH);

            // A missing file is generated from defaults with maxEnchantLevel 255. No backup is
            // needed because nothing existed to overwrite.
            if (!Files.exists(DAMAGE_TYPES_FILE)) {
                damageTypes = new ArrayList<>(DEFAULT_DAMAGE_TYPES);
                maxEnchantLevel = 255;
                saveDamageTypes();
                DamageOverhaulMod.LOGGER.info("Generated default damage types config: {}", DAMAGE_TYPES_FILE);
            } else {
                try (Reader reader = new InputStreamReader(
                        Files.newInputStream(DAMAGE_TYPES_FILE), StandardCharsets.UTF_8)) {
                    JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                    boolean needUpdate = false;

                    // 检查版本号
                    if (checkSchemaVersion(root, "damage_types.json")) {
                        needUpdate = true;
                    }

                    // 补充 max_enchant_level
                    if (root.has("max_enchant_level")) {
                        // Values below 1 are clamped to 1, so a zero or negative level in the file
                        // loads as 1. It is not written back unless another change sets
                        // needUpdate.
                        maxEnchantLevel = Math.max(1, root.get("max_enchant_level").getAsInt());
                    } else {
                        maxEnchantLevel = 255;
                        logMigration("damage_types.json: 缺少 max_enchant_level 字段，已补写默认值 255（附魔等级上限解耦，允许超高级附魔按线性公式生效）");
                        needUpdate = true;
                    }

                    // The list is cleared in place before repopulating, so a reload never keeps
                    // types from the previous load. Blank names and duplicates are dropped, so
                    // ["fire","fire",""] yields ["fire"] while first-seen order is kept.
                    damageTypes.clear();
                    if (root.has("damage_types") && root.get("damage_types").isJsonArray()) {
                        for (JsonElement e : root.getAsJsonArray("damage_types")) {
                            String name = e.getAsString();
                            if (!name.isEmpty() && !damageTypes.contains(name)) {
                                damageTypes.add(name);
                            }
                        }
                    }

                    // 如果 damage_types 列表为空，填充默认值并记录迁移
                    if (damageTypes.isEmpty()) {
                        damageTypes = new ArrayList<>(DEFAULT_DAMAGE_TYPES);
                        logMigration("damage_types.json: 伤害类型列表为空，已重置为默认值");
                        needUpdate = true;
                    }

                    // The original file is backed up before it is rewritten. Backup and save only
                    // happen when a version bump, a missing max_enchant_level or an empty list was
                    // detected, so an up-to-date file is never touched.
                    if (needUpdate) {
                        backupBeforeSave(DAMAGE_TYPES_FILE, "damage types migration");
                        saveDamageTypes();
                    }
                }
                DamageOverhaulMod.LOGGER.info("Loaded damage types: {}", damageTypes);
            }
        } catch (Exception e) {
            DamageOverhaulMod.LOGGER.error("Failed to load damage types config", e);
            damageTypes = new ArrayList<>(DEFAULT_DAMAGE_TYPES);
        }
    }

}
