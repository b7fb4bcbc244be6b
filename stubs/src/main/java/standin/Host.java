// Stand-in for the game and its loader (stubs/, see README): the host that plays the game's part.
package standin;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Fireball;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.RegisterEvent;

/**
 * Loads the mods found on the classpath into a small sample of vanilla content, fires what Forge
 * fires at start, then takes console lines: {@code /command}, {@code join <name>},
 * {@code <name>: /command}, {@code tooltip <item> [<enchantment> <level>]...}, {@code stop}.
 * Registries are static, so one process starts one host.
 */
public final class Host {
    private static final Pattern MOD_ID = Pattern.compile("^\\s*modId\\s*=\\s*\"([^\"]+)\"", Pattern.MULTILINE);

    private final MinecraftServer server = new MinecraftServer();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final Map<String, ServerPlayer> players = new LinkedHashMap<>();

    private Host() {}

    public static void main(String[] args) throws Exception {
        Host host = start(Paths.get(args.length > 0 ? args[0] : "run"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            host.handle(line.trim()).forEach(System.out::println);
        }
    }

    public static Host start(Path gameDir) throws Exception {
        FMLPaths.loadAbsolutePaths(gameDir);
        Host host = new Host();
        host.registerVanillaSample();
        ModList.get().add("minecraft");
        ModList.get().add("forge");
        IEventBus modBus = new EventBus();
        // All mods share one mod bus here and are constructed in classpath scan order, each with a
        // fresh FMLJavaModLoadingContext; Forge gives each mod its own bus.
        for (Class<?> modClass : findMods()) {
            ModList.get().add(modClass.getAnnotation(Mod.class).value());
            new FMLJavaModLoadingContext(modBus);
            modClass.getConstructor().newInstance();
        }
        // A single RegisterEvent is posted here, while Forge posts one for each registry.
        modBus.post(new RegisterEvent());
        modBus.post(new RegisterCapabilitiesEvent());
        modBus.post(new FMLCommonSetupEvent());
        modBus.post(new FMLClientSetupEvent());
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(host.server));
        // Forge posts RegisterCommandsEvent while loading server data, before ServerStartingEvent;
        // here it comes after.
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(host.dispatcher));
        return host;
    }

    public List<String> handle(String line) {
        if (line.isEmpty()) return List.of();
        if (line.startsWith("/")) return command(4, line);
        if (line.startsWith("join ")) {
            join(line.substring(5).trim());
            return List.of(line.substring(5).trim() + " joined the game");
        }
        if (line.startsWith("tooltip ")) {
            String[] words = line.substring(8).trim().split("\\s+");
            Map<ResourceLocation, Integer> enchantments = new LinkedHashMap<>();
            for (int i = 1; i + 1 < words.length; i += 2) enchantments.put(new ResourceLocation(words[i]), Integer.parseInt(words[i + 1]));
            return tooltip(new ResourceLocation(words[0]), enchantments);
        }
        int colon = line.indexOf(": /");
        if (colon > 0 && players.containsKey(line.substring(0, colon))) return command(0, line.substring(colon + 2));
        return List.of("Unknown input: " + line);
    }

    /** A command typed at the given permission level (4 = server console, 0 = a player). */
    public List<String> command(int permissionLevel, String line) {
        List<String> out = new ArrayList<>();
        try {
            dispatcher.execute(line.substring(1), new CommandSourceStack(server, permissionLevel, out::add));
        } catch (CommandSyntaxException e) {
            out.add(e.getMessage());
        }
        return out;
    }

    /** Logs a player in; it becomes the client's player, and what it is sent reaches the client here. */
    public ServerPlayer join(String name) {
        ServerPlayer player = new ServerPlayer(server);
        players.put(name, player);
        // The client's player is the same ServerPlayer object, unlike the game, where the client
        // holds its own LocalPlayer.
        Minecraft.m_91087_().f_91074_ = player;
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    public List<String> tooltip(ResourceLocation itemId, Map<ResourceLocation, Integer> enchantments) {
        ItemStack stack = new ItemStack(BuiltInRegistries.f_257033_.m_7745_(itemId));
        for (Map.Entry<ResourceLocation, Integer> e : enchantments.entrySet()) {
            Enchantment enchantment = BuiltInRegistries.f_256876_.m_7745_(e.getKey());
            if (enchantment == null) return List.of("Unknown enchantment: " + e.getKey());
            stack.m_41663_(enchantment, e.getValue());
        }
        return tooltip(stack);
    }

    /** The lines the game shows (name, main-hand attack damage), then what ItemTooltipEvent adds. */
    public List<String> tooltip(ItemStack stack) {
        // Only the name and the main-hand attack damage are built here; the game's tooltip also
        // shows a "When in Main Hand:" header, attack speed and enchantment names.
        List<Component> lines = new ArrayList<>();
        lines.add(Component.m_237115_(stack.m_41720_().m_5524_()));
        Collection<AttributeModifier> damage = stack.m_41638_(EquipmentSlot.MAINHAND).get(Attributes.f_22281_);
        if (!damage.isEmpty()) {
            // A player's own attack damage is 1; the item's modifiers add to it.
            double total = 1 + damage.stream().mapToDouble(AttributeModifier::m_22218_).sum();
            lines.add(Component.m_237113_(" " + new DecimalFormat("#.##").format(total) + " Attack Damage"));
        }
        MinecraftForge.EVENT_BUS.post(new ItemTooltipEvent(stack, Minecraft.m_91087_().f_91074_, lines));
        return lines.stream().map(Component::getString).toList();
    }

    public MinecraftServer server() {
        return server;
    }

    /** The classes marked @Mod under each classpath root that holds a META-INF/mods.toml. */
    private static List<Class<?>> findMods() throws Exception {
        List<Class<?>> mods = new ArrayList<>();
        Enumeration<URL> tomls = Host.class.getClassLoader().getResources("META-INF/mods.toml");
        while (tomls.hasMoreElements()) {
            Path toml = Paths.get(tomls.nextElement().toURI());
            Path root = toml.getParent().getParent();
            Matcher ids = MOD_ID.matcher(Files.readString(toml));
            List<String> declared = new ArrayList<>();
            while (ids.find()) declared.add(ids.group(1));
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : files.filter(p -> p.toString().endsWith(".class")).toList()) {
                    String name = root.relativize(file).toString().replace('/', '.').replaceAll("\\.class$", "");
                    Class<?> type = Class.forName(name, false, Host.class.getClassLoader());
                    Mod mod = type.getAnnotation(Mod.class);
                    if (mod != null && declared.contains(mod.value())) mods.add(type);
                }
            }
        }
        return mods;
    }

    private void registerVanillaSample() {
        Registry<Item> items = BuiltInRegistries.f_257033_;
        items.register(new ResourceLocation("air"), Items.f_41852_);
        items.register(new ResourceLocation("iron_sword"), new SwordItem(5, new Item.Properties().m_41503_(250)));
        items.register(new ResourceLocation("iron_axe"), new AxeItem(8, new Item.Properties().m_41503_(250)));
        items.register(new ResourceLocation("iron_pickaxe"), new PickaxeItem(3, new Item.Properties().m_41503_(250)));
        items.register(new ResourceLocation("bow"), new BowItem(new Item.Properties().m_41503_(384)));
        items.register(new ResourceLocation("crossbow"), new CrossbowItem(new Item.Properties().m_41503_(465)));
        items.register(new ResourceLocation("trident"), new TridentItem(8, new Item.Properties().m_41503_(250)));
        items.register(new ResourceLocation("stick"), new Item(new Item.Properties()));
        TagKey<Item> arrows = TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("arrows"));
        // The arrows tag holds only arrow and spectral_arrow here; the vanilla tag also holds
        // tipped_arrow.
        items.bindTag(arrows, items.register(new ResourceLocation("arrow"), new Item(new Item.Properties())));
        items.bindTag(arrows, items.register(new ResourceLocation("spectral_arrow"), new Item(new Item.Properties())));
        items.register(new ResourceLocation("snowball"), new Item(new Item.Properties()));
        items.register(new ResourceLocation("iron_chestplate"),
                new ArmorItem(ArmorMaterials.IRON, ArmorItem.Type.CHESTPLATE, new Item.Properties().m_41503_(240)));
        items.register(new ResourceLocation("diamond_boots"),
                new ArmorItem(ArmorMaterials.DIAMOND, ArmorItem.Type.BOOTS, new Item.Properties().m_41503_(429)));
        items.register(new ResourceLocation("leather_helmet"),
                new ArmorItem(ArmorMaterials.LEATHER, ArmorItem.Type.HELMET, new Item.Properties().m_41503_(55)));

        Registry<EntityType<?>> entities = BuiltInRegistries.f_256780_;
        for (String mob : List.of("pig", "zombie", "creeper")) entities.register(new ResourceLocation(mob), new EntityType<>(Entity::new, Entity.class));
        entities.register(new ResourceLocation("arrow"), new EntityType<>(AbstractArrow::new, AbstractArrow.class));
        entities.register(new ResourceLocation("snowball"), new EntityType<>(ThrowableItemProjectile::new, ThrowableItemProjectile.class));
        entities.register(new ResourceLocation("fireball"), new EntityType<>(Fireball::new, Fireball.class));

        BuiltInRegistries.f_256951_.register(new ResourceLocation("generic.attack_damage"), Attributes.f_22281_);

        Registry<DamageType> damageTypes = server.m_206579_().add(Registries.f_268580_);
        damageType(damageTypes, "generic");
        damageType(damageTypes, "lava", "is_fire");
        damageType(damageTypes, "fall", "is_fall");
        damageType(damageTypes, "arrow", "is_projectile");
        damageType(damageTypes, "freeze", "is_freezing");
        damageType(damageTypes, "fireworks", "is_explosion", "is_projectile");
        damageType(damageTypes, "sonic_boom");
    }

    private static void damageType(Registry<DamageType> registry, String id, String... tags) {
        DamageType type = registry.register(new ResourceLocation(id), new DamageType());
        for (String tag : tags) registry.bindTag(TagKey.m_203882_(Registries.f_268580_, new ResourceLocation(tag)), type);
    }
}
