/*
 * Wires the mod into Forge at construction. The mod bus gets the enchantment register, capability
 * registration, network setup and a client-only tooltip handler. The game bus gets config loading
 * on server start, command registration, capability attachment to entities and a login hook. No
 * listener here does the work itself; each hands off to the class that owns it, and on login the
 * config is sent before the internal attributes.
 */
package com.yourname.damageoverhaul;

import com.yourname.damageoverhaul.capability.InternalAttributesCapability;
import com.yourname.damageoverhaul.client.TooltipHandler;
import com.yourname.damageoverhaul.config.ConfigLoader;
import com.yourname.damageoverhaul.registry.ModEnchantments;
import com.yourname.damageoverhaul.registry.ModMessages;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 模组入口：只负责把各部分接到 Forge 的事件总线上。
 */
@Mod(DamageOverhaulMod.MOD_ID)
public class DamageOverhaulMod {

    public static final String MOD_ID = "damageoverhaul";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    public DamageOverhaulMod() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        // The enchantment families are registered for the damage types known at this point.
        ModEnchantments.ENCHANTMENTS.register(modBus);
        modBus.addListener(InternalAttributesCapability::register);
        modBus.addListener((FMLCommonSetupEvent event) -> ModMessages.register());
        // Tooltips exist only on the client, so the handler joins the Forge bus from client setup.
        modBus.addListener((FMLClientSetupEvent event) -> MinecraftForge.EVENT_BUS.register(new TooltipHandler()));

        IEventBus forgeBus = MinecraftForge.EVENT_BUS;
        forgeBus.addListener(ConfigLoader::onServerStarting);
        forgeBus.addListener(ConfigLoader::onRegisterCommands);
        // AttachCapabilitiesEvent is generic, so the listener is filtered to Entity; attach then
        // ignores every entity that is not a Player.
        forgeBus.addGenericListener(Entity.class, InternalAttributesCapability::attach);
        forgeBus.addListener((PlayerEvent.PlayerLoggedInEvent event) -> {
            // Only a ServerPlayer gets the two packets; for any other Player the event is ignored.
            if (event.getEntity() instanceof ServerPlayer player) {
                ModMessages.sendConfigToPlayer(player);
                ModMessages.sendInternalAttributesToPlayer(player);
            }
        });
    }
}
