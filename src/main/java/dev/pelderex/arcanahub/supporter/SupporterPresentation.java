/*
 * Shows a supporter rank prefix before player names and sends clients each supporter's tab-list
 * priority. Both are withheld while the optional arcana mod reports the player's identity as
 * concealed. hidden probes that mod once through reflection and then queries it on every call.
 * rank combines that result with the SupporterServer entitlement and feeds decorate, the tick loop
 * and the snapshots. The tick loop keeps SHOWN as each online player's last rank, sends a priority
 * snapshot on change or every 20 ticks, and login sends one straight to the joining player.
 */
package dev.pelderex.arcanahub.supporter;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.scores.PlayerTeam;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "arcana_hub")
public final class SupporterPresentation {
    private static final Map<UUID, SupporterEntitlement.Rank> SHOWN = new HashMap<>();
    private static MinecraftServer owner;
    private static long sequence;
    /**
     * Set on the first hidden call; the mod check and method lookups happen once per JVM, not once
     * per server.
     */
    private static boolean resolved;
    private static boolean arcana;
    /**
     * True only if all three methods were found.
     */
    private static boolean privacyReady;
    private static Method nameless;
    private static Method coated;
    private static Method disguise;

    private SupporterPresentation() {
    }

    /** Privacy is evaluated live; an unavailable optional integration fails closed. */
    public static boolean hidden(ServerPlayer player) {
        if (!resolved) {
            resolved = true;
            arcana = ModList.get().isLoaded("arcana");
            if (arcana) try {
                Class<?> costume = Class.forName("dev.arcana.magic.arts.disguise.Disguise");
                nameless = costume.getMethod("nameless", Player.class);
                coated = costume.getMethod("coated", ServerPlayer.class);
                disguise = Class.forName("dev.arcana.magic.server.WildShapeDisguises")
                    .getMethod("name", Player.class);
                privacyReady = true;
            } catch (ReflectiveOperationException | LinkageError unavailable) {
                privacyReady = false;
            }
        }
        // Without the mod nobody is hidden. With the mod but missing methods, every player counts
        // as hidden.
        if (!arcana) return false;
        if (!privacyReady) return true;
        try {
            // A player is hidden if nameless or coated returns TRUE, or if the disguise name
            // lookup returns any non-null value. A null or FALSE result from the first two does
            // not hide the player.
            return Boolean.TRUE.equals(nameless.invoke(null, player))
                || Boolean.TRUE.equals(coated.invoke(null, player)) || disguise.invoke(null, player) != null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
            return true;
        }
    }

    private static SupporterEntitlement.Rank rank(ServerPlayer player) {
        SupporterEntitlement entitlement = SupporterServer.current(player).orElse(null);
        // Null means no rank should show: there is no entitlement, it is inactive, or the player
        // is hidden.
        return entitlement == null || !entitlement.active() || hidden(player) ? null : entitlement.rank();
    }

    /** Precedes the already-authored team name and therefore preserves player-team colour. */
    public static Component decorate(ServerPlayer player, Component base) {
        SupporterEntitlement.Rank rank = rank(player);
        if (rank == null) return base;
        // With no prefix text, decoration is still needed when a name colour applies, so base is
        // returned untouched only when both are absent.
        boolean prefix = !rank.prefix().isBlank();
        if (!prefix && SupporterNameColors.color(player) == null) return base;
        // A null base is replaced by the username formatted for the player's team, which keeps the
        // team's prefix, suffix and colour.
        if (base == null) base = PlayerTeam.formatNameForTeam(
            player.getTeam(), Component.literal(player.getGameProfile().getName()));
        // The name is coloured before the prefix is attached, so the prefix text is never matched
        // against the username.
        base = SupporterNameColors.decorate(player, base);
        if (!prefix) return base;
        // The prefix is styled with the rank accent parsed from '#RRGGBB'. As a separate sibling
        // ahead of base, its style does not carry over onto the name.
        return Component.empty().append(Component.literal(rank.prefix() + " ")
            .setStyle(Style.EMPTY.withColor(Integer.parseInt(rank.accent().substring(1), 16)))).append(base);
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        if (owner != server) {
            owner = server;
            SHOWN.clear();
            sequence = 0L;
        }
        boolean changed = false;
        HashSet<UUID> online = new HashSet<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            online.add(player.getUUID());
            SupporterEntitlement.Rank rank = rank(player);
            // remove or put returns the previous rank. A difference refreshes the tab-list name
            // and makes a snapshot due.
            SupporterEntitlement.Rank old = rank == null ? SHOWN.remove(player.getUUID())
                : SHOWN.put(player.getUUID(), rank);
            if (!Objects.equals(old, rank)) {
                player.refreshTabListName();
                changed = true;
            }
        }
        // Membership is checked against the online set built this tick; removing a departed
        // player's rank counts as a change.
        changed |= SHOWN.keySet().removeIf(id -> !online.contains(id));
        if (changed || server.getTickCount() % 20 == 0) send(server, null);
    }

    /**
     * With only null the snapshot goes to every capable client; otherwise it goes to that one
     * player. Entries cover players with a positive tabPriority and some lease left, capped at
     * 2,500 ms each and at 1024 entries, the limit the decoder accepts.
     */
    private static void send(MinecraftServer server, ServerPlayer only) {
        ArrayList<SupporterPriorityCache.Entry> entries = new ArrayList<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            SupporterEntitlement.Rank rank = rank(player);
            int lease = (int) Math.min(SupporterPriorityCache.MAX_LEASE_MILLIS, SupporterServer.remainingLeaseMillis(player));
            if (rank != null && rank.tabPriority() > 0 && lease > 0 && entries.size() < SupporterPriorityCache.MAX_PLAYERS) {
                entries.add(new SupporterPriorityCache.Entry(
                    player.getUUID(), rank.tabPriority(), lease));
            }
        }
        // Every send advances sequence, including a login send, so each snapshot carries a
        // distinct, increasing number.
        SupporterPresentationPackets.Snapshot packet =
            new SupporterPresentationPackets.Snapshot(++sequence, entries);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if ((only == null || player == only)
                && player.connection != null && player.connection.hasChannel(
                    SupporterPresentationPackets.Snapshot.TYPE)) {
                PacketDistributor.sendToPlayer(player, packet);
            }
        }
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // A login can arrive before the new server's first tick, so the owner reset is
            // repeated here before sending the newcomer a full snapshot.
            if (owner != player.getServer()) {
                owner = player.getServer();
                SHOWN.clear();
                sequence = 0L;
            }
            send(player.getServer(), player);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // The owner check keeps a logout on another server instance from touching this server's
        // map.
        if (event.getEntity() instanceof ServerPlayer player && owner == player.getServer()) SHOWN.remove(player.getUUID());
    }

    @SubscribeEvent
    public static void stop(ServerStoppingEvent event) {
        if (owner != event.getServer()) return;
        SHOWN.clear();
        owner = null;
        sequence = 0L;
    }
}
