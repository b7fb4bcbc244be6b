/*
 * Covers equipment scaling: how each item's row is shaped into damage types by scaling attributes,
 * how corrections and letter grades come from attribute points, and the weapon-scaling tooltip
 * section. Tests run in annotation order, and the tooltip test is pushed last because its login
 * sync replaces the shared caches that the other tests read.
 */
package com.yourname.damageoverhaul;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.yourname.damageoverhaul.config.ConfigLoader;
import com.yourname.damageoverhaul.registry.ModMessages;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;

/** Equipment scaling: rows shaped to types x attributes, corrections, grades, and the tooltip section. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ScalingTest {
    @TempDir
    static Path dir;
    static Host host;

    @BeforeAll
    static void start() throws Exception {
        // The sword row names an undefined damage type, arcane, and under slashing an unknown
        // attribute, also arcane; the load drops and logs both.
        Game.write(dir, "weapon_scaling.json", """
                {"_schema_version": 3, "base_attributes": ["strength", "luck"],
                 "items": {"minecraft:iron_sword": {"slashing": {"strength": 0.05, "arcane": 1}, "arcane": {"strength": 1}}}}""");
        // The armor thresholds list A before S, and that order decides the armor grades asserted
        // below.
        Game.write(dir, "armor_scaling.json", """
                {"_schema_version": 3, "grade_thresholds": {"A": 0.3, "S": 0.5}, "items": {}}""");
        host = Host.start(dir);
    }

    @Test
    void rowsAreShapedToDamageTypesTimesAttributes() throws Exception {
        var attributes = Game.read(dir, "weapon_scaling.json").getAsJsonArray("base_attributes");
        // The two listed attributes come first and further entries are added up to nine, with
        // health third.
        assertEquals(9, attributes.size());
        assertEquals(List.of("strength", "luck", "health"), List.of(attributes.get(0).getAsString(),
                attributes.get(1).getAsString(), attributes.get(2).getAsString()));
        ConfigLoader.ScalingRow sword = ConfigLoader.getWeaponScalingRow("minecraft:iron_sword");
        // Each row is filled out to every damage type, in list order, and to every attribute, with
        // missing cells set to 0.
        assertEquals(ConfigLoader.getDamageTypes(), List.copyOf(sword.multipliers.keySet()));
        assertEquals(9, sword.multipliers.get("fire").size());
        assertEquals(0.05f, sword.multipliers.get("slashing").get("strength"));
        assertEquals(0f, sword.multipliers.get("slashing").get("luck"));
        var saved = Game.read(dir, "weapon_scaling.json").getAsJsonObject("items");
        // The saved sword keeps eight types once arcane is removed, and iron_axe, which the file
        // never named, is added.
        assertEquals(8, saved.getAsJsonObject("minecraft:iron_sword").size());
        assertTrue(saved.has("minecraft:iron_axe"));
        List<String> log = ConfigLoader.getMigrationLog();
        assertTrue(log.contains("weapon_scaling.json: 物品 'minecraft:iron_sword' 引用未定义伤害类型 'arcane'，已移除"), log.toString());
        assertTrue(log.contains("weapon_scaling.json: 物品 'minecraft:iron_sword' 的 slashing 引用未知能力 'arcane'，已移除"), log.toString());
    }

    @Test
    void correctionsSkipZeroAndGradesTakeTheFirstThresholdReached() {
        ConfigLoader.ScalingRow sword = ConfigLoader.getWeaponScalingRow("minecraft:iron_sword");
        // A type's correction is the sum of points times multiplier: for slashing, 15 × 0.05 + 7 ×
        // 0 = 0.75, and -5 × 0.05 = -0.25; a type whose sum is 0 is left out, as the luck-only
        // case shows.
        assertEquals(Map.of("slashing", 0.75f), ConfigLoader.computeCorrections(sword, Map.of("strength", 15, "luck", 7)));
        assertEquals(Map.of("slashing", -0.25f), ConfigLoader.computeCorrections(sword, Map.of("strength", -5)));
        assertTrue(ConfigLoader.computeCorrections(sword, Map.of("luck", 7)).isEmpty());
        // Weapon grades: 0.75 maps to B and 0.1 maps to E, while 0 gets no grade.
        assertEquals("B", ConfigLoader.gradeFor(0.75, true));
        assertEquals("E", ConfigLoader.gradeFor(0.1, true));
        assertNull(ConfigLoader.gradeFor(0, true));
        // armor thresholds in file order: A (0.3) is reached before S (0.5)
        assertEquals("A", ConfigLoader.gradeFor(0.75, false));
        // At 0.2 neither armor threshold is reached, so there is no grade.
        assertNull(ConfigLoader.gradeFor(0.2, false));
    }

    @Test
    @Order(Integer.MAX_VALUE) // the login sync leaves only the non-zero rows in the shared caches
    void aClientWithPointsSeesTheWeaponGrade() {
        ServerPlayer alex = host.join("Alex");
        // The expected B (+75%) matches the grade and value of the 0.75 correction computed in the
        // previous test.
        ModMessages.CHANNEL.sendTo(new ModMessages.InternalAttributeSyncPacket(Map.of("strength", 25), Map.of()),
                alex.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
        List<String> lines = host.handle("tooltip minecraft:iron_sword");
        assertEquals(List.of("Weapon Scaling", "  Slashing B (+75%)"), lines.subList(lines.size() - 2, lines.size()));
    }
}
