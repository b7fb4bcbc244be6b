/*
 * Checks, on a host started with the default config, the values other parts of the mod read from
 * ConfigLoader. It also checks the two calls that add a learned weapon or block and save the file.
 * The initial charm list is read before the host starts, after FML paths are pointed at the
 * temporary directory.
 */
package com.yourname.damageoverhaul;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.yourname.damageoverhaul.config.ConfigLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;

/** Jobs 12 and 13: what the rest of the mod reads and learns. */
class LookupsTest {
    @TempDir
    static Path dir;
    static List<ConfigLoader.CharmConfig> initialCharms;

    @BeforeAll
    static void start() throws Exception {
        // Points FML at the temporary directory before any config is read.
        FMLPaths.loadAbsolutePaths(dir);
        // Read before Host.start; the test later expects 8 entries and a charms.json on disk.
        initialCharms = ConfigLoader.getInitialCharms();
        Host.start(dir);
    }

    static ResourceLocation id(String path) {
        return new ResourceLocation(path);
    }

    @Test
    void lookupsAnswerFromTheLoadedConfig() {
        assertEquals(8, initialCharms.size());
        assertTrue(Game.configDir(dir).resolve("charms.json").toFile().isFile());
        assertEquals(List.of("fire_charm_0"), ConfigLoader.getCharmConfig("fire_charm").textureFrames);
        // blunt_charm gets the frame charm_base_0.
        assertEquals(List.of("charm_base_0"), ConfigLoader.getCharmConfig("blunt_charm").textureFrames);
        assertEquals(1f, ConfigLoader.getWeaponDistribution(id("iron_axe")).damageDistribution.get("blunt"));
        assertEquals(0.5f, ConfigLoader.getUnarmedDistribution(id("creeper")).damageDistribution.get("fire"));
        // pig has a blunt share of 1, and creeper's fire share is 0.5.
        assertEquals(1f, ConfigLoader.getUnarmedDistribution(id("pig")).damageDistribution.get("blunt"));
        assertEquals("entity.minecraft.zombie", ConfigLoader.getResistance(id("zombie")).translationKey);
        var boots = ConfigLoader.getArmorResistance(id("diamond_boots")).resistances;
        assertEquals(4f, boots.get("piercing"));
        // 0.8 is a float, so it is compared with a tolerance.
        assertEquals(0.8f, boots.get("magic"), 1e-6);
        assertEquals(2f, ConfigLoader.getArmorResistance(id("leather_helmet")).resistances.get("fire"), 1e-6);
        assertEquals(1f, ConfigLoader.getProjectileDistribution(id("fireball")).get("fire"));
        assertEquals(id("spectral_arrow"), ConfigLoader.getProjectileEntityForItem(id("spectral_arrow")));
        // Mana repair for iron_sword is off but still carries 60 per durability; stick has no
        // entry and gets null.
        assertFalse(ConfigLoader.getManaRepairEntry(id("iron_sword")).enabled);
        assertEquals(60, ConfigLoader.getManaRepairEntry(id("iron_sword")).manaPerDurability);
        assertNull(ConfigLoader.getManaRepairEntry(id("stick")));
        assertEquals(5f, ConfigLoader.getMobEffectValues("fire").resistUpPerLevel);
        assertEquals(0.1f, ConfigLoader.getMobEffectValues("holy").damageDownPerLevel);
        assertTrue(ConfigLoader.isDeflectionAffected("piercing"));
        assertFalse(ConfigLoader.isDeflectionAffected("fire"));
        assertEquals(1f / 6f, ConfigLoader.getDeflectionX());
        // Bonus levels are keyed by the level as text: level 2 gives 0.2.
        assertEquals(0.2f, ConfigLoader.getProjectileStrikeBonusLevels().get("2"));
    }

    @Test
    void learnedWeaponsAndBlocksAreAddedOnceAndTheirFilesRewritten() throws Exception {
        // The call returns true on the first add and false once the id is known; the new weapon is
        // saved with a piercing share of 1.
        assertTrue(ConfigLoader.addLearnedWeapon(id("examplemod:blowgun")));
        assertFalse(ConfigLoader.addLearnedWeapon(id("examplemod:blowgun")));
        assertEquals(1f, Game.read(dir, "weapon_distributions.json").getAsJsonObject("weapon_distributions")
                .getAsJsonObject("examplemod:blowgun").getAsJsonObject("damage_distribution").get("piercing").getAsFloat());
        assertTrue(ConfigLoader.addLearnedBlock(id("magma_block")));
        assertFalse(ConfigLoader.addLearnedBlock(id("magma_block")));
        // A learned block is marked to use the default distribution.
        assertTrue(ConfigLoader.getBlockDistEntry(id("magma_block")).useDefault);
        assertTrue(Game.read(dir, "block_distributions.json").getAsJsonObject("block_distributions").has("minecraft:magma_block"));
        Path backups = Game.configDir(dir).resolve("backups");
        try (var files = Files.walk(backups)) {
            // Files.walk finds both file names across all backup folders, one per rewrite, so two
            // in all.
            assertEquals(2, files.filter(p -> p.endsWith("weapon_distributions.json") || p.endsWith("block_distributions.json")).count());
        }
    }
}
