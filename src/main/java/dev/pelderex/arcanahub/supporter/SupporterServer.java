/*
 * Owns the supporter entitlement and streak services for one running server and gates every query
 * to them. open runs when the server is about to start and again at start if needed. It closes any
 * previous pair and opens new ones from the config file, on dedicated servers only, and logs and
 * leaves state null if that fails. Each query checks that the held server is the caller's server
 * and is dedicated with authentication. Queries about a player also check that the player object
 * is the one the player list currently holds. A failed check returns empty, false or a default.
 * Login, logout and tick events drive entitlement requests and cleanup, and stopping clears and
 * closes the services.
 */
package dev.pelderex.arcanahub.supporter;

import java.io.IOException;
import java.net.http.HttpRequest;
import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.LoggerFactory;

@EventBusSubscriber(modid = "arcana_hub")
public final class SupporterServer {
    /**
     * The server is paired with its entitlements and streaks, so calls for any other server
     * instance can be turned away by identity.
     */
    private record State(MinecraftServer server, SupporterEntitlements entitlements, SupporterStreaks streaks) {}

    /**
     * Each method reads this once into a local, so all its checks and the final call use the same
     * snapshot even if open or stopping replaces it meanwhile.
     */
    private static volatile State state;
    /**
     * Kept apart from state so that managed() still reports true when opening the services throws.
     */
    private static volatile MinecraftServer managedServer;

    private SupporterServer() {}

    private static boolean authenticated(MinecraftServer server) {
        // Only a dedicated server in online mode qualifies. Integrated and offline-mode servers
        // get no supporter data.
        return server != null && server.isDedicatedServer() && server.usesAuthentication();
    }

    public static Optional<SupporterEntitlement> current(ServerPlayer player) {
        State live = state;
        // The player-list identity check rejects stale ServerPlayer objects, for example one held
        // from before its owner reconnected.
        return player == null || live == null || live.server != player.getServer()
                || !authenticated(live.server)
                || live.server.getPlayerList().getPlayer(player.getUUID()) != player
                ? Optional.empty() : live.entitlements.current(player.getUUID());
    }

    public static int maxHomes(ServerPlayer player) {
        // An inactive entitlement falls back to its default home count. With no entitlement at
        // all, or a failed check, the limit is 1.
        return current(player).map(value -> value.active() ? value.maxHomes() : value.defaultMaxHomes()).orElse(1);
    }

    public static boolean customNameColors(ServerPlayer player) {
        return current(player).filter(SupporterEntitlement::active)
                .map(SupporterEntitlement::customNameColors).orElse(false);
    }

    public static boolean changeColor(ServerPlayer player, String color, Consumer<Boolean> callback) {
        State live = state;
        if (live == null || player == null || live.server != player.getServer()
                || !authenticated(live.server)
                || live.server.getPlayerList().getPlayer(player.getUUID()) != player) {
            return false;
        }
        return live.entitlements.changeColor(player.getUUID(), color,
                result -> live.server.execute(() -> {
                    if (state == live && live.server.getPlayerList().getPlayer(player.getUUID()) == player) {
                        callback.accept(result);
                    }
                }));
    }

    public static int maxSpatialAnchors(ServerPlayer player) {
        return current(player).filter(SupporterEntitlement::active)
                .map(SupporterEntitlement::maxSpatialAnchors).orElse(0);
    }

    /**
     * Unlike the ServerPlayer overload, this variant skips the online check, so it also answers
     * for offline players by UUID.
     */
    public static Optional<SupporterEntitlement> current(MinecraftServer server, UUID player) {
        State live = state;
        return player == null || live == null || live.server != server
                || !authenticated(server) ? Optional.empty() : live.entitlements.current(player);
    }

    public static boolean request(MinecraftServer server, UUID player) {
        State live = state;
        if (live == null || live.server != server || !authenticated(server)) {
            return false;
        }
        // Offline players use the plain request. Online players pass a predicate that reports
        // whether a given id is no longer online.
        return server.getPlayerList().getPlayer(player) == null
                ? live.entitlements.request(player)
                : live.entitlements.request(player, id -> server.getPlayerList().getPlayer(id) == null);
    }

    /** True when the config marks this server as managed, even if the entitlement state failed to open. */
    public static boolean managed(MinecraftServer server) {
        State live = state;
        // managedServer covers a failed open. Otherwise, the live entitlements' configured flag
        // decides.
        return server != null && (managedServer == server
                || (live != null && live.server == server && live.entitlements.configured()));
    }

    public static Optional<SupporterEntitlement.Auction> defaultAuction(
            MinecraftServer server) {
        State live = state;
        return live == null || live.server != server || !authenticated(server)
                ? Optional.empty() : live.entitlements.defaultAuction();
    }

    public static long remainingLeaseMillis(ServerPlayer player) {
        State live = state;
        return player == null || live == null || live.server != player.getServer()
                || !authenticated(live.server)
                || live.server.getPlayerList().getPlayer(player.getUUID()) != player
                ? 0L : live.entitlements.remainingLeaseMillis(player.getUUID());
    }

    public static boolean enabled(MinecraftServer server) {
        State live = state;
        return live != null && live.server == server && authenticated(server)
                && live.entitlements.enabled();
    }

    /**
     * For /link: a request to the store service at the given path, carrying the game token, or null
     * when this server does not sync supporters (not an authenticated dedicated server, or the
     * settings are disabled). The token goes only into the request's Authorization header.
     */
    public static HttpRequest.Builder storeRequest(MinecraftServer server, String path) throws IOException {
        // The config is loaded fresh on each call rather than taken from state, so this still
        // works when state failed to open.
        if (!authenticated(server)) return null;
        SupporterConfig config = SupporterConfig.load(
                FMLPaths.CONFIGDIR.get().resolve("arcana-store-supporters.json"), System::getenv);
        return config == null ? null : SupporterHttp.request(config, path);
    }

    @SubscribeEvent
    public static void preparing(ServerAboutToStartEvent event) { open(event.getServer()); }

    @SubscribeEvent
    public static void started(ServerStartedEvent event) {
        // Opens again only if the about-to-start pass left no state for this server, for example
        // because opening failed or the server is not dedicated.
        if (state == null || state.server != event.getServer()) {
            open(event.getServer());
        }
    }

    private static void open(MinecraftServer server) {
        State previous = state;
        // State is cleared before the old services are closed, so concurrent readers see null
        // rather than closed services.
        state = null;
        managedServer = null;
        if (previous != null) {
            previous.entitlements.close();
            previous.streaks.close();
        }
        if (!server.isDedicatedServer()) {
            return;
        }
        Path config = FMLPaths.CONFIGDIR.get().resolve("arcana-store-supporters.json");
        if (SupporterConfig.managed(config)) {
            managedServer = server;
        }
        try {
            state = new State(server,
                    SupporterEntitlements.open(config, authenticated(server)),
                    SupporterStreaks.open(config, authenticated(server)));
        } catch (IOException | RuntimeException unavailable) {
            LoggerFactory.getLogger("Arcana Hub Supporters").warn(
                    "Supporter sync is disabled: check the server-only supporter configuration and game credential.");
        }
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        State live = state;
        if (live == null || live.server != player.getServer() || !enabled(live.server)
                || live.server.getPlayerList().getPlayer(player.getUUID()) != player) {
            return;
        }
        // Drops any cached entitlement before requesting, so a value held from before this login
        // is not reused.
        live.entitlements.forget(player.getUUID());
        request(live.server, player.getUUID());
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        State live = state;
        if (live == null || live.server != player.getServer()) {
            return;
        }
        ServerPlayer online =
                live.server.getPlayerList().getPlayer(player.getUUID());
        // Skips cleanup when a different object is now online for this UUID, meaning the player
        // has already reconnected.
        if (online == null || online == player) {
            SupporterEntitlement value = live.entitlements.current(player.getUUID()).orElse(null);
            // The entitlement is kept past logout only for an active supporter with a nonzero
            // spatial anchor limit and offline anchors enabled.
            if (value == null || !value.active() || value.maxSpatialAnchors() == 0
                    || !value.spatialAnchorsOffline()) {
                live.entitlements.forget(player.getUUID());
            }
        }
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        State live = state;
        if (live == null || live.server != event.getServer()) {
            return;
        }
        // If authentication is off, the entitlements are closed on each tick, while state stays
        // set and the authenticated checks keep failing.
        if (!authenticated(live.server)) {
            live.entitlements.close();
            return;
        }
        // Requests run for every online player once every 10 ticks, about twice a second at 20
        // ticks per second.
        if (!live.entitlements.enabled() || live.server.getTickCount() % 10 != 0) {
            return;
        }
        for (ServerPlayer player : live.server.getPlayerList().getPlayers()) {
            request(live.server, player.getUUID());
        }
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        // Checked before state, because managedServer can be set while state is null after a
        // failed open.
        if (managedServer == event.getServer()) {
            managedServer = null;
        }
        State live = state;
        if (live == null || live.server != event.getServer()) {
            return;
        }
        // As in open, state is cleared before closing, so no reader picks up services that are
        // being closed.
        state = null;
        live.entitlements.close();
        live.streaks.close();
    }
}
