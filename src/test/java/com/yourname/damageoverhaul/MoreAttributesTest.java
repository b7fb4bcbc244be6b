/*
 * Checks that, once more_attributes is listed as loaded and two of its attributes are registered,
 * the mod takes its scaling columns and each player's points from those attributes and leaves the
 * internal attribute levels empty. Setup runs once, and every registration happens before
 * Host.start so that the start already sees them.
 */
package com.yourname.damageoverhaul;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.yourname.damageoverhaul.client.InternalAttributesClient;
import com.yourname.damageoverhaul.config.ConfigLoader;
import com.yourname.damageoverhaul.integration.MoreAttributesBridge;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraftforge.fml.ModList;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;

/** With more_attributes loaded its attributes supply the scaling columns and points; the internal system sleeps. */
class MoreAttributesTest {
    static final Attribute STRENGTH = new Attribute("attribute.name.more_attributes.strength", 10);

    @TempDir
    static Path dir;
    static Host host;

    @BeforeAll
    static void start() throws Exception {
        // Both the mod-list entry and the two registrations must come before Host.start, or the
        // start would not see more_attributes as loaded.
        ModList.get().add("more_attributes");
        BuiltInRegistries.f_256951_.register(new ResourceLocation("more_attributes", "strength"), STRENGTH);
        BuiltInRegistries.f_256951_.register(new ResourceLocation("more_attributes", "luck"), new Attribute("luck", 0));
        host = Host.start(dir);
    }

    @Test
    void namesAndPointsComeFromMoreAttributes() throws Exception {
        // The columns keep registration order, strength then luck, and base_attributes in
        // armor_scaling.json is rewritten to the same two entries.
        assertEquals(List.of("strength", "luck"), ConfigLoader.getScalingAttributes());
        assertEquals(2, Game.read(dir, "armor_scaling.json").getAsJsonArray("base_attributes").size());
        assertTrue(Game.text(host.handle("/damageoverhaul status")).contains("more_attributes=已装载(外部源), 内部属性=休眠"));
        ServerPlayer alex = host.join("Alex");
        // Alex joins with no internal levels, because the internal system stays dormant.
        assertTrue(InternalAttributesClient.getLevels().isEmpty());
        // STRENGTH was created with 10 and Alex is given 25, so the bridge is expected to report
        // 15 (25 - 10); luck is never set and reports 0.
        alex.m_21051_(STRENGTH).m_22100_(25);
        assertEquals(Map.of("strength", 15, "luck", 0), MoreAttributesBridge.getEffectivePoints(alex));
    }
}
