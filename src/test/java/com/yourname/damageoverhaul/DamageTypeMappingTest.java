/*
 * Checks the damage-type mapping config on a host started from a hand-written schema 1 file. It
 * tests that the file is migrated and saved, and that registry types with no entry are filled by
 * the inference rules in file order, with the catch-all last. It also tests that a damage source
 * resolves by exact id before any tag entry. The file is written once before the host starts, so
 * all three tests read the state that start produced. The last test also registers a new damage
 * type in the live registry.
 */
package com.yourname.damageoverhaul;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.yourname.damageoverhaul.config.ConfigLoader;
import java.nio.file.Path;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;

/** Job 3: a v1 mappings file, the registry scan by tag rules, and lookups by id then tag. */
class DamageTypeMappingTest {
    @TempDir
    static Path dir;
    static Host host;

    @BeforeAll
    static void start() throws Exception {
        // The file mixes plain strings, mixed shares and tag keys; arcane is not a known type, so
        // acid is dropped and the fall tag keeps only its blunt half.
        Game.write(dir, "damage_type_mappings.json", """
                {"_schema_version": 1, "auto_infer_enabled": true,
                 "auto_infer_rules": {"#minecraft:is_projectile": "piercing", "#minecraft:is_explosion": "blunt",
                                      "#minecraft:is_freezing": "magic", "*": "holy"},
                 "damage_type_mappings": {"#minecraft:is_projectile": "piercing",
                                          "minecraft:arrow": {"piercing": 0.5, "fire": 0.5},
                                          "minecraft:lava": "fire", "examplemod:acid": "arcane",
                                          "#minecraft:is_fall": {"blunt": 0.5, "arcane": 0.5}}}""");
        host = Host.start(dir);
    }

    /**
     * Builds a source for the registered DamageType whose resource location equals id. orElseThrow
     * fails the test when none matches, and a bare id such as arrow lands in the minecraft
     * namespace.
     */
    static DamageSource source(String id) {
        Registry<DamageType> registry = host.server().m_206579_().m_175515_(Registries.f_268580_);
        Holder<DamageType> holder = registry.m_203611_()
                .filter(h -> h.m_203543_().get().m_135782_().equals(new ResourceLocation(id))).findFirst().orElseThrow();
        return new DamageSource(holder);
    }

    @Test
    void theV1FileIsMigratedAndSavedInTheCurrentForm() throws Exception {
        Map<String, Map<String, Float>> mappings = ConfigLoader.getDamageTypeMappings();
        assertEquals(Map.of("fire", 1.0f), mappings.get("minecraft:lava"));
        // The arcane half is removed and the blunt half stays at 0.5, not rescaled to 1.
        assertEquals(Map.of("blunt", 0.5f), mappings.get("#minecraft:is_fall"));
        assertFalse(mappings.containsKey("examplemod:acid"));
        JsonObject saved = Game.read(dir, "damage_type_mappings.json").getAsJsonObject("damage_type_mappings");
        // The saved file keeps a single-type mapping as a plain string.
        assertEquals("fire", saved.get("minecraft:lava").getAsString());
        assertEquals(0.5f, saved.getAsJsonObject("#minecraft:is_fall").get("blunt").getAsFloat());
        assertFalse(saved.has("examplemod:acid"));
        assertTrue(ConfigLoader.getMigrationLog().contains("damage_type_mappings.json: 迁移 minecraft:lava 从 String→混合分布格式"));
        assertTrue(ConfigLoader.getMigrationLog().contains("damage_type_mappings.json: 映射 examplemod:acid -> arcane 的目标伤害类型不存在，已跳过"));
    }

    @Test
    void unmappedRegistryTypesFollowTheRulesInOrderThenTheFallback() {
        Map<String, Map<String, Float>> mappings = ConfigLoader.getDamageTypeMappings();
        // freeze has no entry in the file, so the is_freezing rule gives magic.
        assertEquals(Map.of("magic", 1.0f), mappings.get("minecraft:freeze"));
        // tagged is_explosion and is_projectile: the rule listed first wins
        assertEquals(Map.of("piercing", 1.0f), mappings.get("minecraft:fireworks"));
        // sonic_boom carries none of the three tags, so the * fallback gives holy.
        assertEquals(Map.of("holy", 1.0f), mappings.get("minecraft:sonic_boom"));
        // built-in defaults missing from the file were added before the scan
        assertEquals(Map.of("blunt", 1.0f), mappings.get("minecraft:fall"));
    }

    @Test
    void aSourceTakesItsExactIdFirstThenTheFirstTagInFileOrder() {
        // The exact arrow entry wins over the is_projectile tag entry.
        assertEquals(Map.of("piercing", 0.5f, "fire", 0.5f), ConfigLoader.getMappedDamageDistribution(source("arrow")));
        // The two shares tie at 0.5, and the expected type is piercing, the first in the arrow
        // entry.
        assertEquals("piercing", ConfigLoader.getMappedDamageType(source("arrow")));
        Registry<DamageType> registry = host.server().m_206579_().m_175515_(Registries.f_268580_);
        DamageType spike = registry.register(new ResourceLocation("examplemod", "spike"), new DamageType());
        // spike carries both tags; is_projectile comes first in the file's mappings, so its
        // piercing mapping is expected.
        registry.bindTag(TagKey.m_203882_(Registries.f_268580_, new ResourceLocation("is_fall")), spike);
        registry.bindTag(TagKey.m_203882_(Registries.f_268580_, new ResourceLocation("is_projectile")), spike);
        assertEquals(Map.of("piercing", 1.0f), ConfigLoader.getMappedDamageDistribution(source("examplemod:spike")));
    }
}
