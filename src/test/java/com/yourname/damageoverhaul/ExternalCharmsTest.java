/*
 * Starts a host on a charm file with two rows for the same item, an unknown type and a row with no
 * bonuses. It then checks the cleaned config, the saved file, the tooltip and adding item ids at
 * run time. Charm data is read from ConfigLoader and the tooltip from a host command.
 */
package com.yourname.damageoverhaul;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.yourname.damageoverhaul.config.ConfigLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;

/** external_charms.json: duplicates, unknown types, zero rows, the tooltip bonus, and runtime learning. */
class ExternalCharmsTest {
    @TempDir
    static Path dir;
    static Host host;

    @BeforeAll
    static void start() throws Exception {
        // stick appears twice, with fire at 0.15 and then 0.9; snowball has no bonus maps at all.
        Game.write(dir, "external_charms.json", """
                {"_schema_version": 3, "charms": [
                  {"item_id": "minecraft:stick", "attack_bonuses": {"fire": 0.15, "arcane": 1}, "defense_resistances": {"holy": 0.1}},
                  {"item_id": "minecraft:stick", "attack_bonuses": {"fire": 0.9}},
                  {"item_id": "minecraft:snowball"}]}""");
        host = Host.start(dir);
    }

    @Test
    void theFirstRowOfAnIdWinsAndUnknownTypesAreRemoved() throws Exception {
        ConfigLoader.ExternalCharmConfig stick = ConfigLoader.getExternalCharmConfig("minecraft:stick");
        // The value is 0.15 from the first row, not 0.9 from the second.
        assertEquals(0.15f, stick.attackBonuses.get("fire"));
        assertFalse(stick.attackBonuses.containsKey("arcane"));
        // Defense gets every known type as a key, in type-list order, not only holy.
        assertEquals(ConfigLoader.getDamageTypes(), List.copyOf(stick.defenseResistances.keySet()));
        // The duplicate row is removed from the saved file, leaving two rows.
        assertEquals(2, Game.read(dir, "external_charms.json").getAsJsonArray("charms").size());
        List<String> log = ConfigLoader.getMigrationLog();
        assertTrue(log.contains("external_charms.json: 物品 'minecraft:stick' 存在重复条目，保留第一条"), log.toString());
        assertTrue(log.contains("external_charms.json: 物品 'minecraft:stick' 的 attack_bonuses 引用未定义伤害类型 'arcane'，已移除"), log.toString());
        // an all-zero row has no effect and is not synced
        assertEquals(List.of("minecraft:stick"), List.copyOf(ConfigLoader.getExternalCharmCacheSnapshot().keySet()));
    }

    @Test
    void theTooltipShowsTheBonusOfACharm() {
        // The first tooltip line is skipped; 0.15 shows as +15% and 0.1 as +10%.
        assertEquals(List.of("Charm Bonus", "  Attack: Fire +15%", "  Defense: Holy +10%",
                "Charms of one type do not stack: the highest counts"), host.handle("tooltip minecraft:stick").subList(1, 5));
    }

    @Test
    void learnedCharmsAreAddedOnceAndTheFileRewritten() throws Exception {
        // The result is the count of new ids: ring is listed twice but counts once, and stick is
        // already known, so 1.
        assertEquals(1, ConfigLoader.learnExternalCharms(List.of("examplemod:ring", "examplemod:ring", "minecraft:stick")));
        assertEquals(0, ConfigLoader.learnExternalCharms(List.of("examplemod:ring")));
        // The learned row is appended after the two saved rows, at index 2.
        assertEquals("examplemod:ring", Game.read(dir, "external_charms.json").getAsJsonArray("charms").get(2)
                .getAsJsonObject().get("item_id").getAsString());
        // A backup folder holds a copy of external_charms.json.
        assertTrue(Files.isRegularFile(Game.configDir(dir).resolve("backups").toFile().listFiles()[0].toPath().resolve("external_charms.json")));
    }
}
