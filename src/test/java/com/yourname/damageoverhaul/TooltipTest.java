/*
 * Renders item tooltips through the host and checks each section the mod adds: damage
 * distribution, resistances, projectile damage, enchantment bonuses and mana repair. It also
 * checks how a base damage is found when the item has no attack attribute. Alex joins in setup, so
 * the login sync has already reached the client, and the display-switch test is ordered last
 * because its reloads turn sections off for anything after it.
 */
package com.yourname.damageoverhaul;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;

/** Job 10: the tooltip sections a client sees, and how their lines are formed. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TooltipTest {
    @TempDir
    static Path dir;
    static Host host;

    @BeforeAll
    static void start() throws Exception {
        host = Host.start(dir);
        host.join("Alex");
    }

    static ItemStack stack(String id) {
        return new ItemStack(BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(id)));
    }

    /**
     * Posts the Forge tooltip event directly on a mutable list of the given lines, so the mod's
     * handler edits that list in place, and returns the text of every line.
     */
    static List<String> tooltip(ItemStack stack, String... gameLines) {
        List<Component> lines = new ArrayList<>();
        for (String line : gameLines) lines.add(Component.m_237113_(line));
        MinecraftForge.EVENT_BUS.post(new ItemTooltipEvent(stack, Minecraft.m_91087_().f_91074_, lines));
        return lines.stream().map(Component::getString).toList();
    }

    @Test
    void aSwordShowsItsSharesOfTheAttackDamageAndHidesZeroShares() {
        // The 6 attack damage splits 70/30 into 4.2 slashing and 1.8 piercing; types at 0 are not
        // listed.
        assertEquals(List.of("item.minecraft.iron_sword", " 6 Attack Damage", "Damage Distribution",
                "  Slashing 4.2 (70%)", "  Piercing 1.8 (30%)", "", "Mana Repair: Disabled"),
                host.handle("tooltip minecraft:iron_sword"));
    }

    @Test
    void enchantmentsAddTheirBonusToTheirType() {
        // strike_fire at level 3 adds 1.8 fire, which is shown as 30% of the 6 base.
        List<String> sword = host.handle("tooltip minecraft:iron_sword damageoverhaul:strike_fire 3");
        assertTrue(sword.contains("Damage Distribution (Enchanted)"), sword.toString());
        assertTrue(sword.contains("  Fire 1.8 (30%) (+1.8)"), sword.toString());

        // protect_magic at level 4 adds 10.0% to magic, and the unenchanted blunt value of 6.4
        // stays further down the list.
        List<String> chest = host.handle("tooltip minecraft:iron_chestplate damageoverhaul:protect_magic 4");
        assertEquals(List.of("Damage Resistance (Enchanted)", "  Magic +10.0% (+10.0%)"), chest.subList(1, 3));
        assertEquals("  Blunt +6.4%", chest.get(5), chest.toString());

        // projectile_strike_fire at level 2 adds 20% fire beside the arrow's 100% piercing, and
        // piercing is not rescaled.
        List<String> arrow = host.handle("tooltip minecraft:arrow damageoverhaul:projectile_strike_fire 2");
        assertEquals(List.of("Projectile Damage (Enchanted)", "  Piercing 100%", "  Fire 20% (+20%)"), arrow.subList(1, 4));
    }

    @Test
    void aDistributionStoredOnTheStackWinsOverTheConfig() {
        // A DamageDistribution compound on the stack's tag replaces the configured 70/30, so 0.6
        // and 0.4 of 6 give 3.6 fire and 2.4 holy.
        ItemStack sword = stack("minecraft:iron_sword");
        CompoundTag dist = new CompoundTag();
        dist.m_128350_("fire", 0.6f);
        dist.m_128350_("holy", 0.4f);
        sword.m_41784_().m_128365_("DamageDistribution", dist);
        List<String> lines = host.tooltip(sword);
        assertEquals(List.of("Damage Distribution", "  Fire 3.6 (60%)", "  Holy 2.4 (40%)"), lines.subList(2, 5));
    }

    @Test
    void withoutAnAttackDamageAttributeTheBaseComesFromTheTooltipText() {
        // A bow has no attack damage, so with only its own lines the entry shows a share but no
        // amount.
        assertEquals("  Piercing (100%)", host.handle("tooltip minecraft:bow").get(2));
        // When both lines are given, the ranged figure 9 wins over the melee 3; when only the
        // melee line is given, in its Chinese form, 3 is used.
        assertTrue(tooltip(stack("minecraft:bow"), "Bow", "Melee Damage: 3", "Ranged Damage: 9").contains("  Piercing 9.0 (100%)"));
        assertTrue(tooltip(stack("minecraft:bow"), "Bow", "近战伤害：3").contains("  Piercing 3.0 (100%)"));
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void eachSectionIsBehindItsDisplaySwitch() throws Exception {
        // Enabling mana repair for the iron axe at 30 per durability point makes both mana lines
        // appear after reload.
        JsonObject mana = Game.read(dir, "mana_repair_config.json");
        mana.getAsJsonObject("items").getAsJsonObject("minecraft:iron_axe").addProperty("enabled", true);
        mana.getAsJsonObject("items").getAsJsonObject("minecraft:iron_axe").addProperty("mana_per_durability", 30);
        Game.write(dir, "mana_repair_config.json", mana.toString());
        host.handle("/damageoverhaul reload");
        List<String> axe = host.handle("tooltip minecraft:iron_axe");
        assertTrue(axe.contains("Mana Repair: Enabled") && axe.contains("  30 mana per durability point"), axe.toString());

        JsonObject display = Game.read(dir, "display_config.json");
        // The key set is copied before the loop that writes into the same object, and each show_
        // key is set to false.
        for (String key : List.copyOf(display.keySet())) if (key.startsWith("show_")) display.addProperty(key, false);
        Game.write(dir, "display_config.json", display.toString());
        host.handle("/damageoverhaul reload");
        // With every switch off, only the game's own lines remain: name and attack damage for the
        // axe, and the name alone for the chestplate.
        assertEquals(List.of("item.minecraft.iron_axe", " 9 Attack Damage"), host.handle("tooltip minecraft:iron_axe"));
        assertEquals(List.of("item.minecraft.iron_chestplate"), host.handle("tooltip minecraft:iron_chestplate"));
        assertFalse(host.handle("tooltip minecraft:arrow").contains("Projectile Damage"));
    }
}
