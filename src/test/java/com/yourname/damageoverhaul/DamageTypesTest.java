/*
 * Starts a host on a hand-written type list and entity file, then checks the cleaned type list,
 * the enchantments built from it and the rewrite of the entity file. The type file has a
 * duplicate, a blank name and a level cap of 0. The entity file names a type that is not in the
 * list. All tests read the state produced by the one start.
 */
package com.yourname.damageoverhaul;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.yourname.damageoverhaul.config.ConfigLoader;
import com.yourname.damageoverhaul.registry.ModEnchantments;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;

/** Job 2 on hand-edited files, and job 11 for a type list with one more type than the defaults. */
class DamageTypesTest {
    /**
     * The nine names expected after cleaning, in file order.
     */
    static final List<String> TYPES = List.of("slashing", "blunt", "piercing", "magic", "fire", "lightning", "dark", "holy", "poison");

    @TempDir
    static Path dir;
    static Host host;

    @BeforeAll
    static void start() throws Exception {
        // The eleven raw entries reduce to the nine in TYPES.
        Game.write(dir, "damage_types.json", "{\"_schema_version\": 3, \"max_enchant_level\": 0, \"damage_types\": "
                + "[\"slashing\", \"slashing\", \"\", \"blunt\", \"piercing\", \"magic\", \"fire\", \"lightning\", \"dark\", \"holy\", \"poison\"]}");
        Game.write(dir, "entity_resistances.json", "{\"_schema_version\": 3, \"entity_resistances\": {\"minecraft:pig\": "
                + "{\"display_name\": \"Pig\", \"modifiers\": {\"slashing\": 5.0, \"arcane\": 3.0}}}}");
        host = Host.start(dir);
    }

    @Test
    void blankAndDuplicateNamesAreDroppedAndTheLevelIsAtLeastOne() throws Exception {
        assertEquals(TYPES, ConfigLoader.getDamageTypes());
        assertEquals(1, ConfigLoader.getMaxEnchantLevel());
        // max_enchant_level 0 loads as 1 but alone does not rewrite the file
        assertEquals(11, Game.read(dir, "damage_types.json").getAsJsonArray("damage_types").size());
    }

    @Test
    void enchantmentsFollowTheTypesOfTheFile() {
        assertEquals(TYPES, List.copyOf(ModEnchantments.PROTECTION_ENCHANTMENTS.keySet()));
        assertEquals(9, ModEnchantments.STRIKE_ENCHANTMENTS.size());
        assertEquals(9, ModEnchantments.PROJECTILE_STRIKE_ENCHANTMENTS.size());
        // The cap of 0 in the file becomes 1 for every enchantment.
        assertEquals(1, ModEnchantments.STRIKE_ENCHANTMENTS.get("poison").get().m_6586_());
        // Nine types give nine of each family, as the status command reports.
        assertTrue(Game.text(host.handle("/damageoverhaul status")).contains("抗性x9, 武器打击x9, 射弹打击x9 (等级上限: 1)"));
    }

    @Test
    void removedTypesAreDroppedAndNewTypesAndEntitiesAdded() throws Exception {
        JsonObject entities = Game.read(dir, "entity_resistances.json").getAsJsonObject("entity_resistances");
        JsonObject pig = entities.getAsJsonObject("minecraft:pig").getAsJsonObject("modifiers");
        // Known values survive, the unknown arcane is removed, and poison, absent from the file,
        // is filled with 0, leaving nine entries.
        assertEquals(5f, pig.get("slashing").getAsFloat());
        assertFalse(pig.has("arcane"));
        assertEquals(0f, pig.get("poison").getAsFloat());
        assertEquals(9, pig.size());
        // Entities from the defaults that the file lacked are added.
        assertTrue(entities.has("minecraft:zombie"));
        // A bare path resolves in the minecraft namespace, matching the key minecraft:pig.
        assertEquals(5f, ConfigLoader.getResistance(new net.minecraft.resources.ResourceLocation("pig")).modifiers.get("slashing"));
        List<String> log = ConfigLoader.getMigrationLog();
        assertTrue(log.contains("entity_resistances.json: 实体 minecraft:pig 移除已删除的伤害类型 'arcane'"), log.toString());
        assertTrue(log.contains("entity_resistances.json: 新增实体 minecraft:zombie"), log.toString());
        // The rewrite left exactly one entry in the backups folder.
        assertTrue(Game.configDir(dir).resolve("backups").toFile().list().length == 1);
    }
}
