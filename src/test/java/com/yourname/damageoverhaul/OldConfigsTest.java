/*
 * Seeds every config file with only a version-0 schema marker, runs one server start, and checks
 * that each file was copied unchanged into a backup, rewritten at a positive schema version, and
 * named in the migration log. A second test checks that the damage-type list, which the seeded
 * files lack, falls back to the eight defaults.
 */
package com.yourname.damageoverhaul;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.yourname.damageoverhaul.config.ConfigLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;

/** Job 2 with the oldest possible files: every one is migrated, and backed up before it is rewritten. */
class OldConfigsTest {
    /**
     * These 19 names match the 19 .json files that ServerStartTest expects a fresh start to write.
     */
    static final List<String> FILES = List.of("damage_types.json", "damage_type_mappings.json", "entity_resistances.json",
            "weapon_distributions.json", "unarmed_distributions.json", "armor_resistances.json", "ranged_config.json",
            "special_mechanics.json", "mana_repair_config.json", "projectile_strike_config.json", "display_config.json",
            "block_distributions.json", "projectile_item_mappings.json", "charms.json", "external_charms.json",
            "mob_effects_config.json", "internal_attributes.json", "weapon_scaling.json", "armor_scaling.json");
    /**
     * Holds no field except the schema marker at 0, so every file needs migrating.
     */
    static final String OLD = "{\"_schema_version\": 0}";

    @TempDir
    static Path dir;

    @BeforeAll
    static void start() throws Exception {
        for (String file : FILES) Game.write(dir, file, OLD);
        Host.start(dir);
    }

    @Test
    void everyOldFileIsBackedUpThenRewritten() throws Exception {
        Path backups;
        // Takes whichever entry Files.list returns first under backups, which assumes that the
        // single start made only one.
        try (Stream<Path> sessions = Files.list(Game.configDir(dir).resolve("backups"))) {
            backups = sessions.findFirst().orElseThrow();
        }
        for (String file : FILES) {
            assertEquals(OLD, Files.readString(backups.resolve(file)), file + " backup");
            assertTrue(Game.read(dir, file).get("_schema_version").getAsInt() > 0, file + " rewritten");
            // Log lines are matched on the file name without .json, for example damage_types for
            // damage_types.json.
            assertTrue(ConfigLoader.getMigrationLog().stream().anyMatch(line -> line.startsWith(file.replace(".json", ""))), file + " logged");
        }
    }

    @Test
    void anEmptyDamageTypeListIsResetToTheDefaults() throws Exception {
        // The eight built-in types appear in this order, and the rewritten file holds the same
        // eight with an enchant level cap of 255.
        assertEquals(List.of("slashing", "blunt", "piercing", "magic", "fire", "lightning", "dark", "holy"), ConfigLoader.getDamageTypes());
        assertEquals(8, Game.read(dir, "damage_types.json").getAsJsonArray("damage_types").size());
        assertEquals(255, Game.read(dir, "damage_types.json").get("max_enchant_level").getAsInt());
    }
}
