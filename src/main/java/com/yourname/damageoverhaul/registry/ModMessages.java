/*
 * Sets up a versioned Forge network channel and two server-to-client packets. One packet carries a
 * player's internal attribute levels and XP; the other carries a snapshot of the server's
 * configuration. register() gives each packet type a numeric id in call order, and the send
 * methods build a packet from the capability or from ConfigLoader getters and send it to one
 * player. Each encode writes fields in a fixed order with count prefixes, and the matching decode
 * reads them back in exactly that order, so the two must change together. The handlers queue their
 * work with enqueueWork and then mark the packet handled.
 */
package com.yourname.damageoverhaul.registry;

import com.yourname.damageoverhaul.DamageOverhaulMod;
import com.yourname.damageoverhaul.capability.InternalAttributesCapability;
import com.yourname.damageoverhaul.client.InternalAttributesClient;
import com.yourname.damageoverhaul.config.ConfigLoader;
import com.yourname.damageoverhaul.integration.MoreAttributesBridge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * 模组网络消息注册中心
 * <p>包含两种数据包：
 * <ul>
 *   <li>{@link InternalAttributeSyncPacket} — 服务端 → 客户端，同步内部属性（等级 & XP）</li>
 *   <li>{@link ConfigSyncPacket} — 服务端 → 客户端，同步服务端配置参数</li>
 * </ul>
 */
public class ModMessages {

    /**
     * Both predicates below accept a peer only when its version string equals this one exactly, so
     * changing it makes peers with the old value refuse the channel.
     */
    private static final String PROTOCOL_VERSION = "1";

    /**
     * The client-side and server-side tests both use exact equality, so there is no range of
     * compatible versions.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation(DamageOverhaulMod.MOD_ID, "main"),
            () -> PROTOCOL_VERSION,
            PROTOCOL_VERSION::equals,
            PROTOCOL_VERSION::equals
    );

    /**
     * Counter used only by register(): each packet's id is its position in the call sequence, so
     * client and server must register in the same order; a second call would continue from 2.
     */
    private static int packetId = 0;

    /** 注册全部网络消息 */
    public static void register() {
        // Takes id 0. Swapping these two calls renumbers both packets, and a peer registering in
        // the other order would decode one packet type as the other.
        CHANNEL.registerMessage(packetId++, ConfigSyncPacket.class,
                ConfigSyncPacket::encode, ConfigSyncPacket::decode, ConfigSyncPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // Takes id 1; both registrations restrict the packet to the play-to-client direction.
        CHANNEL.registerMessage(packetId++, InternalAttributeSyncPacket.class,
                InternalAttributeSyncPacket::encode, InternalAttributeSyncPacket::decode,
                InternalAttributeSyncPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }

    /**
     * Sends the player's own level and XP maps, and returns without sending in three cases: the
     * two checks below, and a player without the capability.
     */
    public static void sendInternalAttributesToPlayer(ServerPlayer player) {
        // When the bridge reports present, nothing is sent from here, whatever the config flag
        // says.
        if (MoreAttributesBridge.isPresent()) return;
        if (!ConfigLoader.isInternalAttributesEnabled()) return;
        // ifPresent means an absent capability sends no packet and raises no error; the maps are
        // passed as returned by the capability.
        player.getCapability(InternalAttributesCapability.INTERNAL).ifPresent(internal ->
                CHANNEL.sendTo(
                        new InternalAttributeSyncPacket(internal.getLevels(), internal.getXpMap()),
                        player.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT));
    }

    /**
     * Puts every synced config section into one packet. The argument order must match the
     * constructor's parameters; several neighbours share a type (the scaling flags, the scaling
     * maps), so a swap would still compile.
     */
    public static void sendConfigToPlayer(ServerPlayer player) {
        CHANNEL.sendTo(new ConfigSyncPacket(
                ConfigLoader.getDamageTypes(),
                ConfigLoader.getWeaponCacheSnapshot(),
                ConfigLoader.getArmorCacheSnapshot(),
                ConfigLoader.getProjectileCacheSnapshot(),
                ConfigLoader.getManaRepairCacheSnapshot(),
                ConfigLoader.getRangedDamageSource(),
                ConfigLoader.getDisplayConfigSnapshot(),
                ConfigLoader.getProjItemMapSnapshot(),
                ConfigLoader.isAllowDangerousReplace(),
                ConfigLoader.isExternalCharmsEnabled(),
                ConfigLoader.getExternalCharmCacheSnapshot(),
                ConfigLoader.isMobEffectsEnabled(),
                ConfigLoader.getMobEffectCacheSnapshot(),
                ConfigLoader.isWeaponScalingEnabled(),
                ConfigLoader.getWeaponScalingSnapshot(),
                ConfigLoader.isArmorScalingEnabled(),
                ConfigLoader.getArmorScalingSnapshot(),
                ConfigLoader.getScalingAttributes()
        ), player.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
    }

    /**
     * Layout is an int count, then for each entry the key followed by that entry's float map in
     * writeFloatMap's format; readResourceLocationMap reads the same layout.
     */
    private static void writeResourceLocationMap(FriendlyByteBuf buf,
            Map<ResourceLocation, Map<String, Float>> map) {
        buf.writeInt(map.size());
        for (var e : map.entrySet()) {
            buf.m_130085_(e.getKey());
            writeFloatMap(buf, e.getValue());
        }
    }

    /**
     * LinkedHashMap keeps the entries in the order they were written, and a key repeated in the
     * buffer overwrites its earlier value.
     */
    private static Map<ResourceLocation, Map<String, Float>> readResourceLocationMap(FriendlyByteBuf buf) {
        int n = buf.readInt();
        Map<ResourceLocation, Map<String, Float>> result = new LinkedHashMap<>();
        for (int i = 0; i < n; i++) {
            ResourceLocation k = buf.m_130281_();
            Map<String, Float> v = readFloatMap(buf);
            result.put(k, v);
        }
        return result;
    }

    /**
     * Layout is an int count N, then N pairs of key string and 4-byte float; for example {"a":0.5}
     * writes 1, "a", 0.5f. A null map is written as count 0, so the reader gets an empty map, not
     * null.
     */
    private static void writeFloatMap(FriendlyByteBuf buf, Map<String, Float> map) {
        if (map == null) { buf.writeInt(0); return; }
        buf.writeInt(map.size());
        for (var e : map.entrySet()) {
            buf.m_130070_(e.getKey());
            buf.writeFloat(e.getValue());
        }
    }

    /**
     * Loops exactly as many times as the count says, so any layout mismatch earlier in the buffer
     * shifts every later read.
     */
    private static Map<String, Float> readFloatMap(FriendlyByteBuf buf) {
        int n = buf.readInt();
        Map<String, Float> r = new LinkedHashMap<>();
        for (int i = 0; i < n; i++) {
            String k = buf.m_130277_();
            float v = buf.readFloat();
            r.put(k, v);
        }
        return r;
    }

    /**
     * Two levels: the outer count, then for each item its key string, the inner count of types,
     * and for each type its key plus a float map. A null outer map becomes count 0. Only each
     * row's multipliers are sent, because the outer key serves as the row id.
     */
    private static void writeScalingMap(FriendlyByteBuf buf, Map<String, ConfigLoader.ScalingRow> map) {
        if (map == null) { buf.writeInt(0); return; }
        buf.writeInt(map.size());
        for (var e : map.entrySet()) {
            buf.m_130070_(e.getKey());
            Map<String, Map<String, Float>> multipliers = e.getValue().multipliers;
            buf.writeInt(multipliers.size());
            for (var te : multipliers.entrySet()) {
                buf.m_130070_(te.getKey());
                writeFloatMap(buf, te.getValue());
            }
        }
    }

    /**
     * For example {"x": multipliers {"t": {"a": 2.0}}} is read as 1, "x", 1, "t", 1, "a", 2.0 and
     * rebuilt as one row.
     */
    private static Map<String, ConfigLoader.ScalingRow> readScalingMap(FriendlyByteBuf buf) {
        int n = buf.readInt();
        Map<String, ConfigLoader.ScalingRow> r = new LinkedHashMap<>();
        for (int i = 0; i < n; i++) {
            String itemId = buf.m_130277_();
            int tn = buf.readInt();
            Map<String, Map<String, Float>> multipliers = new LinkedHashMap<>();
            for (int j = 0; j < tn; j++) {
                String type = buf.m_130277_();
                multipliers.put(type, readFloatMap(buf));
            }
            // The outer key becomes the row's id, so on the client a row's id always equals its
            // map key.
            r.put(itemId, new ConfigLoader.ScalingRow(itemId, multipliers));
        }
        return r;
    }

    // =====================================================================
    // 内部属性同步包（服务端 → 客户端）
    // =====================================================================

    public static class InternalAttributeSyncPacket {
        /**
         * Level per key, sent as a 4-byte int.
         */
        final Map<String, Integer> levels;
        /**
         * XP per key, sent as a double; encoded as its own section, so a key may appear in one map
         * and not the other.
         */
        final Map<String, Double> xp;

        /**
         * Stores references without copying, so the packet shares the caller's maps.
         */
        public InternalAttributeSyncPacket(Map<String, Integer> levels, Map<String, Double> xp) {
            this.levels = levels;
            this.xp = xp;
        }

        public static void encode(InternalAttributeSyncPacket pkt, FriendlyByteBuf buf) {
            // A null levels field is sent as count 0 and decoded as an empty map rather than null.
            Map<String, Integer> lv = pkt.levels == null ? Collections.emptyMap() : pkt.levels;
            buf.writeInt(lv.size());
            for (var e : lv.entrySet()) {
                buf.m_130070_(e.getKey());
                // Each entry is a key then an int; decode reads the same pair order.
                buf.writeInt(e.getValue());
            }
            // Same null handling as levels; the xp section always follows the levels section.
            Map<String, Double> xpMap = pkt.xp == null ? Collections.emptyMap() : pkt.xp;
            buf.writeInt(xpMap.size());
            for (var e : xpMap.entrySet()) {
                buf.m_130070_(e.getKey());
                buf.writeDouble(e.getValue());
            }
        }

        /**
         * Reads the levels count and entries, then the xp count and entries, mirroring encode;
         * both resulting maps are always non-null.
         */
        public static InternalAttributeSyncPacket decode(FriendlyByteBuf buf) {
            int ln = buf.readInt();
            Map<String, Integer> levels = new LinkedHashMap<>();
            // Java evaluates arguments left to right, so the key is read before its value,
            // matching the write order.
            for (int i = 0; i < ln; i++) levels.put(buf.m_130277_(), buf.readInt());
            int xn = buf.readInt();
            Map<String, Double> xp = new LinkedHashMap<>();
            for (int i = 0; i < xn; i++) xp.put(buf.m_130277_(), buf.readDouble());
            return new InternalAttributeSyncPacket(levels, xp);
        }

        /**
         * Runs when the packet arrives; the map update goes through enqueueWork so it runs on the
         * main game thread instead of the network thread.
         */
        public static void handle(InternalAttributeSyncPacket pkt, Supplier<NetworkEvent.Context> ctxSupplier) {
            NetworkEvent.Context ctx = ctxSupplier.get();
            ctx.enqueueWork(() ->
                    InternalAttributesClient.set(pkt.levels, pkt.xp));
            // Marks the packet handled at once, before the queued update has run.
            ctx.setPacketHandled(true);
        }
    }

    // =====================================================================
    // 配置同步包（服务端 → 客户端）
    // =====================================================================

    public static class ConfigSyncPacket {
        /** 伤害类型列表 */
        final List<String> damageTypes;

        // 武器伤害分配
        final Map<ResourceLocation, ConfigLoader.WeaponDistribution> weapons;
        // 护甲抗性
        final Map<ResourceLocation, ConfigLoader.ArmorResistance> armors;
        // 射弹配置
        final Map<ResourceLocation, ConfigLoader.ProjectileConfig> projectiles;
        // Mana 修复
        final Map<ResourceLocation, ConfigLoader.ManaRepairEntry> manaRepairs;
        // 远程武器默认伤害源
        final String rangedDamageSource;

        // 显示配置
        final Map<String, Boolean> displayConfig;
        // 弹药→实体映射
        final Map<ResourceLocation, ConfigLoader.ProjectileItemMapping> projItemMap;
        // dangerousReplace
        final boolean allowDangerousReplace;
        // 第三方饰品
        final boolean externalCharmsEnabled;
        /**
         * Keyed by item id string rather than ResourceLocation, unlike the weapon and armor maps;
         * decode also passes the key as the charm's id.
         */
        final Map<String, ConfigLoader.ExternalCharmConfig> externalCharms;
        // 药水效果
        final boolean mobEffectsEnabled;
        /**
         * Four per-level floats per key, sent in a fixed order: resist up, resist down, damage up,
         * damage down.
         */
        final Map<String, ConfigLoader.MobEffectValues> mobEffects;
        // 武器/盔甲属性补正
        final boolean weaponScalingEnabled;
        /**
         * Each section's enabled flag travels with its data, so rows are sent even when the flag
         * is false.
         */
        final Map<String, ConfigLoader.ScalingRow> weaponScaling;
        final boolean armorScalingEnabled;
        final Map<String, ConfigLoader.ScalingRow> armorScaling;
        /**
         * May be null on the sending side; encode writes a null list as count 0, and decode
         * returns an empty list.
         */
        final List<String> scalingAttributes;

        /**
         * Parameter order follows the wire order section by section, and decode calls this
         * constructor positionally.
         */
        public ConfigSyncPacket(List<String> damageTypes,
                                 Map<ResourceLocation, ConfigLoader.WeaponDistribution> weapons,
                                 Map<ResourceLocation, ConfigLoader.ArmorResistance> armors,
                                 Map<ResourceLocation, ConfigLoader.ProjectileConfig> projectiles,
                                 Map<ResourceLocation, ConfigLoader.ManaRepairEntry> manaRepairs,
                                 String rangedDamageSource,
                                 Map<String, Boolean> displayConfig,
                                 Map<ResourceLocation, ConfigLoader.ProjectileItemMapping> projItemMap,
                                 boolean allowDangerousReplace,
                                 boolean externalCharmsEnabled,
                                 Map<String, ConfigLoader.ExternalCharmConfig> externalCharms,
                                 boolean mobEffectsEnabled,
                                 Map<String, ConfigLoader.MobEffectValues> mobEffects,
                                 boolean weaponScalingEnabled,
                                 Map<String, ConfigLoader.ScalingRow> weaponScaling,
                                 boolean armorScalingEnabled,
                                 Map<String, ConfigLoader.ScalingRow> armorScaling,
                                 List<String> scalingAttributes) {
            // Fields are plain reference assignments, so the packet holds the same collections the
            // caller passed.
            this.damageTypes = damageTypes;
            this.weapons = weapons;
            this.armors = armors;
            this.projectiles = projectiles;
            this.manaRepairs = manaRepairs;
            this.rangedDamageSource = rangedDamageSource;
            this.displayConfig = displayConfig;
            this.projItemMap = projItemMap;
            this.allowDangerousReplace = allowDangerousReplace;
            this.externalCharmsEnabled = externalCharmsEnabled;
            this.externalCharms = externalCharms;
            this.mobEffectsEnabled = mobEffectsEnabled;
            this.mobEffects = mobEffects;
            this.weaponScalingEnabled = weaponScalingEnabled;
            this.weaponScaling = weaponScaling;
            this.armorScalingEnabled = armorScalingEnabled;
            this.armorScaling = armorScaling;
            this.scalingAttributes = scalingAttributes;
        }

        /**
         * Writes twelve sections in a fixed order; decode must read them in exactly this order,
         * and adding a field means changing both methods at the same position.
         */
        public static void encode(ConfigSyncPacket pkt, FriendlyByteBuf buf) {
            // 1. damageTypes
            buf.writeInt(pkt.damageTypes.size());
            // The count is written first, then each string.
            for (String s : pkt.damageTypes) buf.m_130070_(s);

            // 2. weapons (displayName + damageDistribution)
            buf.writeInt(pkt.weapons.size());
            for (var e : pkt.weapons.entrySet()) {
                buf.m_130085_(e.getKey());
                // A null display name is written as an empty string, and decode turns an empty
                // string back into null, so a name set to "" also arrives as null.
                buf.m_130070_(e.getValue().displayName == null ? "" : e.getValue().displayName);
                // A null distribution arrives on the client as an empty map.
                writeFloatMap(buf, e.getValue().damageDistribution);
            }

            // 3. armors (displayName + resistances)
            buf.writeInt(pkt.armors.size());
            for (var e : pkt.armors.entrySet()) {
                buf.m_130085_(e.getKey());
                // Same empty-string rule for display names as in the weapon section.
                buf.m_130070_(e.getValue().displayName == null ? "" : e.getValue().displayName);
                writeFloatMap(buf, e.getValue().resistances);
            }

            // 4. projectiles (followDefault + damageDistribution)
            buf.writeInt(pkt.projectiles.size());
            for (var e : pkt.projectiles.entrySet()) {
                buf.m_130085_(e.getKey());
                // The followDefault flag comes before the distribution map.
                buf.writeBoolean(e.getValue().followDefault);
                writeFloatMap(buf, e.getValue().damageDistribution);
            }

            // 5. manaRepairs
            buf.writeInt(pkt.manaRepairs.size());
            for (var e : pkt.manaRepairs.entrySet()) {
                buf.m_130085_(e.getKey());
                buf.writeBoolean(e.getValue().enabled);
                // The enabled flag, then the int manaPerDurability; this section has no float map.
                buf.writeInt(e.getValue().manaPerDurability);
            }

            // 6. rangedDamageSource
            buf.m_130070_(pkt.rangedDamageSource);

            // 7. displayConfig
            buf.writeInt(pkt.displayConfig.size());
            for (var e : pkt.displayConfig.entrySet()) {
                buf.m_130070_(e.getKey());
                // Each entry is a key string followed by its boolean.
                buf.writeBoolean(e.getValue());
            }

            // 8. projItemMap
            buf.writeInt(pkt.projItemMap.size());
            for (var e : pkt.projItemMap.entrySet()) {
                buf.m_130085_(e.getKey());
                // Each entry holds two ids, the item key and then the entity id, followed by the
                // replace flag.
                buf.m_130085_(e.getValue().entityId);
                buf.writeBoolean(e.getValue().replaceEntity);
            }

            // 9. allowDangerousReplace
            buf.writeBoolean(pkt.allowDangerousReplace);

            // 10. externalCharmsEnabled + charms
            buf.writeBoolean(pkt.externalCharmsEnabled);
            // The charm count follows the enabled flag, and entries are written even when the flag
            // is false.
            buf.writeInt(pkt.externalCharms.size());
            for (var e : pkt.externalCharms.entrySet()) {
                buf.m_130070_(e.getKey());
                // The attack map is written before the defense map; decode reads atk and then def
                // in the same order.
                writeFloatMap(buf, e.getValue().attackBonuses);
                writeFloatMap(buf, e.getValue().defenseResistances);
            }

            // 11. mobEffectsEnabled + mobEffects
            buf.writeBoolean(pkt.mobEffectsEnabled);
            buf.writeInt(pkt.mobEffects.size());
            for (var e : pkt.mobEffects.entrySet()) {
                buf.m_130070_(e.getKey());
                // Four floats in a fixed order, which decode passes straight to the
                // MobEffectValues constructor by position.
                buf.writeFloat(e.getValue().resistUpPerLevel);
                buf.writeFloat(e.getValue().resistDownPerLevel);
                buf.writeFloat(e.getValue().damageUpPerLevel);
                buf.writeFloat(e.getValue().damageDownPerLevel);
            }

            // 12. 补正数据
            buf.writeBoolean(pkt.weaponScalingEnabled);
            // Each scaling section is its flag followed by its map, weapon before armor.
            writeScalingMap(buf, pkt.weaponScaling);
            buf.writeBoolean(pkt.armorScalingEnabled);
            writeScalingMap(buf, pkt.armorScaling);
            // A null list writes 0 and no strings.
            buf.writeInt(pkt.scalingAttributes == null ? 0 : pkt.scalingAttributes.size());
            if (pkt.scalingAttributes != null) {
                for (String attr : pkt.scalingAttributes) buf.m_130070_(attr);
            }
        }

        /**
         * Reads the sections in encode's order, reusing n for each count; every collection in the
         * result is a fresh, non-null LinkedHashMap or ArrayList.
         */
        public static ConfigSyncPacket decode(FriendlyByteBuf buf) {
            int n = buf.readInt();
            List<String> damageTypes = new ArrayList<>();
            for (int i = 0; i < n; i++) damageTypes.add(buf.m_130277_());

            n = buf.readInt();
            Map<ResourceLocation, ConfigLoader.WeaponDistribution> weapons = new LinkedHashMap<>();
            for (int i = 0; i < n; i++) {
                ResourceLocation id = buf.m_130281_();
                String dn = buf.m_130277_();
                Map<String, Float> dist = readFloatMap(buf);
                ConfigLoader.WeaponDistribution wd = new ConfigLoader.WeaponDistribution();
                // An empty string maps back to null, undoing encode's null-to-empty substitution.
                wd.displayName = dn.isEmpty() ? null : dn;
                wd.damageDistribution = dist;
                weapons.put(id, wd);
            }

            n = buf.readInt();
            Map<ResourceLocation, ConfigLoader.ArmorResistance> armors = new LinkedHashMap<>();
            for (int i = 0; i < n; i++) {
                ResourceLocation id = buf.m_130281_();
                String dn = buf.m_130277_();
                Map<String, Float> res = readFloatMap(buf);
                ConfigLoader.ArmorResistance ar = new ConfigLoader.ArmorResistance();
                ar.displayName = dn.isEmpty() ? null : dn;
                ar.resistances = res;
                armors.put(id, ar);
            }

            n = buf.readInt();
            Map<ResourceLocation, ConfigLoader.ProjectileConfig> projectiles = new LinkedHashMap<>();
            for (int i = 0; i < n; i++) {
                ResourceLocation id = buf.m_130281_();
                boolean follow = buf.readBoolean();
                Map<String, Float> dist = readFloatMap(buf);
                // Constructor arguments follow the wire order: the flag, then the distribution.
                projectiles.put(id, new ConfigLoader.ProjectileConfig(follow, dist));
            }

            n = buf.readInt();
            Map<ResourceLocation, ConfigLoader.ManaRepairEntry> manaRepairs = new LinkedHashMap<>();
            for (int i = 0; i < n; i++) {
                ResourceLocation id = buf.m_130281_();
                boolean enabled = buf.readBoolean();
                int cost = buf.readInt();
                // cost is the int that encode wrote from manaPerDurability.
                manaRepairs.put(id, new ConfigLoader.ManaRepairEntry(enabled, cost));
            }

            // Read between manaRepairs and displayConfig, matching encode's step 6.
            String ranged = buf.m_130277_();

            n = buf.readInt();
            Map<String, Boolean> dc = new LinkedHashMap<>();
            // The key is read before its boolean because arguments evaluate left to right.
            for (int i = 0; i < n; i++) dc.put(buf.m_130277_(), buf.readBoolean());

            n = buf.readInt();
            Map<ResourceLocation, ConfigLoader.ProjectileItemMapping> projItemMap = new LinkedHashMap<>();
            for (int i = 0; i < n; i++) {
                ResourceLocation itemId = buf.m_130281_();
                ResourceLocation entityId = buf.m_130281_();
                boolean replace = buf.readBoolean();
                // The item id is the map key; the entity id and the replace flag go into the
                // mapping.
                projItemMap.put(itemId, new ConfigLoader.ProjectileItemMapping(entityId, replace));
            }

            // Two booleans in a row, dangerous-replace first and then the external charm flag,
            // followed by the charm count.
            boolean allowDangerous = buf.readBoolean();
            boolean extEnabled = buf.readBoolean();
            int extN = buf.readInt();
            Map<String, ConfigLoader.ExternalCharmConfig> externalCharms = new LinkedHashMap<>();
            for (int i = 0; i < extN; i++) {
                String itemId = buf.m_130277_();
                Map<String, Float> atk = readFloatMap(buf);
                Map<String, Float> def = readFloatMap(buf);
                // The key is also passed as the charm's id argument.
                externalCharms.put(itemId, new ConfigLoader.ExternalCharmConfig(itemId, atk, def));
            }

            boolean meEnabled = buf.readBoolean();
            int meN = buf.readInt();
            Map<String, ConfigLoader.MobEffectValues> mobEffects = new LinkedHashMap<>();
            for (int i = 0; i < meN; i++) {
                String type = buf.m_130277_();
                // The four reads evaluate left to right and yield resist up, resist down, damage
                // up and damage down in the order they were written.
                mobEffects.put(type, new ConfigLoader.MobEffectValues(
                        buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat()));
            }

            // Each flag is read right before its scaling map, matching step 12.
            boolean wsEnabled = buf.readBoolean();
            Map<String, ConfigLoader.ScalingRow> weaponScaling = readScalingMap(buf);
            boolean asEnabled = buf.readBoolean();
            Map<String, ConfigLoader.ScalingRow> armorScaling = readScalingMap(buf);
            // A null list on the sending side arrives here as an empty list.
            int saN = buf.readInt();
            List<String> scalingAttributes = new ArrayList<>();
            for (int i = 0; i < saN; i++) scalingAttributes.add(buf.m_130277_());

            // Arguments are positional in constructor order; adjacent booleans or same-typed maps
            // would still compile if swapped, so check them against the constructor.
            return new ConfigSyncPacket(
                    damageTypes, weapons, armors, projectiles, manaRepairs,
                    ranged, dc, projItemMap, allowDangerous,
                    extEnabled, externalCharms, meEnabled, mobEffects,
                    wsEnabled, weaponScaling, asEnabled, armorScaling, scalingAttributes);
        }

        /**
         * Applies the whole snapshot in one task queued on the main thread, then logs the size of
         * each section.
         */
        public static void handle(ConfigSyncPacket pkt, Supplier<NetworkEvent.Context> ctxSupplier) {
            NetworkEvent.Context ctx = ctxSupplier.get();
            ctx.enqueueWork(() -> {
                // Passes every field in constructor order, including the enabled flags, so the
                // client also receives the data of disabled sections.
                ConfigLoader.applySyncedConfig(
                        pkt.damageTypes, pkt.weapons, pkt.armors,
                        pkt.projectiles, pkt.manaRepairs, pkt.rangedDamageSource,
                        pkt.displayConfig, pkt.projItemMap, pkt.allowDangerousReplace,
                        pkt.externalCharmsEnabled, pkt.externalCharms,
                        pkt.mobEffectsEnabled, pkt.mobEffects,
                        pkt.weaponScalingEnabled, pkt.weaponScaling,
                        pkt.armorScalingEnabled, pkt.armorScaling,
                        pkt.scalingAttributes);
                // The logged sizes come from the decoded packet; decode never produces null
                // collections, so these size() calls need no null checks.
                DamageOverhaulMod.LOGGER.info("[ConfigSync] 已接收并应用服务端配置: 武器({}) 护甲({}) 射弹({}) Mana({}) damageTypes({}) 射弹映射({}) 第三方饰品({}) 药水效果({}) 武器补正({}) 盔甲补正({}) dangerousReplace={}",
                        pkt.weapons.size(), pkt.armors.size(), pkt.projectiles.size(), pkt.manaRepairs.size(),
                        pkt.damageTypes.size(), pkt.projItemMap.size(), pkt.externalCharms.size(), pkt.mobEffects.size(),
                        pkt.weaponScaling.size(), pkt.armorScaling.size(), pkt.allowDangerousReplace);
            });
            // Marks the packet handled right away, before the queued task runs.
            ctx.setPacketHandled(true);
        }
    }
}
