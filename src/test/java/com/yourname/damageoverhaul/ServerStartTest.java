/*
 * Starts a server once on an empty config directory and checks the default files it writes and the
 * enchantments it registers. It then checks the status, migrate, migrations and reload console
 * commands, including the refusal of a player without permission. All tests share one host and
 * directory, and the reload test edits a file on disk, so that edit stays in place for any test
 * that runs after it.
 */
package com.yourname.damageoverhaul;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.yourname.damageoverhaul.config.ConfigLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;

/** Jobs 1, 4-7 and 11: a server start on an empty config directory, then the console commands. */
class ServerStartTest {
    @TempDir
    static Path dir;
    static Host host;

    @BeforeAll
    static void start() throws Exception {
        host = Host.start(dir);
    }

    @Test
    void startWritesEveryConfigWithRegistryDefaults() throws Exception {
        try (Stream<Path> files = Files.list(Game.configDir(dir))) {
            // Nineteen files are written, the same set that OldConfigsTest seeds.
            assertEquals(19, files.filter(p -> p.toString().endsWith(".json")).count());
        }
        JsonObject sword = Game.read(dir, "weapon_distributions.json").getAsJsonObject("weapon_distributions")
                .getAsJsonObject("minecraft:iron_sword").getAsJsonObject("damage_distribution");
        // The iron sword defaults to 0.7 slashing and 0.3 piercing, and every other type is
        // written as 0 rather than left out.
        assertEquals(0.7f, sword.get("slashing").getAsFloat());
        assertEquals(0.3f, sword.get("piercing").getAsFloat());
        assertEquals(0f, sword.get("fire").getAsFloat());
        JsonObject chest = Game.read(dir, "armor_resistances.json").getAsJsonObject("armor_resistances")
                .getAsJsonObject("minecraft:iron_chestplate").getAsJsonObject("resistances");
        assertEquals(8f, chest.get("slashing").getAsFloat());
        assertEquals(6.4f, chest.get("blunt").getAsFloat(), 1e-5);
        assertEquals(8f, chest.get("piercing").getAsFloat());
        JsonObject creeper = Game.read(dir, "unarmed_distributions.json").getAsJsonObject("unarmed_distributions")
                .getAsJsonObject("minecraft:creeper").getAsJsonObject("damage_distribution");
        assertEquals(0.5f, creeper.get("fire").getAsFloat());
        assertEquals(6, Game.read(dir, "entity_resistances.json").getAsJsonObject("entity_resistances").size());
        // the registry scan adds the sample's fireball to the built-in projectile table
        JsonObject projectiles = Game.read(dir, "ranged_config.json").getAsJsonObject("projectile_distributions");
        // Only the scan puts the fireball in this table, with all of its damage as fire.
        assertEquals(1f, projectiles.getAsJsonObject("minecraft:fireball").getAsJsonObject("damage_distribution").get("fire").getAsFloat());
        // There are nine base attributes, the same nine that the status line reports for the
        // internal system.
        assertEquals(9, Game.read(dir, "weapon_scaling.json").getAsJsonArray("base_attributes").size());
    }

    @Test
    void enchantmentsAreRegisteredForEachDamageType() {
        // Each of the eight damage types gets three enchantments, each expected at 255, for 8 × 3
        // = 24 in the registry.
        for (String type : ConfigLoader.getDamageTypes()) {
            for (String family : List.of("protect_", "strike_", "projectile_strike_")) {
                var enchantment = BuiltInRegistries.f_256876_.m_7745_(new ResourceLocation("damageoverhaul", family + type));
                assertEquals(255, enchantment.m_6586_(), family + type);
            }
        }
        assertEquals(24, BuiltInRegistries.f_256876_.m_13562_());
    }

    @Test
    void statusReportsTheCurrentState() {
        String status = Game.text(host.handle("/damageoverhaul status"));
        assertTrue(status.contains("伤害类型 (8): [slashing, blunt, piercing, magic, fire, lightning, dark, holy]"), status);
        assertTrue(status.contains("抗性x8, 武器打击x8, 射弹打击x8 (等级上限: 255)"), status);
        assertTrue(status.contains("more_attributes=未装载, 内部属性=启用(9能力)"), status);
        assertTrue(status.contains("远程伤害全局默认来源: projectile"), status);
    }

    @Test
    void playersWithoutPermissionAreRefused() {
        // Alex lacks permission, and the dispatcher reports a node the source may not use exactly
        // as it reports an unknown command.
        host.join("Alex");
        assertEquals(List.of("Unknown or incomplete command: damageoverhaul status"), host.handle("Alex: /damageoverhaul status"));
    }

    @Test
    void reloadMigrateAndMigrationsReportWhatTheLoadDid() throws Exception {
        // Records every file's text first, to prove that migrate on up-to-date files writes
        // nothing.
        java.util.Map<Path, String> before = new java.util.HashMap<>();
        try (Stream<Path> files = Files.list(Game.configDir(dir))) {
            for (Path file : files.filter(Files::isRegularFile).toList()) before.put(file, Files.readString(file));
        }
        String migrate = Game.text(host.handle("/damageoverhaul migrate"));
        assertTrue(migrate.contains("配置迁移检查完成") && migrate.contains("伤害类型: 8 | 实体抗性: 6 | 武器分布: 6"), migrate);
        assertTrue(migrate.contains("所有配置文件均为最新版本，无需迁移。"), migrate);
        assertEquals(List.of("[DamageOverhaul] 上次加载未执行任何自动迁移。"), host.handle("/damageoverhaul migrations"));
        for (var file : before.entrySet()) assertEquals(file.getValue(), Files.readString(file.getKey()), "up-to-date " + file.getKey());

        Path mechanics = Game.configDir(dir).resolve("special_mechanics.json");
        JsonObject edited = Game.read(dir, "special_mechanics.json");
        // Removing one field makes reload perform exactly one migration: the field is restored,
        // and the edited text is backed up first.
        edited.remove("enable_debug_logging");
        Files.writeString(mechanics, edited.toString());
        String reload = Game.text(host.handle("/damageoverhaul reload"));
        assertTrue(reload.contains("配置已热重载并自动同步。"), reload);
        assertTrue(reload.contains("§e[迁移] 本次共执行 1 项自动修改，原配置已备份到 config/damageoverhaul/backups/"), reload);
        assertTrue(Game.read(dir, "special_mechanics.json").has("enable_debug_logging"));

        List<String> log = host.handle("/damageoverhaul migrations");
        assertTrue(log.get(0).contains("上次加载执行了 1 项自动迁移") && log.get(0).contains("1. special_mechanics.json: 缺少字段 'enable_debug_logging'"), log.get(0));
        // Walks every backup folder and takes the first special_mechanics.json found, which must
        // hold the edited text without the field.
        try (Stream<Path> backups = Files.walk(Game.configDir(dir).resolve("backups"))) {
            Path backup = backups.filter(p -> p.getFileName().toString().equals("special_mechanics.json")).findFirst().orElseThrow();
            assertEquals(edited.toString(), Files.readString(backup));
        }
    }
}
