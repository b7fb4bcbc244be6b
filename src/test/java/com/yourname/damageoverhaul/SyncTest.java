/*
 * Checks that what the server sends to a client lands in the client state unchanged: the config
 * sync on login and later, and the internal attribute levels and experience. Server and client
 * read the same static ConfigLoader caches here, so the server's row count in setup is replaced
 * once Alex joins. The login test is ordered first so that it sees that sync before the other
 * tests overwrite the caches.
 */
package com.yourname.damageoverhaul;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.yourname.damageoverhaul.client.InternalAttributesClient;
import com.yourname.damageoverhaul.config.ConfigLoader;
import com.yourname.damageoverhaul.registry.ModMessages;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;

/** Jobs 8 and 9: what the server sends on login arrives on the client as it was sent. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SyncTest {
    static final Gson GSON = new Gson();
    /**
     * Has no namespace, so it names minecraft:iron_sword; its weapon entry is replaced in the
     * cache that gets sent.
     */
    static final ResourceLocation SWORD = new ResourceLocation("iron_sword");

    @TempDir
    static Path dir;
    static Host host;
    static ServerPlayer alex;

    @BeforeAll
    static void start() throws Exception {
        host = Host.start(dir);
        // the server keeps a zero row per weapon; only rows with a multiplier are sent
        assertEquals(6, ConfigLoader.getWeaponScalingCount());
        alex = host.join("Alex");
    }

    /**
     * Delivers a packet to Alex's connection as if from the server; the assertions right after
     * each call expect its effect to be applied already.
     */
    static void send(Object packet) {
        ModMessages.CHANNEL.sendTo(packet, alex.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
    }

    @Test
    @Order(1)
    void loginAppliesTheServerConfigOnTheClient() {
        // After login the client holds no scaling rows, because all six server rows are zero, yet
        // the nine attribute names and a strength level of 10 do arrive.
        assertEquals(0, ConfigLoader.getWeaponScalingCount());
        assertEquals(9, ConfigLoader.getScalingAttributes().size());
        assertEquals(10, InternalAttributesClient.getLevels().get("strength"));
    }

    @Test
    void theConfigPacketArrivesAsItWasSent() {
        // Starts from the current caches and changes one entry in several of them, so a match
        // afterwards shows that the packet carried the changes.
        var weapons = new LinkedHashMap<>(ConfigLoader.getWeaponCacheSnapshot());
        ConfigLoader.WeaponDistribution fire = new ConfigLoader.WeaponDistribution();
        fire.displayName = "Flame Sword";
        fire.damageDistribution = Map.of("fire", 1.0f);
        weapons.put(SWORD, fire);
        var projectiles = new LinkedHashMap<>(ConfigLoader.getProjectileCacheSnapshot());
        // The snowball has follow_default false, so under the sent global source weapon it should
        // resolve to projectile.
        projectiles.put(new ResourceLocation("snowball"), new ConfigLoader.ProjectileConfig(false, Map.of("blunt", 1.0f)));
        var display = new LinkedHashMap<>(ConfigLoader.getDisplayConfigSnapshot());
        display.put("show_mana_repair", false);
        var charms = Map.of("minecraft:stick", new ConfigLoader.ExternalCharmConfig("minecraft:stick", Map.of("fire", 0.2f), null));
        var effects = Map.of("fire", new ConfigLoader.MobEffectValues(1f, 2f, 0.3f, 0.4f));
        var mappings = Map.of(new ResourceLocation("stick"), new ConfigLoader.ProjectileItemMapping(new ResourceLocation("snowball"), true));
        List<String> types = List.of("slashing", "piercing", "fire");

        send(new ModMessages.ConfigSyncPacket(types, weapons, ConfigLoader.getArmorCacheSnapshot(), projectiles,
                ConfigLoader.getManaRepairCacheSnapshot(), "weapon", display, mappings, true, false, charms, false, effects,
                false, null, true, null, null));

        assertEquals(types, ConfigLoader.getDamageTypes());
        // Compared as Gson JSON, so values are checked rather than object identity or map class.
        assertEquals(GSON.toJson(weapons), GSON.toJson(ConfigLoader.getWeaponCacheSnapshot()));
        assertEquals(GSON.toJson(projectiles), GSON.toJson(ConfigLoader.getProjectileCacheSnapshot()));
        assertEquals(GSON.toJson(display), GSON.toJson(ConfigLoader.getDisplayConfigSnapshot()));
        assertEquals(GSON.toJson(effects), GSON.toJson(ConfigLoader.getMobEffectCacheSnapshot()));
        assertEquals("weapon", ConfigLoader.getRangedDamageSource());
        assertEquals("projectile", ConfigLoader.getRangedDamageSourceForProjectile(new ResourceLocation("snowball")));
        assertTrue(ConfigLoader.getProjectileMappingForItem(new ResourceLocation("stick")).replaceEntity);
        assertTrue(ConfigLoader.isAllowDangerousReplace());
        assertFalse(ConfigLoader.isExternalCharmsEnabled());
        assertFalse(ConfigLoader.isMobEffectsEnabled());
        assertFalse(ConfigLoader.isWeaponScalingEnabled());
        // null scaling maps arrive empty; an empty attribute list keeps the client's
        assertEquals(0, ConfigLoader.getWeaponScalingCount() + ConfigLoader.getArmorScalingCount());
        assertEquals(9, ConfigLoader.getScalingAttributes().size());
        // The fourth tooltip line shows the sent distribution: all 6 attack damage as fire.
        assertEquals(List.of("  Fire 6.0 (100%)"), host.handle("tooltip minecraft:iron_sword").subList(3, 4));
    }

    @Test
    void theInternalAttributesPacketArrivesAsItWasSent() {
        send(new ModMessages.InternalAttributeSyncPacket(Map.of("strength", 25), Map.of("strength", 12.5)));
        assertEquals(Map.of("strength", 25), InternalAttributesClient.getLevels());
        assertEquals(Map.of("strength", 12.5), InternalAttributesClient.getXp());
        // Null maps clear both client maps rather than keeping the earlier 25 and 12.5.
        send(new ModMessages.InternalAttributeSyncPacket(null, null));
        assertTrue(InternalAttributesClient.getLevels().isEmpty() && InternalAttributesClient.getXp().isEmpty());
    }
}
