/*
 * Exercises ranged_config.json: the reset of an invalid global damage source, per-projectile
 * follow_default, and the source given to a thrown weapon. The file is written before Host.start.
 * The test later edits it on disk and runs the reload command, so the assertions after that point
 * see the flipped default.
 */
package com.yourname.damageoverhaul;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.yourname.damageoverhaul.config.ConfigLoader;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;

/** ranged_config.json: the global source, per-projectile follow_default, and the dual-use rule. */
class RangedConfigTest {
    @TempDir
    static Path dir;
    static Host host;

    @BeforeAll
    static void start() throws Exception {
        // a thrown weapon: an item projectile with no item of its own id
        BuiltInRegistries.f_256780_.register(new ResourceLocation("examplemod", "spear"),
                new EntityType<>(ThrowableItemProjectile::new, ThrowableItemProjectile.class));
        // The value sideways is not a valid source, and the arrow entry uses the old flat shape, a
        // bare distribution with no follow_default.
        Game.write(dir, "ranged_config.json", """
                {"_schema_version": 3, "ranged_damage_source": "sideways", "projectile_distributions": {
                  "minecraft:snowball": {"follow_default": false, "damage_distribution": {"blunt": 1.0}},
                  "minecraft:arrow": {"piercing": 1.0}}}""");
        host = Host.start(dir);
    }

    static String source(String id) {
        return ConfigLoader.getRangedDamageSourceForProjectile(new ResourceLocation(id));
    }

    @Test
    void anInvalidSourceIsResetAndEachProjectileFollowsOrFlipsIt() throws Exception {
        List<String> log = ConfigLoader.getMigrationLog();
        assertTrue(log.contains("ranged_config.json: ranged_damage_source 值无效，已重置为 'projectile'"), log.toString());
        assertEquals("projectile", Game.read(dir, "ranged_config.json").get("ranged_damage_source").getAsString());
        // The snowball sets follow_default false, so it takes the opposite of the projectile
        // default, which is weapon.
        assertEquals("weapon", source("minecraft:snowball"));
        // the old flat entry is migrated and follows the default: its item shares the id
        assertEquals("projectile", source("minecraft:arrow"));
        // An id without a namespace resolves to minecraft, so arrow is the migrated
        // minecraft:arrow entry.
        assertEquals(1f, ConfigLoader.getProjectileDistribution(new ResourceLocation("arrow")).get("piercing"));
        // The spear has no item with its own id, so it gets weapon and is listed in status as
        // departing from the default; the fireball has no override and follows projectile.
        assertEquals("weapon", source("examplemod:spear"));
        assertEquals("projectile", source("minecraft:fireball"));
        assertTrue(Game.text(host.handle("/damageoverhaul status")).contains("    - examplemod:spear (拒绝默认→weapon)"));

        // Flipping the global default to weapon inverts both results: the snowball, which refuses
        // the default, becomes projectile, and the arrow, which follows it, becomes weapon.
        var root = Game.read(dir, "ranged_config.json");
        root.addProperty("ranged_damage_source", "weapon");
        Game.write(dir, "ranged_config.json", root.toString());
        host.handle("/damageoverhaul reload");
        assertEquals("projectile", source("minecraft:snowball"));
        assertEquals("weapon", source("minecraft:arrow"));
    }
}
