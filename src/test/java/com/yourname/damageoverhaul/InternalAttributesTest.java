/*
 * Checks the internal attribute system on a host started with the default config. It covers what a
 * login sends to the client, the XP curve, how a hand-edited internal_attributes.json is cleaned
 * on reload, and that turning the system off stops the sync. The tests run in @Order order because
 * later ones depend on earlier ones. The third rewrites the file the fourth edits, and the fourth
 * compares against levels the first login put on the client.
 */
package com.yourname.damageoverhaul;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.yourname.damageoverhaul.client.InternalAttributesClient;
import com.yourname.damageoverhaul.config.ConfigLoader;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;

/** Job 9 and the rules of internal_attributes.json. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class InternalAttributesTest {
    /**
     * The nine default ability names, in the order the client receives them.
     */
    static final List<String> NAMES = List.of("strength", "health", "focus", "stamina", "endurance", "intelligence", "agility", "skill", "luck");

    @TempDir
    static Path dir;
    static Host host;

    @BeforeAll
    static void start() throws Exception {
        host = Host.start(dir);
    }

    @Test
    @Order(1)
    void aPlayerLoggingInSendsItsLevelsAndXpToTheClient() {
        host.join("Alex");
        assertEquals(NAMES, List.copyOf(InternalAttributesClient.getLevels().keySet()));
        // With the defaults, strength starts at 10 and luck at 0.
        assertEquals(10, InternalAttributesClient.getLevels().get("strength"));
        assertEquals(0, InternalAttributesClient.getLevels().get("luck"));
        assertTrue(InternalAttributesClient.getXp().values().stream().allMatch(xp -> xp == 0.0));
        assertEquals(9, InternalAttributesClient.getXp().size());
    }

    @Test
    @Order(2)
    void theXpCurveCountsLevelsAboveTheBase() {
        // Strength level 13, three above its base of 10, needs 800, the same as level 3 of a name
        // the config does not know; level 4, under the base, needs 100.
        assertEquals(800.0, ConfigLoader.internalXpRequired("strength", 13), 1e-9);
        assertEquals(100.0, ConfigLoader.internalXpRequired("strength", 4), 1e-9);
        assertEquals(800.0, ConfigLoader.internalXpRequired("unknown", 3), 1e-9);
    }

    @Test
    @Order(3)
    void valuesAreClampedMissingAttributesFilledAndUnknownXpSourcesDropped() throws Exception {
        // Every value here is out of range or unknown: a negative base, a max of 0, a curve and
        // divisor of 0, an ability mana not in the defaults, and XP sources naming arcane.
        Game.write(dir, "internal_attributes.json", """
                {"_schema_version": 3, "enable_internal_attributes": true,
                 "level_curve": {"base_xp": 0, "exponent": 0}, "kill_health_divisor": 0,
                 "attributes": {"strength": {"base_level": -5, "max_level": 0}, "mana": {}},
                 "xp_sources": {"kill": {"strength": 5, "arcane": 1}, "pray": {"arcane": 2}}}""");
        host.handle("/damageoverhaul reload");
        // A base of -5 rises to 0 and a max of 0 rises to 1; mana, given nothing, gets a max of
        // 100.
        assertEquals(0, ConfigLoader.getInternalBaseLevel("strength"));
        assertEquals(1, ConfigLoader.getInternalMaxLevel("strength"));
        assertEquals(100, ConfigLoader.getInternalMaxLevel("mana"));
        // Nine defaults plus mana; luck and the other names missing from the file are added back.
        assertEquals(10, ConfigLoader.getInternalAttributeNames().size());
        // Zero base XP, exponent and divisor become 1.0, 0.1 and 1.0.
        assertEquals(1.0, ConfigLoader.getInternalLevelBaseXp());
        assertEquals(0.1, ConfigLoader.getInternalLevelExponent());
        assertEquals(1.0, ConfigLoader.getKillHealthDivisor());
        assertEquals(Map.of("strength", 5.0), ConfigLoader.getInternalXpSource("kill"));
        // pray names only arcane, so it is left empty and dropped from the saved file.
        assertTrue(ConfigLoader.getInternalXpSource("pray").isEmpty());
        List<String> log = ConfigLoader.getMigrationLog();
        assertTrue(log.contains("internal_attributes.json: attributes 自动补入缺失能力 'luck'"), log.toString());
        assertTrue(log.contains("internal_attributes.json: xp_sources.kill 引用未知能力 'arcane'，已移除"), log.toString());
        assertEquals(List.of("kill"), List.copyOf(Game.read(dir, "internal_attributes.json").getAsJsonObject("xp_sources").keySet()));
    }

    @Test
    @Order(4)
    void whenDisabledNothingIsSentAndTheClientKeepsWhatItHad() throws Exception {
        Map<String, Integer> before = InternalAttributesClient.getLevels();
        var root = Game.read(dir, "internal_attributes.json");
        root.addProperty("enable_internal_attributes", false);
        Game.write(dir, "internal_attributes.json", root.toString());
        host.handle("/damageoverhaul reload");
        host.join("Steve");
        // Steve's join sends nothing, so the client still holds the levels from the earlier sync.
        assertEquals(before, InternalAttributesClient.getLevels());
        assertTrue(Game.text(host.handle("/damageoverhaul status")).contains("内部属性=禁用"));
    }
}
