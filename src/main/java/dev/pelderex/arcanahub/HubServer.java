/*
 * Static event handlers that run this server either as the lobby (hub) or as one of the network's
 * world servers, chosen by HubConfig. Lifecycle handlers load the settings and shared network
 * files, log which hooks took effect, and clear per-player state when the server stops. The
 * post-tick handler rereads settings every 100 ticks and network files every 20, drives the other
 * features each tick, and in hub mode runs the lobby loop. Joining queues the menu's opening in
 * OPEN_AT, which the tick consumes and logout drops. The menu lists worlds from HubConfig with
 * HubStatus's live counts, and transfer hands players to another server by address.
 */
package dev.pelderex.arcanahub;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;

import dev.pelderex.arcanahub.claims.ClaimCommands;
import dev.pelderex.arcanahub.claims.Claims;
import dev.pelderex.arcanahub.link.StoreLinkCommand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.ClientboundTransferPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class HubServer {

    /** Game ticks a player waits before the menu opens on joining. */
    static final int OPEN_DELAY = 30;

    /**
     * Player UUID to the game time at which their menu should open; login fills it, the lobby tick
     * removes entries once due, logout removes one and stopping clears them all.
     */
    private static final Map<UUID, Long> OPEN_AT = new HashMap<>();

    /** The settings generation last read; -1 until the first read. */
    private static int settingsSeen = -1;

    private HubServer() {
    }

    // Lifecycle

    static void aboutToStart(ServerAboutToStartEvent event) {
        // Settings must load first, since readNetwork asks HubConfig whether this server is
        // networked.
        ArcanaHub.safe("reading the settings", HubConfig::load);
        // Forced read with no server yet, so ranks and punishments are loaded before anyone joins;
        // Announcements is skipped because the server is null.
        ArcanaHub.safe("reading the network folder", () -> readNetwork(null, true));
    }

    static void started(ServerStartedEvent event) {
        HubStatus.start();
        TabInfo.started();
        // Each of these log lines only reports whether a hook applied; none of them changes
        // behaviour.
        if (HubConfig.network()) {
            ArcanaHub.LOG.info("[Arcana Hub] Player files are written {}",
                    !HubConfig.asyncPlayerSaves() ? "on the server thread (asyncPlayerSaves = false)"
                            : PlayerSaves.hooked()
                            ? "off the server thread" + (PlayerSaves.cosmeticArmorHooked() ? ", Cosmetic Armor's too" : "")
                            : "on the server thread (Arcana Hub's hooks are not in Minecraft's code)");
        }
        if (HubConfig.network()) {
            ArcanaHub.LOG.info("[Arcana Hub] The autosave's chunks are saved {}",
                    !HubConfig.rollingChunkSaves() ? "all in its tick (rollingChunkSaves = false)"
                            : RollingChunkSaves.hooked()
                            ? "a few each tick after it, up to " + HubConfig.rollingSaveMillis() + " ms a tick"
                            : "all in its tick (Arcana Hub's hooks are not in Minecraft's code)");
        }
        if (ArcanaBridge.ready()) {
            ArcanaHub.LOG.info("[Arcana Hub] Arcana's shield guard {}",
                    ShieldBlockEntities.hooked() ? "no longer drops chests and signs while chunks load"
                            : "can still drop chests and signs while chunks load (Arcana Hub's hook is not in Arcana's code)");
        }
        if (HubConfig.network() && HubConfig.backgroundHeavenLandings() && ArcanaBridge.ready()) {
            ArcanaHub.LOG.info("[Arcana Hub] Leaving Heaven {}",
                    HeavenExits.hooked() ? "waits for the landing chunk to be made in the background"
                            : "stops the server while the landing chunk is made (Arcana Hub's hook is not in Arcana's code)");
        }
        ArcanaHub.safe("finishing blows", FinishingBlow::started);
        // The census line is logged only when spawning is spread over more than one tick.
        if (HubConfig.spawnInterval() > 1) {
            // The census hook adds a method ending in arcanaHub$census when it applied.
            boolean census = Arrays.stream(ServerChunkCache.class.getDeclaredMethods())
                    .anyMatch(m -> m.getName().endsWith("arcanaHub$census"));
            ArcanaHub.LOG.info("[Arcana Hub] Natural spawning every {} ticks; the spawn census is taken {}",
                    HubConfig.spawnInterval(),
                    census ? "only on those ticks" : "on every tick (its hook is not in Minecraft's code)");
        }
        // Everything below concerns the shared network folder and is skipped on a standalone
        // server.
        if (!HubConfig.network()) {
            return;
        }
        MinecraftServer server = event.getServer();
        ArcanaHub.safe("the command log", CommandLog::start);
        // Wraps the live dispatcher as well, alongside the wrap done in networkCommands at
        // registration.
        ArcanaHub.safe("staff command rules",
                () -> CommandAccess.wrap(server.getCommands().getDispatcher()));
        // These instanceof checks are how a missing mixin shows up; the server keeps running
        // either way and only logs the error.
        if (!(server instanceof Ranks.Levels)) {
            ArcanaHub.LOG.error("[Arcana Hub] Staff ranks cannot raise permission levels: a mixin did not apply");
        }
        if (!(server.getPlayerList() instanceof Moderation.Bans)) {
            ArcanaHub.LOG.error("[Arcana Hub] Network bans are not checked on joining: a mixin did not apply");
        }
        ArcanaHub.LOG.info(
                "[Arcana Hub] Network folder {}: {} staff; ranks, bans and mutes are shared with every server using it",
                Network.folder(), Ranks.count());
        if (HubConfig.hub()) {
            // Only the hub logs its lobby magic state.
            ArcanaHub.safe("the lobby's magic", () -> ArcanaHub.LOG.info(
                    "[Arcana Hub] Lobby magic: Air Dash {}, Silent Invocation {}",
                    LobbyMagic.active()
                            ? "open"
                            : (HubConfig.lobbyAirDash() ? "sealed (Arcana Hub's hooks are not all in Arcana's code)" : "off"),
                    LobbyMagic.silent() ? "kept on" : "off"));
        }
    }

    /**
     * Runs after stopping, so queued player files are written out once the server has stopped.
     */
    static void stopped(ServerStoppedEvent event) {
        // Waits for the last queued player files.
        ArcanaHub.safe("player saves", PlayerSaves::drain);
    }

    /**
     * Stops the status pinger and empties the per-player stores so a later start in the same
     * process begins clean.
     */
    static void stopping(ServerStoppingEvent event) {
        HubStatus.stop();
        OPEN_AT.clear();
        ModLock.clear();
        Travel.clear();
        BoardFigure.clear();
        ArcanaHub.safe("the command log", CommandLog::stop);
    }

    /**
     * Rereads the shared network files that changed; new settings or
     * {@code force} reread them all.
     */
    private static void readNetwork(MinecraftServer server, boolean force) {
        if (!HubConfig.network()) {
            return;
        }
        // A settings reload bumps the generation, say from 3 to 4; the mismatch makes
        // Network.forget drop what it remembered and forces both reloads below, as the first call
        // (seen = -1) always does.
        if (settingsSeen != HubConfig.generation()) {
            settingsSeen = HubConfig.generation();
            Network.forget();
            force = true;
        }
        // Uses | rather than || so Network.changed is still called when force is already true.
        if (Network.changed(Network.RANKS) | force) {
            Ranks.reload(server);
        }
        if (Network.changed(Network.PUNISHMENTS) | force) {
            Moderation.reload(server);
        }
        // Announcements are only polled from the tick, where a server exists.
        if (server != null) {
            Announcements.poll(server);
        }
    }

    // Joining

    static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Each step is wrapped in its own safe call so one failing feature does not stop the
            // rest of the join.
            ArcanaHub.safe("the modpack lock", () -> ModLock.login(player));
            if (HubConfig.network()) {
                // A /spec does not outlive a reconnect.
                ArcanaHub.safe("/spec", () -> Moderation.unspec(player));
            }
            ArcanaHub.safe("the tab list", () -> TabInfo.login(player));
            ArcanaHub.safe("a player arriving", () -> {
                if (HubConfig.hub()) {
                    // Players below permission level 2 are put in adventure mode; builders keep
                    // whatever mode they had.
                    if (!player.hasPermissions(2)) {
                        player.setGameMode(GameType.ADVENTURE);
                    }
                    // Everyone joining the lobby starts at the overworld's shared spawn.
                    toSpawn(player);
                    LobbyRules.give(player);
                    ArcanaHub.safe("the lobby's Air Dash and Silent Invocation",
                            () -> LobbyMagic.ensure(player));
                    player.sendSystemMessage(LobbyRules.hint());
                    ArcanaHub.safe("hardcore death bans", () -> WorldRules.greet(player));
                    // Sends the menu closed now; the tick opens it OPEN_DELAY ticks later.
                    menu(player, false);
                    // Joining at game time 1000 queues the menu for 1030; the lobby tick opens it
                    // on the first tick whose game time reaches 1030.
                    OPEN_AT.put(player.getUUID(), player.serverLevel().getGameTime() + OPEN_DELAY);
                } else if (HubConfig.world()) {
                    player.sendSystemMessage(Component
                            .literal("Welcome to " + HubConfig.worldName() + ". Type /hub to go back to the lobby.")
                            .withStyle(ChatFormatting.GOLD));
                }
            });
        }
    }

    static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Drops this player from every per-player store so nothing lingers for a UUID that is
        // offline.
        OPEN_AT.remove(event.getEntity().getUUID());
        LobbyRules.forget(event.getEntity().getUUID());
        DimensionGates.forget(event.getEntity().getUUID());
        SpawnProtection.forget(event.getEntity().getUUID());
        SeeAll.forget(event.getEntity().getUUID());
        ModLock.logout(event.getEntity().getUUID());
        BoardFigure.forget(event.getEntity().getUUID());
        Travel.forget(event.getEntity().getUUID());
        WorldRules.forget(event.getEntity().getUUID());
        Claims.forget(event.getEntity().getUUID());
        if (event.getEntity() instanceof ServerPlayer player) {
            // HeavenExits takes the player object, so it is only called when the entity is a
            // ServerPlayer.
            HeavenExits.forget(player);
        }
    }

    // The lobby loop

    static void tick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Settings are checked every 100 ticks, about five seconds at 20 ticks a second.
        if (server.getTickCount() % 100 == 0) {
            ArcanaHub.safe("reading the settings", HubConfig::reloadIfChanged);
        }
        // Checks the network files once a second.
        if (server.getTickCount() % 20 == 0) {
            ArcanaHub.safe("reading the network folder", () -> readNetwork(server, false));
        }
        // Offset by 50 so this work never falls on the same tick as the settings check at 0.
        if (server.getTickCount() % 100 == 50 && HubConfig.network()) {
            ArcanaHub.safe("staff command rules", () -> CommandAccess.tick(server));
        }
        // These run every tick on every server, hub or world.
        ArcanaHub.safe("sharing this server's players", () -> SeeAll.tick(server));
        ArcanaHub.safe("the All-Seeing waypoints", () -> SeeAll.watch(server));
        ArcanaHub.safe("the modpack lock", () -> ModLock.tick(server));
        ArcanaHub.safe("the EP board", () -> EpBoard.tick(server));
        ArcanaHub.safe("the tab list", () -> TabInfo.tick(server));

        if (HubConfig.world()) {
            ArcanaHub.safe("teleport countdowns", () -> Travel.tick(server));
        }

        // Everything below is lobby-only.
        if (!HubConfig.hub()) {
            return;
        }
        ArcanaHub.safe("the boards' figures", () -> BoardFigure.tick(server));
        ArcanaHub.safe("the lobby", () -> {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                Long due = OPEN_AT.get(player.getUUID());
                // Due is compared with the game time of the level the player is in now.
                if (due != null && player.serverLevel().getGameTime() >= due) {
                    OPEN_AT.remove(player.getUUID());
                    menu(player, true);
                }
                // No hunger in the lobby.
                if (server.getTickCount() % 20 == 0 && player.getFoodData().getFoodLevel() < 20) {
                    player.getFoodData().setFoodLevel(20);
                }
                // Offsets 10 and 30 keep these from landing on the tick the food check and other
                // periodic work use.
                if (server.getTickCount() % 20 == 10) {
                    LobbyRules.give(player);
                }
                if (server.getTickCount() % 100 == 30) {
                    ArcanaHub.safe("the lobby's Air Dash and Silent Invocation",
                            () -> LobbyMagic.ensure(player));
                }
                // Falling below the world goes back to spawn.
                if (player.getY() < player.serverLevel().getMinBuildHeight() - 8) {
                    toSpawn(player);
                }
            }
        });
    }

    // Lobby rules

    static void damage(LivingIncomingDamageEvent event) {
        // All damage to players in the lobby is cancelled; taking damage while below the minimum
        // build height also sends the player to spawn.
        if (HubConfig.hub() && event.getEntity() instanceof ServerPlayer player) {
            event.setCanceled(true);
            if (player.getY() < player.serverLevel().getMinBuildHeight()) {
                ArcanaHub.safe("the lobby", () -> toSpawn(player));
            }
        }
    }

    /**
     * Permission level 2 or higher counts as a builder; login, the entity rules and rankChanged
     * all use this threshold.
     */
    static boolean builder(ServerPlayer player) {
        return player.hasPermissions(2);
    }

    static void attack(AttackEntityEvent event) {
        if (HubConfig.hub() && event.getEntity() instanceof ServerPlayer player) {
            // Hits on other players are not cancelled here; only non-player targets are off limits
            // for non-builders.
            if (!(event.getTarget() instanceof Player) && !builder(player)) {
                event.setCanceled(true);
            }
        }
    }

    /** In the lobby, only builders may interact with entities other than players. */
    static void interact(PlayerInteractEvent.EntityInteract event) {
        if (HubConfig.hub() && event.getEntity() instanceof ServerPlayer player) {
            if (!(event.getTarget() instanceof Player) && !builder(player)) {
                event.setCanceled(true);
            }
        }
    }

    /**
     * The same rule as interact, for interactions at a point on the entity.
     */
    static void interactAt(PlayerInteractEvent.EntityInteractSpecific event) {
        if (HubConfig.hub() && event.getEntity() instanceof ServerPlayer player) {
            if (!(event.getTarget() instanceof Player) && !builder(player)) {
                event.setCanceled(true);
            }
        }
    }

    static void trample(BlockEvent.FarmlandTrampleEvent event) {
        // Cancels farmland trampling on the server side only.
        if (HubConfig.hub() && event.getLevel() instanceof Level level && !level.isClientSide()) {
            event.setCanceled(true);
        }
    }

    /**
     * A server changed someone's rank: keep their /spec honest (an ex-mod's
     * spectating must not outlive the mod) and play it safe in the lobby.
     */
    static void rankChanged(ServerPlayer player) {
        // Unspec runs first so that the watching check below sees the player's state after it.
        if (Moderation.watching(player) && !Moderation.staff(player)) {
            Moderation.unspec(player);
        }
        // A non-builder who is not spectating is put back in adventure mode, and only if they are
        // not already in it.
        if (HubConfig.hub() && !builder(player)
                && !Moderation.watching(player)
                && player.gameMode.getGameModeForPlayer() != GameType.ADVENTURE) {
            player.setGameMode(GameType.ADVENTURE);
        }
    }

    private static void toSpawn(ServerPlayer player) {
        ServerLevel level = player.server.overworld();
        BlockPos spawn = level.getSharedSpawnPos();
        // Adding 0.5 centres the player on the spawn block; pitch 0 faces level ahead.
        player.teleportTo(level, spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, level.getSharedSpawnAngle(), 0);
        // A fall in the void must not end in a fall on the spawn island.
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0;
    }

    // The menu

    static void menu(ServerPlayer player, boolean open) {
        // Clients without the menu channel get nothing; nothing is sent off the hub.
        if (!HubConfig.hub() || !player.connection.hasChannel(HubPackets.Menu.TYPE)) {
            return;
        }
        ArrayList<HubPackets.Entry> entries = new ArrayList<>();
        boolean staff = Moderation.staff(player);
        for (HubConfig.World w : HubConfig.worlds()) {
            // Staff worlds are listed only for staff.
            if (w.staff() && !staff) {
                continue;
            }
            HubStatus.Status status = HubStatus.of(w.id());
            // Staff worlds get a " (staff)" suffix; the counts come from HubStatus, which reports
            // offline with zeros until its first answer.
            entries.add(new HubPackets.Entry(w.id(),
                    w.staff() ? w.name() + " (staff)" : w.name(), w.description(),
                    status.online(), status.players(), status.max()));
        }
        // With open false the client receives the list without the menu opening, as at login and
        // after a refused join.
        HubPackets.send(player, new HubPackets.Menu(true, open, entries));
    }

    /** Sends a player to the world server with the given id. */
    static void join(ServerPlayer player, String id) {
        if (!HubConfig.hub()) {
            return;
        }
        HubConfig.World world = HubConfig.find(id);
        // An unknown id, and a staff world chosen by a non-staff player, are both ignored without
        // a message.
        if (world == null) {
            return;
        }
        if (!world.staff() || Moderation.staff(player)) {
            // The WorldRules refusal is checked before the server's status, so a refused player
            // hears only that refusal.
            Component banned = WorldRules.travelRefusal(world, player.getUUID());
            if (banned != null) {
                player.sendSystemMessage(banned);
                menu(player, false);
                return;
            }
            if (!HubStatus.of(id).online()) {
                player.sendSystemMessage(Component.literal(
                                world.name() + " is not up right now. Try again in a moment.")
                        .withStyle(ChatFormatting.RED));
                // Refreshes the menu with the current status.
                menu(player, false);
                return;
            }
            player.sendSystemMessage(Component
                    .literal("Sending you to " + world.name() + "...")
                    .withStyle(ChatFormatting.GOLD));
            // The transfer goes to the world's host and port, not its status host and port.
            transfer(player, world.host(), world.port());
        }
    }

    /** Back to the lobby, from any world server. */
    static void sendToHub(ServerPlayer player) {
        // Only world servers send players to the hub; anywhere else this does nothing.
        if (!HubConfig.world()) {
            return;
        }
        transfer(player, HubConfig.hubHost(), HubConfig.hubPort());
    }

    /**
     * Every move between servers goes through here; the client itself reconnects to host and port
     * on receiving the packet.
     */
    private static void transfer(ServerPlayer player, String host, int port) {
        // The host of a singleplayer world cannot be sent to another server.
        if (player.server.isSingleplayerOwner(player.getGameProfile())) {
            player.sendSystemMessage(Component
                    .literal("The host of this world cannot be sent to another server.")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        player.connection.send(new ClientboundTransferPacket(host, port));
    }

    // Commands

    static void commands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        StoreLinkCommand.register(dispatcher);
        // /hub and /lobby share one handler.
        dispatcher.register(Commands.literal("hub").executes(HubServer::toHub));
        dispatcher.register(Commands.literal("lobby").executes(HubServer::toHub));
        dispatcher.register(Commands.literal("worlds").executes(HubServer::worlds));
    }

    /** Registers the network's commands and wraps the dispatcher in the staff command rules. */
    static void networkCommands(RegisterCommandsEvent event) {
        // Commands can be registered before this class has loaded settings, so network() is read
        // only after they are loaded.
        HubConfig.ensureLoaded();
        if (!HubConfig.network()) {
            return;
        }
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        // Drops the commands Moderation replaces before registering its own.
        CommandAccess.remove(dispatcher, Moderation.REPLACED);
        Moderation.register(dispatcher);
        Ranks.register(dispatcher);
        DimensionGates.register(dispatcher);
        SeeAll.register(dispatcher);
        Announcements.register(dispatcher);
        // Travel, world rules and claims are world-server commands; the EP board is hub-only.
        if (HubConfig.world()) {
            Travel.register(dispatcher);
        }
        if (HubConfig.world()) {
            WorldRules.register(dispatcher);
        }
        if (HubConfig.world()) {
            ClaimCommands.register(dispatcher);
        }
        if (HubConfig.hub()) {
            EpBoard.register(dispatcher);
        }
        BlockEntityRestore.register(dispatcher);
        // Wrapping comes after every registration above.
        CommandAccess.wrap(dispatcher);
    }

    /**
     * On the hub it opens the menu; on a world server it transfers to the hub unless Arcana
     * refuses; otherwise it fails. Returns 1 on success and 0 on failure, as Brigadier command
     * results do.
     */
    private static int toHub(CommandContext<CommandSourceStack> context) {
        ServerPlayer player = context.getSource().getPlayer();
        // Console and other non-player sources get 0 without a message.
        if (player == null) {
            return 0;
        }
        if (HubConfig.hub()) {
            menu(player, true);
            return 1;
        }
        if (!HubConfig.world()) {
            context.getSource().sendFailure(Component.literal("This server has no hub."));
            return 0;
        }
        // No leaving for the lobby while Arcana refuses it, such as in combat.
        String combat = ArcanaBridge.combatRefusal(player);
        if (combat != null) {
            context.getSource().sendFailure(Component.literal(combat));
            return 0;
        }
        player.sendSystemMessage(Component.literal("Sending you back to the lobby...")
                .withStyle(ChatFormatting.GOLD));
        transfer(player, HubConfig.hubHost(), HubConfig.hubPort());
        return 1;
    }

    /**
     * /worlds only opens the menu on the hub; a world server points the player at /hub instead.
     */
    private static int worlds(CommandContext<CommandSourceStack> context) {
        ServerPlayer player = context.getSource().getPlayer();
        if (player == null) {
            return 0;
        }
        if (!HubConfig.hub()) {
            context.getSource().sendFailure(Component.literal(HubConfig.world()
                    ? "Type /hub to go back to the lobby and pick a world there."
                    : "This server has no hub."));
            return 0;
        }
        menu(player, true);
        return 1;
    }
}
