/*
 * Appends this mod's damage-system sections to each item tooltip: weapon damage split, projectile
 * split, armor resistances, mana repair status, external charm bonuses and equipment scaling
 * grades. Each section is gated by its own ConfigLoader switch and reads config keyed by the
 * item's registry id. Where relevant, it folds in levels from the ModEnchantments maps. One local
 * flag, addedSection, is threaded through the sections in a fixed order so that every shown
 * section after the first gets a leading separator. Scaling grades depend on the client player's
 * points as reported by MoreAttributesBridge.
 */
package com.yourname.damageoverhaul.client;

import com.yourname.damageoverhaul.config.ConfigLoader;
import com.yourname.damageoverhaul.integration.MoreAttributesBridge;
import com.yourname.damageoverhaul.registry.ModComponents;
import com.yourname.damageoverhaul.registry.ModEnchantments;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Marked client-only, so it can run only where tooltips are built. It keeps no fields, so every
 * tooltip event is handled from scratch, and it acts only once an instance is registered on an
 * event bus.
 */
@OnlyIn(Dist.CLIENT)
public class TooltipHandler {

    /**
     * Sections are appended in this order: weapon, projectile, armor, mana, charm, scaling.
     * Reordering them changes which section is the first one and so skips its separator.
     */
    @SubscribeEvent
    public void onItemTooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        if (stack.m_41619_()) return;

        // The registry id keys every config lookup below, so without one the tooltip is left
        // exactly as the event supplied it.
        ResourceLocation itemId = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        if (itemId == null) return;

        List<Component> tooltip = event.getToolTip();
        // Tracks whether any section has been written yet, so a separator goes only between
        // sections and never before the first.
        boolean addedSection = false;

        // --- 武器分布展示 ---
        if (ConfigLoader.showWeaponDistribution()) {
            // A distribution stored on the stack takes precedence. The config entry for the item
            // id is used only when the stack has none or an empty one.
            Map<String, Float> distribution = ModComponents.getDamageDistribution(stack);
            if (distribution == null || distribution.isEmpty()) {
                ConfigLoader.WeaponDistribution wd = ConfigLoader.getWeaponDistribution(itemId);
                if (wd != null) distribution = wd.damageDistribution;
            }
            if (distribution != null && !distribution.isEmpty()) {
                // Base damage comes from mainhand attack-damage modifiers when any exist.
                // Otherwise it is read from text already in the tooltip, which yields -1 when
                // nothing matches. A non-positive base switches every line below to percent-only
                // output.
                boolean hasAttr = hasMainhandAttackDamage(stack);
                float baseDamage;
                if (hasAttr) {
                    baseDamage = getAttackDamage(stack);
                } else {
                    baseDamage = parseDamageFromTooltip(tooltip);
                }

                // Copied so the merges below never write into the stack's or the config's map.
                // Insertion order is kept, and since List.sort is stable, types with equal shares
                // stay in that order.
                Map<String, Float> finalDist = new LinkedHashMap<>(distribution);
                Map<String, Float> strikeBonus = new LinkedHashMap<>();

                Map<Enchantment, Integer> enchants = EnchantmentHelper.m_44831_(stack);

                // Each strike enchantment on the stack adds getRatioPerLevel() times its level to
                // its own damage type, creating the entry if the type was absent. For example, 0.1
                // per level at level 3 added to a 0.5 share gives 0.8. Shares are not rescaled
                // afterwards, so their sum can exceed 100%.
                for (var encEntry : ModEnchantments.STRIKE_ENCHANTMENTS.entrySet()) {
                    // Entries whose value resolves to nothing are skipped rather than looked up.
                    ModEnchantments.DamageTypeStrikeEnchantment ench = encEntry.getValue().orElse(null);
                    if (ench == null) continue;
                    int level = enchants.getOrDefault(ench, 0);
                    if (level <= 0) continue;
                    float bonus = ench.getRatioPerLevel() * level;
                    finalDist.merge(encEntry.getKey(), bonus, Float::sum);
                    // Only the enchantment part is recorded, so each line can show it separately
                    // and the title gets the enchanted suffix.
                    strikeBonus.put(encEntry.getKey(), bonus);
                }

                boolean hasStrike = !strikeBonus.isEmpty();

                if (addedSection) tooltip.add(Component.m_237119_());

                MutableComponent title = Component
                        .m_237115_("tooltip.damageoverhaul.title")
                        .m_130940_(ChatFormatting.GOLD);
                if (hasStrike) {
                    title = title.m_7220_(Component
                            .m_237115_("tooltip.damageoverhaul.enchanted_suffix")
                            .m_130940_(ChatFormatting.GREEN));
                }
                tooltip.add(title);

                List<Map.Entry<String, Float>> sorted = new ArrayList<>(finalDist.entrySet());
                // Descending by share, so the dominant damage type is listed first.
                sorted.sort((a, b) -> Float.compare(b.getValue(), a.getValue()));

                for (var entry : sorted) {
                    float ratio = entry.getValue();
                    // Types with zero or negative share get no line.
                    if (ratio <= 0) continue;
                    String typeName = entry.getKey();
                    // Shares are fractions, so 0.333 becomes 33.
                    int percent = Math.round(ratio * 100);
                    Float bonus = strikeBonus.get(typeName);

                    MutableComponent line = Component.m_237113_("  ")
                            .m_7220_(Component.m_237115_("damageoverhaul.type." + typeName)
                                    .m_130940_(ChatFormatting.YELLOW));

                    // With a base of 8.0 and a 0.75 share, the line reads "6.0 (75%)" in white and
                    // gray. Without a base it reads "(75%)" in aqua.
                    if (baseDamage > 0) {
                        line = line.m_7220_(Component.m_237113_(" "))
                                .m_7220_(Component.m_237113_(String.format("%.1f", baseDamage * ratio))
                                                .m_130940_(ChatFormatting.WHITE))
                                .m_7220_(Component.m_237113_(" (" + percent + "%)")
                                                .m_130940_(ChatFormatting.GRAY));
                    } else {
                        line = line.m_7220_(Component.m_237113_(" (" + percent + "%)")
                                .m_130940_(ChatFormatting.AQUA));
                    }

                    // The bonus is shown in the same unit as the line. With base 8.0 a 0.3 bonus
                    // shows "(+2.4)"; without a base it shows "(+30%)".
                    if (bonus != null && bonus > 0) {
                        MutableComponent bonusCmp;
                        if (baseDamage > 0) {
                            bonusCmp = Component.m_237113_(" (+" + String.format("%.1f", baseDamage * bonus) + ")");
                        } else {
                            bonusCmp = Component.m_237113_(" (+" + Math.round(bonus * 100) + "%)");
                        }
                        line = line.m_7220_(bonusCmp.m_130940_(ChatFormatting.GREEN));
                    }

                    tooltip.add(line);
                }
                addedSection = true;
            }
        }

        // --- 弹道分布展示 ---
        if (ConfigLoader.showProjectileDistribution()) {
            // The item is mapped to a projectile entity id. With no mapping, or a mapping without
            // an entity id, the item id itself is tried as the entity id.
            ConfigLoader.ProjectileItemMapping mapping = ConfigLoader.getProjectileMappingForItem(itemId);
            ResourceLocation projectileEntityId = mapping != null ? mapping.entityId : null;
            if (projectileEntityId == null) projectileEntityId = itemId;

            // A full projectile config for that entity wins over the separate distribution lookup.
            ConfigLoader.ProjectileConfig projCfg = ConfigLoader.getAllProjectileConfigs().get(projectileEntityId);
            Map<String, Float> projDist = projCfg != null
                    ? projCfg.damageDistribution
                    : ConfigLoader.getProjectileDistribution(projectileEntityId);

            // The replacement warning needs all three conditions: the mapping replaces the entity,
            // the target differs from the item, and dangerous replacement is allowed. It is shown
            // even if no distribution section follows.
            if (mapping != null && mapping.replaceEntity
                    && !mapping.entityId.equals(itemId)
                    && ConfigLoader.isAllowDangerousReplace()) {
                if (addedSection) tooltip.add(Component.m_237119_());
                tooltip.add(Component.m_237110_("tooltip.damageoverhaul.projectile_replace", mapping.entityId.toString())
                        .m_130940_(ChatFormatting.RED));
                addedSection = true;
            }

            if (projDist != null && !projDist.isEmpty()) {
                Map<String, Float> finalProjDist = new LinkedHashMap<>(projDist);
                Map<String, Float> projBonus = new LinkedHashMap<>();

                Map<Enchantment, Integer> projEnchants = EnchantmentHelper.m_44831_(stack);
                // Unlike melee strike, the projectile bonus is not linear in level. It is looked
                // up in a config table keyed by the level as a string, so level 2 reads key "2".
                // Missing or non-positive entries add nothing.
                Map<String, Float> bonusCfg = ConfigLoader.getProjectileStrikeBonusLevels();

                for (var encEntry : ModEnchantments.PROJECTILE_STRIKE_ENCHANTMENTS.entrySet()) {
                    ModEnchantments.DamageTypeProjectileStrikeEnchantment ench = encEntry.getValue().orElse(null);
                    if (ench == null) continue;
                    int level = projEnchants.getOrDefault(ench, 0);
                    if (level <= 0) continue;
                    Float bonus = bonusCfg.get(Integer.toString(level));
                    if (bonus == null || bonus <= 0) continue;
                    finalProjDist.merge(encEntry.getKey(), bonus, Float::sum);
                    projBonus.put(encEntry.getKey(), bonus);
                }

                boolean hasProjStrike = !projBonus.isEmpty();
                // Without at least one positive share every line would be skipped, so the title is
                // suppressed too.
                boolean hasNonZero = false;
                for (Float v : finalProjDist.values()) {
                    if (v != null && v > 0) { hasNonZero = true; break; }
                }

                if (hasNonZero) {
                    if (addedSection) tooltip.add(Component.m_237119_());

                    MutableComponent projTitle = Component
                            .m_237115_("tooltip.damageoverhaul.projectile_title")
                            .m_130940_(ChatFormatting.LIGHT_PURPLE);
                    if (hasProjStrike) {
                        projTitle = projTitle.m_7220_(Component
                                .m_237115_("tooltip.damageoverhaul.enchanted_suffix")
                                .m_130940_(ChatFormatting.GREEN));
                    }
                    tooltip.add(projTitle);

                    List<Map.Entry<String, Float>> sorted = new ArrayList<>(finalProjDist.entrySet());
                    sorted.sort((a, b) -> Float.compare(b.getValue(), a.getValue()));

                    for (var entry : sorted) {
                        float ratio = entry.getValue();
                        if (ratio <= 0) continue;
                        String typeName = entry.getKey();
                        int percent = Math.round(ratio * 100);
                        Float bonus = projBonus.get(typeName);

                        // Projectile lines show only the percentage, since no base damage is
                        // computed for projectiles here.
                        MutableComponent line = Component.m_237113_("  ")
                                .m_7220_(Component.m_237115_("damageoverhaul.type." + typeName)
                                        .m_130940_(ChatFormatting.YELLOW))
                                .m_7220_(Component.m_237113_(" "))
                                .m_7220_(Component.m_237113_(percent + "%")
                                        .m_130940_(ChatFormatting.AQUA));

                        if (bonus != null && bonus > 0) {
                            line = line.m_7220_(Component.m_237113_(" (+" + Math.round(bonus * 100) + "%)")
                                    .m_130940_(ChatFormatting.GREEN));
                        }
                        tooltip.add(line);
                    }
                    addedSection = true;
                }
            }
        }

        // --- 护甲抗性展示 ---
        if (ConfigLoader.showArmorResistance()) {
            // Resistances may be negative, which is why the non-zero test below uses != 0 rather
            // than > 0.
            ConfigLoader.ArmorResistance armor = ConfigLoader.getArmorResistance(itemId);
            if (armor != null && armor.resistances != null && !armor.resistances.isEmpty()) {
                Map<String, Float> finalResist = new LinkedHashMap<>(armor.resistances);
                Map<String, Float> protectBonus = new LinkedHashMap<>();

                Map<Enchantment, Integer> armorEnchants = EnchantmentHelper.m_44831_(stack);

                for (var encEntry : ModEnchantments.PROTECTION_ENCHANTMENTS.entrySet()) {
                    ModEnchantments.DamageTypeProtectionEnchantment ench = encEntry.getValue().orElse(null);
                    if (ench == null) continue;
                    int level = armorEnchants.getOrDefault(ench, 0);
                    if (level <= 0) continue;
                    // Resistance values are already in percent units (they are printed with %.1f%%
                    // and not multiplied by 100). For example, 5.0 per level at level 2 adds 10.0.
                    float bonus = ench.getResistancePerLevel() * level;
                    finalResist.merge(encEntry.getKey(), bonus, Float::sum);
                    protectBonus.put(encEntry.getKey(), bonus);
                }

                boolean hasProtect = !protectBonus.isEmpty();
                boolean hasNonZero = false;
                for (Float v : finalResist.values()) {
                    if (v != null && v != 0) { hasNonZero = true; break; }
                }

                if (hasNonZero) {
                    if (addedSection) tooltip.add(Component.m_237119_());

                    MutableComponent armorTitle = Component
                            .m_237115_("tooltip.damageoverhaul.armor_title")
                            .m_130940_(ChatFormatting.AQUA);
                    if (hasProtect) {
                        armorTitle = armorTitle.m_7220_(Component
                                .m_237115_("tooltip.damageoverhaul.enchanted_suffix")
                                .m_130940_(ChatFormatting.GREEN));
                    }
                    tooltip.add(armorTitle);

                    List<Map.Entry<String, Float>> sorted = new ArrayList<>(finalResist.entrySet());
                    // Descending, so positive resistances come first and negative ones last.
                    sorted.sort((a, b) -> Float.compare(b.getValue(), a.getValue()));

                    for (var entry : sorted) {
                        float resist = entry.getValue();
                        if (resist == 0) continue;
                        String typeName = entry.getKey();
                        // Positive values get a "+" and red. Negative values keep the minus sign
                        // from the format and turn green, so -10 prints "-10.0%".
                        ChatFormatting color = resist > 0 ? ChatFormatting.RED : ChatFormatting.GREEN;
                        String sign = resist > 0 ? "+" : "";
                        Float bonus = protectBonus.get(typeName);

                        MutableComponent line = Component.m_237113_("  ")
                                .m_7220_(Component.m_237115_("damageoverhaul.type." + typeName)
                                        .m_130940_(ChatFormatting.YELLOW))
                                .m_7220_(Component.m_237113_(" ").m_130940_(ChatFormatting.GRAY))
                                .m_7220_(Component.m_237113_(sign + String.format("%.1f%%", resist))
                                        .m_130940_(color));

                        if (bonus != null && bonus != 0) {
                            // The bonus is always green, whatever its sign. Only positive bonuses
                            // get an explicit "+".
                            String bSign = bonus > 0 ? "+" : "";
                            line = line.m_7220_(Component.m_237113_(" (" + bSign + String.format("%.1f%%", bonus) + ")")
                                    .m_130940_(ChatFormatting.GREEN));
                        }
                        tooltip.add(line);
                    }
                    addedSection = true;
                }
            }
        }

        // --- 魔力修复展示 ---
        if (ConfigLoader.showManaRepair()) {
            // The title line shows the enabled or disabled status. The cost line, with
            // manaPerDurability as its argument, is added only when repair is enabled.
            ConfigLoader.ManaRepairEntry manaEntry = ConfigLoader.getManaRepairEntry(itemId);
            if (manaEntry != null) {
                if (addedSection) tooltip.add(Component.m_237119_());
                String statusKey = manaEntry.enabled ? "tooltip.damageoverhaul.mana_repair.enabled" : "tooltip.damageoverhaul.mana_repair.disabled";
                ChatFormatting statusColor = manaEntry.enabled ? ChatFormatting.GREEN : ChatFormatting.GRAY;
                tooltip.add(Component.m_237115_("tooltip.damageoverhaul.mana_repair.title")
                        .m_130940_(ChatFormatting.LIGHT_PURPLE)
                        .m_7220_(Component.m_237113_(" ").m_7220_(Component.m_237115_(statusKey).m_130940_(statusColor))));
                if (manaEntry.enabled) {
                    tooltip.add(Component.m_237113_("  ")
                            .m_7220_(Component.m_237110_("tooltip.damageoverhaul.mana_repair.cost", manaEntry.manaPerDurability)
                                    .m_130940_(ChatFormatting.GRAY)));
                }
            }
        }

        // --- 外部护符加成展示 ---
        if (ConfigLoader.showExternalCharmBonus()) {
            // Looked up by the id's string form rather than by the id object.
            ConfigLoader.ExternalCharmConfig ext = ConfigLoader.getExternalCharmConfig(itemId.toString());
            if (ext != null) {
                boolean hasAttack = !ext.attackBonuses.isEmpty();
                boolean hasDefense = !ext.defenseResistances.isEmpty();
                // The title is added if either map is non-empty, even if every value in it is
                // non-positive and no bonus line follows.
                if (hasAttack || hasDefense) {
                    if (addedSection) tooltip.add(Component.m_237119_());
                    tooltip.add(Component.m_237115_("tooltip.damageoverhaul.external_charm.title")
                            .m_130940_(ChatFormatting.GOLD));

                    // 攻击加成
                    List<Map.Entry<String, Float>> atkSorted = new ArrayList<>(ext.attackBonuses.entrySet());
                    atkSorted.sort((a, b) -> Float.compare(b.getValue(), a.getValue()));
                    boolean atkFirst = true;
                    // The first printed line uses the "attack" key and later lines use the
                    // "attack_cont" key. Skipped entries do not clear atkFirst, so the first
                    // visible line always carries the full label. A value of 0.15 prints "+15%".
                    for (var entry : atkSorted) {
                        if (entry.getValue() <= 0) continue;
                        MutableComponent line = Component.m_237113_("  ")
                                .m_7220_(Component.m_237115_(atkFirst
                                        ? "tooltip.damageoverhaul.external_charm.attack"
                                        : "tooltip.damageoverhaul.external_charm.attack_cont")
                                        .m_130940_(ChatFormatting.GRAY))
                                .m_7220_(Component.m_237113_(": "))
                                .m_7220_(Component.m_237115_("damageoverhaul.type." + entry.getKey())
                                        .m_130940_(ChatFormatting.YELLOW))
                                .m_7220_(Component.m_237113_(" +" + Math.round(entry.getValue() * 100) + "%")
                                        .m_130940_(ChatFormatting.RED));
                        tooltip.add(line);
                        atkFirst = false;
                    }

                    // 防御减伤
                    List<Map.Entry<String, Float>> defSorted = new ArrayList<>(ext.defenseResistances.entrySet());
                    defSorted.sort((a, b) -> Float.compare(b.getValue(), a.getValue()));
                    boolean defFirst = true;
                    // The same first/continuation labeling as the attack lines, using the defense
                    // keys and green values.
                    for (var entry : defSorted) {
                        if (entry.getValue() <= 0) continue;
                        MutableComponent line = Component.m_237113_("  ")
                                .m_7220_(Component.m_237115_(defFirst
                                        ? "tooltip.damageoverhaul.external_charm.defense"
                                        : "tooltip.damageoverhaul.external_charm.defense_cont")
                                        .m_130940_(ChatFormatting.GRAY))
                                .m_7220_(Component.m_237113_(": "))
                                .m_7220_(Component.m_237115_("damageoverhaul.type." + entry.getKey())
                                        .m_130940_(ChatFormatting.YELLOW))
                                .m_7220_(Component.m_237113_(" +" + Math.round(entry.getValue() * 100) + "%")
                                        .m_130940_(ChatFormatting.GREEN));
                        tooltip.add(line);
                        defFirst = false;
                    }
                    // The stacking-rule note closes every charm section that was shown.
                    tooltip.add(Component.m_237115_("tooltip.damageoverhaul.charm.stack_rule")
                            .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
                    addedSection = true;
                }
            }
        }

        // --- 装备评级展示 ---
        if (ConfigLoader.showEquipmentScaling() && MoreAttributesBridge.isScalingActive()) {
            Player clientPlayer = Minecraft.m_91087_().f_91074_;
            if (clientPlayer != null) {
                Map<String, Integer> points = MoreAttributesBridge.getEffectivePoints(clientPlayer);
                if (!points.isEmpty()) {
                    // 武器评级段
                    ConfigLoader.ScalingRow weaponRow = ConfigLoader.getWeaponScalingRow(itemId.toString());
                    if (weaponRow != null) {
                        // The OR keeps addedSection true once either scaling section is written.
                        // The armor call then sees the weapon result and adds its separator only
                        // if something preceded it.
                        addedSection |= appendScalingSection(tooltip, addedSection, weaponRow, points, true);
                    }
                    // 护甲评级段
                    ConfigLoader.ScalingRow armorRow = ConfigLoader.getArmorScalingRow(itemId.toString());
                    if (armorRow != null) {
                        addedSection |= appendScalingSection(tooltip, addedSection, armorRow, points, false);
                    }
                }
            }
        }
    }

    /**
     * 追加装备评级段到Tooltip
     */
    private boolean appendScalingSection(List<Component> tooltip, boolean alreadyHasSection,
                                          ConfigLoader.ScalingRow row, Map<String, Integer> points, boolean weapon) {
        // Only corrections that are positive and map to a grade are kept. The method returns false
        // without touching the tooltip when none qualify, so the caller's flag stays accurate.
        Map<String, Float> corrections = ConfigLoader.computeCorrections(row, points);
        List<Map.Entry<String, Float>> positive = new ArrayList<>();
        for (var e : corrections.entrySet()) {
            // Only corrections that reach a grade get a line, so a section never has a title alone.
            if (e.getValue() != null && e.getValue() > 0 && ConfigLoader.gradeFor(e.getValue(), weapon) != null) positive.add(e);
        }
        if (positive.isEmpty()) return false;
        // Descending by correction, so the strongest scaling is listed first.
        positive.sort((a, b) -> Float.compare(b.getValue(), a.getValue()));

        if (alreadyHasSection) tooltip.add(Component.m_237119_());
        tooltip.add(Component.m_237115_(weapon
                        ? "tooltip.damageoverhaul.scaling.weapon_title"
                        : "tooltip.damageoverhaul.scaling.armor_title")
                .m_130940_(weapon ? ChatFormatting.GOLD : ChatFormatting.AQUA));

        for (var e : positive) {
            String grade = ConfigLoader.gradeFor(e.getValue(), weapon);
            if (grade == null) continue;
            // Corrections are fractions: 0.125 becomes 12.5, and Math.round turns that into 13.
            int percent = Math.round(e.getValue() * 100);
            // Weapon corrections show as a red increase ("+") and armor corrections as a green
            // reduction ("-"). The stored value is positive in both cases.
            String sign = weapon ? "+" : "-";
            MutableComponent line = Component.m_237113_("  ")
                    .m_7220_(Component.m_237115_("damageoverhaul.type." + e.getKey())
                            .m_130940_(ChatFormatting.YELLOW))
                    .m_7220_(Component.m_237113_(" " + grade)
                            .m_130944_(gradeColor(grade), ChatFormatting.BOLD))
                    .m_7220_(Component.m_237113_(" (" + sign + percent + "%)")
                            .m_130940_(weapon ? ChatFormatting.RED : ChatFormatting.GREEN));
            tooltip.add(line);
        }
        return true;
    }

    /**
     * Maps the grade letters S through D to colors. Any other string, including lowercase letters,
     * falls back to gray.
     */
    private static ChatFormatting gradeColor(String grade) {
        switch (grade) {
            case "S": return ChatFormatting.GOLD;
            case "A": return ChatFormatting.DARK_RED;
            case "B": return ChatFormatting.YELLOW;
            case "C": return ChatFormatting.GREEN;
            case "D": return ChatFormatting.AQUA;
            default: return ChatFormatting.GRAY;
        }
    }

    /**
     * Starts from 1.0 and adds the value of every mainhand attack-damage modifier. A single
     * modifier of 6.0 gives 7.0. It is called only when hasMainhandAttackDamage returns true.
     */
    private float getAttackDamage(ItemStack stack) {
        float damage = 1.0f;
        var mods = stack.m_41638_(EquipmentSlot.MAINHAND);
        for (var mod : mods.get(Attributes.f_22281_)) {
            damage += mod.m_22218_();
        }
        return damage;
    }

    /**
     * Decides between attribute-based base damage and tooltip parsing. It is true when at least
     * one mainhand attack-damage modifier exists.
     */
    private boolean hasMainhandAttackDamage(ItemStack stack) {
        var mods = stack.m_41638_(EquipmentSlot.MAINHAND);
        return !mods.get(Attributes.f_22281_).isEmpty();
    }

    /**
     * Matches "damage" or its Chinese counterpart, case-insensitively, then an optional ASCII or
     * full-width colon, then a number with an optional decimal part. "Damage: 7.5" yields 7.5. A
     * line where the number comes before the word, such as "7 Attack Damage", does not match.
     */
    private static final Pattern TOOLTIP_DAMAGE_PATTERN =
            Pattern.compile("(?:伤害|damage)\\s*[:：]?\\s*([0-9]+(?:\\.[0-9]+)?)", Pattern.CASE_INSENSITIVE);

    /**
     * Scans lines in order. The first positive value from a line that is not melee is returned at
     * once. The first melee value is held as a fallback, and -1 means nothing was found. With
     * "Melee damage: 6" then "Ranged damage: 4", the result is 4.
     */
    private float parseDamageFromTooltip(List<Component> tooltip) {
        float fallback = -1.0f;
        for (Component line : tooltip) {
            String text = line.getString();
            if (text == null || text.isEmpty()) continue;
            String lower = text.toLowerCase();
            // A plain substring test skips most lines before the regex runs. Lowercasing affects
            // only the English check.
            if (!lower.contains("damage") && !text.contains("伤害")) continue;
            Matcher m = TOOLTIP_DAMAGE_PATTERN.matcher(text);
            if (m.find()) {
                try {
                    float v = Float.parseFloat(m.group(1));
                    // Zero values are ignored, so a later line can still supply the damage.
                    if (v <= 0) continue;
                    // 近战行只作为后备值，优先返回其他伤害行
                    boolean isMelee = lower.contains("melee") || text.contains("近战");
                    if (isMelee) {
                        if (fallback < 0) fallback = v;
                        continue;
                    }
                    return v;
                } catch (NumberFormatException ignored) {}
            }
        }
        return fallback;
    }
}
