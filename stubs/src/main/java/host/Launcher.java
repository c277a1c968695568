// Host stand-in: plays the part of NeoForge's loader and a dedicated server's main loop, driven from a console.
package host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import com.mojang.authlib.GameProfile;

import dev.pelderex.arcanahub.ArcanaHub;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.Connection;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.status.ServerStatus;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.SkullBlockEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Starts one server (hub or world, as config/arcana-hub.toml says) with Arcana Hub loaded the way
 * NeoForge loads it, then reads console lines: see the README for the verbs.
 * Options: --dir FOLDER (server folder, default "run"), --port N (answers the status ping there),
 * --client NAME (client mode: an integrated server whose local player NAME is the stand-in client's).
 */
public final class Launcher {
    public final Path dir;
    public final IEventBus modBus = BusBuilder.builder().build();
    public final MinecraftServer server;
    /** The stand-in client in client mode (--client NAME), else null. */
    public final Client client;
    private StatusResponder status;
    private boolean ticking;
    private boolean stopped;

    private Launcher(Path dir, int port, String clientName) throws IOException {
        this.dir = dir.toAbsolutePath();
        Files.createDirectories(this.dir);
        FMLPaths.setGameDir(this.dir);
        Files.createDirectories(FMLPaths.CONFIGDIR.get());
        ModList.get().add(ArcanaHub.ID);
        // The other mods Arcana Hub reaches, as stand-ins: Arcana (its payloads and listeners too), Vanishmod, AntiXray.
        for (String mod : new String[] {"arcana", "vmod", "antixray"}) ModList.get().add(mod);
        dev.arcana.Arcana.load(modBus);
        BuiltInRegistries.bootStrap();
        if (clientName != null && !"CLIENT".equalsIgnoreCase(System.getProperty("arcanahub.dist"))) {
            // The agent picks the client mixins from this property before any class loads.
            throw new IllegalStateException("Client mode needs -Darcanahub.dist=CLIENT on the java command line (stubs/launch adds it)");
        }
        server = clientName == null ? new DedicatedServer(this.dir) : new IntegratedServer(this.dir);
        client = clientName == null ? null : new Client(this, clientName);
        SkullBlockEntity.setup(server.getProfileCache(), Runnable::run);
        server.setPort(port);
        load(client == null ? Dist.DEDICATED_SERVER : Dist.CLIENT);
        // Another mod of the pack: Cosmetic Armor's stand-in reads and writes its files at login and logout.
        NeoForge.EVENT_BUS.register(new lain.mods.cos.impl.InventoryManager());
        server.createLevels();
        NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        if (port > 0) status = new StatusResponder(port, () -> ServerStatus.toJson(server.getStatus()));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        System.out.println("Server started in " + this.dir + (port > 0 ? ", status on port " + port : ""));
        if (client != null) client.connect();
    }

    /** Boots a server in this process: the tests' entry, the same path as {@link #main}. */
    public static Launcher boot(Path dir, int port) throws IOException {
        return new Launcher(dir, port, null);
    }

    /** Boots in client mode (clientName not null): the local player of that name joins at the end. */
    public static Launcher boot(Path dir, int port, String clientName) throws IOException {
        return new Launcher(dir, port, clientName);
    }

    public static void main(String[] args) throws Exception {
        Path dir = Path.of("run");
        int port = 0;
        String client = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--dir" -> dir = Path.of(args[i + 1]);
                case "--port" -> port = Integer.parseInt(args[i + 1]);
                case "--client" -> client = args[i + 1];
                default -> throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        Launcher launcher = boot(dir, port, client);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException ignored) {
            }
            lines.add("stop");
        }, "Console");
        reader.setDaemon(true);
        reader.start();
        while (!launcher.stopped) {
            // Unlike a dedicated server, which ticks on its own about 20 times a second, nothing
            // ticks here unless a tick verb or "tick on" asks for it. With ticking off, the loop
            // blocks on the next console line. With it on, each pass waits up to 50 ms for a line
            // and then ticks once, so a burst of lines ticks faster than 20 a second.
            String line = launcher.ticking ? lines.poll(50, TimeUnit.MILLISECONDS) : lines.take();
            if (line != null) launcher.run(line);
            if (launcher.ticking && !launcher.stopped) launcher.tick();
        }
        System.exit(0);
    }

    // Loading

    private void load(Dist dist) throws IOException {
        ModContainer container = ModContainer.of(ArcanaHub.ID);
        new ArcanaHub(modBus, container, dist);
        // The configs the mod registered (its client settings) are read from the config folder.
        for (ModConfig config : container.getConfigs()) config.getSpec().load(FMLPaths.CONFIGDIR.get().resolve(config.getFileName()));
        for (Class<?> type : subscribers()) {
            EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
            // Only the annotation's dist list and bus are read here. Its modid is never compared
            // with the mod being loaded, as FML's own registration does.
            if (!Arrays.asList(subscriber.value()).contains(dist)) continue;
            (subscriber.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(type);
        }
        modBus.post(new RegisterPayloadHandlersEvent());
        if (dist == Dist.CLIENT) modBus.post(new FMLClientSetupEvent());
    }

    /** The mod's classes annotated @EventBusSubscriber, found by reading class files as FML's scan does. */
    private static List<Class<?>> subscribers() throws IOException {
        Path root;
        try {
            root = Path.of(ArcanaHub.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
        List<Class<?>> found = new ArrayList<>();
        try (var fs = Files.isDirectory(root) ? null : java.nio.file.FileSystems.newFileSystem(root);
             Stream<Path> files = Files.walk(fs == null ? root : fs.getPath("/"))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                String name = (fs == null ? root.relativize(file) : file).toString().replace('\\', '/').replaceFirst("^/", "");
                if (!name.startsWith("dev/pelderex/arcanahub/") || !name.endsWith(".class") || name.contains("/mixin/")) continue;
                if (!annotated(Files.readAllBytes(file))) continue;
                try {
                    found.add(Class.forName(name.substring(0, name.length() - 6).replace('/', '.')));
                } catch (ClassNotFoundException e) {
                    throw new IOException(e);
                }
            }
        }
        return found;
    }

    private static boolean annotated(byte[] bytes) {
        boolean[] seen = {false};
        new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public org.objectweb.asm.AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                if (descriptor.equals("Lnet/neoforged/fml/common/EventBusSubscriber;")) seen[0] = true;
                return null;
            }
        }, ClassReader.SKIP_CODE);
        return seen[0];
    }

    // The server's life

    public void tick() {
        // The server tick and both tick events get a hasTime supplier fixed at true, where the
        // real server loop reports whether the current tick still has time left.
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(() -> true, server));
        server.tickServer(() -> true);
        for (ServerPlayer player : List.copyOf(server.getPlayerList().getPlayers())) {
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(player));
            // Between the Pre and Post events only the tick count moves. The rest of a real player
            // tick (movement, effects, inventory and the like) never runs here.
            player.tickCount++; // the player's own tick count, as its tick advances it
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(() -> true, server));
        if (client != null) client.tick();
    }

    public void stop() throws IOException {
        if (stopped) return;
        stopped = true;
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        for (ServerPlayer player : List.copyOf(server.getPlayerList().getPlayers())) {
            player.connection.disconnect(Component.translatable("multiplayer.disconnect.server_shutdown"));
        }
        server.saveEverything(false, true, true);
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        if (status != null) status.close();
        System.out.println("Server stopped");
    }

    // The console

    /** Runs one console line; everything it causes is printed on standard output. */
    public void run(String line) {
        String[] words = line.trim().split("\\s+", 3);
        if (words[0].isEmpty() || words[0].startsWith("#")) return;
        try {
            switch (words[0]) {
                case "join" -> join(words[1], words.length > 2 && words[2].equals("vanilla"));
                case "leave" -> player(words[1]).connection.onDisconnect(new DisconnectionDetails(Component.translatable("multiplayer.disconnect.quitting")));
                case "console" -> server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), rest(words));
                case "op" -> server.getPlayerList().op(profile(words[1]), Integer.parseInt(words[2]));
                case "tick" -> tickVerb(words.length > 1 ? words[1] : "1");
                case "stop" -> stop();
                case "screen", "click", "type", "key", "close", "connect", "nametag" -> {
                    if (client == null) throw new IllegalStateException("Not in client mode (--client NAME)");
                    client.act(words[0], line.trim().substring(words[0].length()).trim());
                }
                case "give", "setblock", "blocktick", "explode", "piston", "dispense" ->
                        WorldVerbs.server(server, words[0], line.trim().split("\\s+", 2)[1].split("\\s+"));
                default -> act(player(words[0]), words.length > 1 ? words[1] : "", words.length > 2 ? words[2] : "");
            }
        } catch (RuntimeException | IOException | InterruptedException error) {
            System.out.println("! " + error);
        }
        // What the client sent during the line reaches the server now.
        if (client != null) client.flush();
    }

    private void tickVerb(String arg) throws InterruptedException {
        switch (arg) {
            case "on" -> ticking = true;
            case "off" -> ticking = false;
            default -> {
                if (arg.startsWith("wait")) {
                    // "tick wait:MS" ticks at 20 a second for MS milliseconds of real time.
                    long end = System.currentTimeMillis() + Long.parseLong(arg.substring(5));
                    while (System.currentTimeMillis() < end) {
                        tick();
                        Thread.sleep(50);
                    }
                } else {
                    for (int i = Integer.parseInt(arg); i > 0; i--) tick();
                }
            }
        }
    }

    private void act(ServerPlayer player, String verb, String args) {
        if (verb.startsWith("/")) {
            player.connection.performUnsignedChatCommand((verb + " " + args).trim().substring(1));
            return;
        }
        String[] a = args.isEmpty() ? new String[0] : args.split("\\s+");
        switch (verb) {
            case "chat" -> player.connection.handleChat(args);
            case "signed" -> {
                // The player's game says it signed the command's arguments (the stand-in signs nothing).
                String command = args.startsWith("/") ? args.substring(1) : args;
                java.util.Set<String> signed = new java.util.LinkedHashSet<>();
                server.getCommands().getDispatcher().parse(command, player.createCommandSourceStack()).getContext()
                        .getLastChild().getNodes().forEach(node -> {
                            if (node.getNode() instanceof com.mojang.brigadier.tree.ArgumentCommandNode<?, ?> argument) signed.add(argument.getName());
                        });
                player.connection.performSignedChatCommand(command, signed);
            }
            case "move" -> player.teleportTo(Double.parseDouble(a[0]), Double.parseDouble(a[1]), Double.parseDouble(a[2]));
            case "hurt" -> {
                float amount = a.length > 0 ? Float.parseFloat(a[0]) : 1;
                System.out.println(player.hurt(player.damageSources().generic(), amount)
                        ? player.getScoreboardName() + " took damage, health " + player.getHealth() : "damage refused");
            }
            case "attack" -> {
                Entity target = target(player, a[0]);
                float amount = a.length > 1 ? Float.parseFloat(a[1]) : 1;
                if (post(new AttackEntityEvent(player, target))) {
                    System.out.println("attack refused");
                } else {
                    boolean hurt = target instanceof LivingEntity living && living.hurt(player.damageSources().playerAttack(player), amount);
                    System.out.println(hurt ? "attack hit" : "attack allowed, no damage");
                }
            }
            case "interact" -> {
                Entity target = target(player, a[0]);
                System.out.println(post(new PlayerInteractEvent.EntityInteract(player, net.minecraft.world.InteractionHand.MAIN_HAND, target))
                        ? "interaction refused" : "interaction allowed");
            }
            case "trample" -> {
                BlockPos pos = new BlockPos(Integer.parseInt(a[0]), Integer.parseInt(a[1]), Integer.parseInt(a[2]));
                player.level().setBlockAndUpdate(pos, Blocks.FARMLAND.defaultBlockState());
                System.out.println(post(new BlockEvent.FarmlandTrampleEvent(player.level(), pos, Blocks.FARMLAND.defaultBlockState(), 1, player))
                        ? "trampling refused" : "trampling allowed");
            }
            case "select" -> {
                player.getInventory().selected = Integer.parseInt(a[0]);
                net.minecraft.world.item.ItemStack held = player.getInventory().getSelected();
                System.out.println(player.getScoreboardName() + " holds " + (held.isEmpty() ? "nothing" : held.getCount() + " " + held.getHoverName().getString()));
            }
            case "toss" -> {
                // The held stack leaves the slot, then the toss event: a cancelled toss loses the item, as in NeoForge.
                net.minecraft.world.item.ItemStack stack = player.getInventory().removeItem(player.getInventory().selected, Integer.MAX_VALUE);
                if (stack.isEmpty()) throw new IllegalStateException(player.getScoreboardName() + " holds nothing");
                net.minecraft.world.entity.item.ItemEntity item = new net.minecraft.world.entity.item.ItemEntity(player.level(), player.getX(), player.getY(), player.getZ(), stack);
                if (post(new net.neoforged.neoforge.event.entity.item.ItemTossEvent(item, player))) {
                    System.out.println("toss refused");
                } else {
                    player.level().addFreshEntity(item);
                    System.out.println("tossed " + stack.getCount() + " " + stack.getHoverName().getString());
                }
            }
            case "use", "sneak", "break", "place", "shoot", "die", "respawn", "goto", "light", "open" ->
                    WorldVerbs.player(server, player, verb, a, name -> target(player, name));
            case "arcana", "vanish", "knockout" -> ArcanaVerbs.run(player, verb, a);
            default -> throw new IllegalArgumentException("Unknown verb " + verb);
        }
    }

    /** Posts an event on the game bus and answers whether it ended cancelled. */
    private static boolean post(Event event) {
        NeoForge.EVENT_BUS.post(event);
        return event instanceof net.neoforged.bus.api.ICancellableEvent c && c.isCanceled();
    }

    /** Another online player, or a new entity of that type id (e.g. pig) beside the player. */
    private Entity target(ServerPlayer player, String name) {
        ServerPlayer other = server.getPlayerList().getPlayerByName(name);
        if (other != null) return other;
        Entity entity = BuiltInRegistries.ENTITY_TYPE
                .get(net.minecraft.resources.ResourceLocation.parse(name)).create(player.level());
        entity.setPos(player.getX() + 1, player.getY(), player.getZ());
        player.level().addFreshEntity(entity);
        return entity;
    }

    private void join(String name, boolean vanilla) {
        Connection connection = new Connection(name);
        if (!vanilla) connection.channels.addAll(NetworkRegistry.channels());
        join(name, connection, player -> {});
    }

    /** Logs a player in on this connection; loggingIn runs once the login is accepted, before the player is placed. Null when refused. */
    ServerPlayer join(String name, Connection connection, java.util.function.Consumer<ServerPlayer> loggingIn) {
        GameProfile profile = profile(name);
        Component refusal = server.getPlayerList().canPlayerLogin(new InetSocketAddress("127.0.0.1", 25565), profile);
        if (refusal != null) {
            System.out.println("-> " + name + ": login refused: " + refusal.getString());
            return null;
        }
        ServerPlayer player = new ServerPlayer(server, server.overworld(), profile);
        loggingIn.accept(player);
        server.getPlayerList().placeNewPlayer(connection, player);
        return player;
    }

    private GameProfile profile(String name) {
        ServerPlayer online = server.getPlayerList().getPlayerByName(name);
        if (online != null) return online.getGameProfile();
        // The textures property built below holds only the profile id and name, names no skin and
        // carries no signature, unlike the signed value the session service returns at a real
        // login.
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        // The login's session answer carries the player's skin as a "textures" property.
        profile.getProperties().put("textures", new com.mojang.authlib.properties.Property("textures", java.util.Base64.getEncoder()
                .encodeToString(("{\"profileId\":\"" + profile.getId() + "\",\"profileName\":\"" + name + "\"}").getBytes(StandardCharsets.UTF_8))));
        return profile;
    }

    private ServerPlayer player(String name) {
        return online(server, name);
    }

    /** The online player of that name; the console line fails without one. */
    static ServerPlayer online(MinecraftServer server, String name) {
        ServerPlayer player = server.getPlayerList().getPlayerByName(name);
        if (player == null) throw new IllegalArgumentException("No player " + name + " online");
        return player;
    }

    private static String rest(String[] words) {
        String text = String.join(" ", Arrays.copyOfRange(words, 1, words.length));
        return text.startsWith("/") ? text.substring(1) : text;
    }
}
