/*
 * Shows each online player a tab list header and footer, refreshed once a second from a server
 * tick hook. Every tick writes a timestamp into a ring buffer, and TPS is read from that buffer. A
 * refresh first builds the parts that are the same for everyone in shared(), recounting players
 * across servers at most every five seconds. send() then adds each player's ping and board place.
 * All state is static, and started() resets it, so tick() must run on every server tick or the TPS
 * reading falls behind.
 */
package dev.pelderex.arcanahub;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundTabListPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * The tab list header and footer: server name, TPS, uptime, ping, player counts across the
 * network, leaders and the player's own place.
 */
final class TabInfo {

    /** The last hundred server ticks, for reading TPS off. */
    private static final int WINDOW = 100;
    /**
     * Ring buffer of System.nanoTime() stamps; next is the slot the next tick writes, and filled
     * counts how many slots hold real stamps, up to WINDOW.
     */
    private static final long[] TICKS = new long[WINDOW];
    private static int next;
    private static int filled;
    /**
     * Set when the class loads; started() sets it again so uptime counts from the current server
     * start.
     */
    private static long startedAt = System.currentTimeMillis();

    /** Player counts per server, reused until the next recount. */
    private static List<Count> counts = List.of();
    /**
     * Zero forces a recount on the first refresh, as does an empty counts list.
     */
    private static long countedAt;

    private TabInfo() {
    }

    /**
     * Colours cycle through non-hub servers in list order; the hub is always green.
     */
    private static final ChatFormatting[] WORLD_COLOURS = {
            ChatFormatting.AQUA, ChatFormatting.GOLD, ChatFormatting.LIGHT_PURPLE, ChatFormatting.YELLOW
    };

    record Count(String name, boolean hub, int players, boolean here) {
    }

    /**
     * After this, tps() returns the target rate until two new ticks are recorded.
     */
    static void started() {
        startedAt = System.currentTimeMillis();
        filled = 0;
        next = 0;
        counts = List.of();
        countedAt = 0;
    }

    static void tick(MinecraftServer server) {
        // The stamp is taken before the config checks, so TPS stays current even while the tab
        // list is off.
        TICKS[next] = System.nanoTime();
        next = (next + 1) % WINDOW;
        if (filled < WINDOW) {
            filled++;
        }
        if (!HubConfig.network() || !HubConfig.tabEnabled()) {
            return;
        }
        // Once a second, and only with players online; the shared parts are built once for all.
        if (server.getTickCount() % 20 != 5 || server.getPlayerList().getPlayerCount() == 0) {
            // The refresh runs only when tickCount % 20 == 5, e.g. on ticks 5, 25 and 45, so once
            // a second.
            return;
        }
        // Built once per refresh and passed to every player, so only ping and board place are
        // worked out per player.
        Shared shared = shared(server);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            send(player, shared);
        }
    }

    /** A player may have arrived a moment ago, after the last refresh. */
    static void login(ServerPlayer player) {
        if (HubConfig.network() && HubConfig.tabEnabled()) {
            // Sends at once rather than waiting up to a second for the next refresh.
            send(player, shared(player.server));
        }
    }

    /** The parts of the tab list that are the same for every player. */
    private record Shared(Component header, Component stats, Component online, @Nullable Component leaders,
                          @Nullable EpBoard.Standings standings, Component hint) {

        @Nullable
        public Component leaders() {
            return leaders;
        }

        @Nullable
        public EpBoard.Standings standings() {
            return standings;
        }
    }

    private static Shared shared(MinecraftServer server) {
        long now = System.currentTimeMillis();
        // Recounted at most every five seconds.
        if (now - countedAt >= 5_000 || counts.isEmpty()) {
            // count() always adds this server's entry, so the list is non-empty after any recount.
            counts = count(server);
            countedAt = now;
        }
        Count here = counts.stream().filter(Count::here).findFirst()
                .orElse(new Count(HubConfig.hub() ? "Hub" : HubConfig.worldName(), HubConfig.hub(), 0, true));

        var header = Component.empty()
                .append("\n")
                .append(Component.literal("✦ ").withStyle(ChatFormatting.LIGHT_PURPLE))
                .append(Component.literal(HubConfig.tabTitle())
                        .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD))
                .append(Component.literal(" ✦").withStyle(ChatFormatting.LIGHT_PURPLE))
                .append("\n")
                .append(Component.literal(here.name()).withStyle(colour(here)));
        // The address appears only when one is configured; an empty string leaves the header with
        // just the world name.
        if (!HubConfig.tabAddress().isEmpty()) {
            header.append(Component.literal("  •  " + HubConfig.tabAddress()).withStyle(ChatFormatting.GRAY));
        }
        header.append("\n");

        // Ping is added per player in send().
        double tps = tps(server);
        // TPS colour: 19.5 or above is green, 15 up to 19.5 is yellow and below 15 is red, so
        // 18.20 shows yellow.
        var stats = Component.empty()
                .append(label("TPS "))
                .append(Component.literal(String.format(java.util.Locale.ROOT, "%.2f", tps))
                        .withStyle(tps >= 19.5 ? ChatFormatting.GREEN : tps >= 15 ? ChatFormatting.YELLOW : ChatFormatting.RED))
                .append(Component.literal("  •  ").withStyle(ChatFormatting.DARK_GRAY))
                .append(label("Uptime "))
                .append(Component.literal(uptime(now - startedAt)).withStyle(ChatFormatting.AQUA));

        // The total includes this server's non-vanished players plus whatever the other servers
        // report.
        int total = counts.stream().mapToInt(Count::players).sum();
        var online = Component.empty()
                .append(Component.literal(String.valueOf(total))
                        .withStyle(ChatFormatting.WHITE, ChatFormatting.BOLD))
                .append(label(" online"));
        for (Count count : counts) {
            var name = Component.literal(count.name()).withStyle(colour(count));
            if (count.here()) {
                // Underline marks the server the viewer is on.
                name.withStyle(ChatFormatting.UNDERLINE);
            }
            online.append(Component.literal("  •  ").withStyle(ChatFormatting.DARK_GRAY))
                    .append(name)
                    .append(Component.literal(" " + count.players()).withStyle(ChatFormatting.WHITE));
        }

        // A world shows its own leaders; the hub shows the best across all worlds.
        String world = HubConfig.hub() ? HubConfig.boardWorld() : HubConfig.serverLabel();
        // With no board world configured, standings stays null, so neither the world leaders line
        // nor the player's place is shown.
        var standings = world.isEmpty() ? null : EpBoard.read(world);
        @Nullable Component leaders = null;
        // The hub always shows networkLeaders(), which may be null; a world shows a leaders line
        // only when its board has a top entry.
        if (HubConfig.hub()) {
            leaders = networkLeaders();
        } else if (standings != null && !standings.top().isEmpty()) {
            var top = standings.top().getFirst();
            var line = Component.empty()
                    .append(label("Strongest "))
                    .append(Component.literal(top.name()).withStyle(ChatFormatting.LIGHT_PURPLE))
                    .append(Component.literal(" " + EpBoard.Kind.EP.score(top.score())).withStyle(ChatFormatting.YELLOW));
            // The eyes part is added only when that list has an entry, so a world may show just
            // its strongest player.
            if (!standings.eyes().isEmpty()) {
                var seer = standings.eyes().getFirst();
                line.append(Component.literal("  •  ").withStyle(ChatFormatting.DARK_GRAY))
                        .append(label("Most Eyes "))
                        .append(Component.literal(seer.name()).withStyle(ChatFormatting.LIGHT_PURPLE))
                        .append(Component.literal(" " + EpBoard.Kind.EYES.score(seer.score())).withStyle(ChatFormatting.YELLOW));
            }
            leaders = line;
        }

        var hint = Component.literal(HubConfig.hub()
                ? "/worlds to travel  •  /leaderboard for the top ten"
                : "/hub for the lobby  •  /home  •  /tpa").withStyle(ChatFormatting.DARK_GRAY);
        return new Shared(header, stats, online, leaders, standings, hint);
    }

    /**
     * The strongest player and the one with the most eyes across all non-staff worlds, each
     * with the world they are in, or null when no world has standings.
     */
    @Nullable
    static Component networkLeaders() {
        // Only a strictly higher score replaces the current best, so on a tie the world listed
        // first in the config wins.
        EpBoard.Entry strongest = null;
        EpBoard.Entry seer = null;
        String strongestWorld = "";
        String seerWorld = "";
        for (HubConfig.World w : HubConfig.worlds()) {
            if (w.staff()) {
                continue;
            }
            EpBoard.Standings standings = EpBoard.read(w.name());
            if (standings == null) {
                continue;
            }
            if (!standings.top().isEmpty()
                    && (strongest == null || standings.top().getFirst().score() > strongest.score())) {
                strongest = standings.top().getFirst();
                strongestWorld = w.name();
            }
            if (!standings.eyes().isEmpty()
                    && (seer == null || standings.eyes().getFirst().score() > seer.score())) {
                seer = standings.eyes().getFirst();
                seerWorld = w.name();
            }
        }
        // Without a strongest entry nothing is shown, even if some world has an eyes leader.
        if (strongest == null) {
            return null;
        }
        var line = Component.empty()
                .append(label("Strongest "))
                .append(Component.literal(strongest.name()).withStyle(ChatFormatting.LIGHT_PURPLE))
                .append(Component.literal(" " + EpBoard.Kind.EP.score(strongest.score())).withStyle(ChatFormatting.YELLOW))
                .append(Component.literal(" (" + strongestWorld + ")").withStyle(ChatFormatting.GRAY));
        if (seer != null) {
            line.append(Component.literal("  •  ").withStyle(ChatFormatting.DARK_GRAY))
                    .append(label("Most Eyes "))
                    .append(Component.literal(seer.name()).withStyle(ChatFormatting.LIGHT_PURPLE))
                    .append(Component.literal(" " + EpBoard.Kind.EYES.score(seer.score())).withStyle(ChatFormatting.YELLOW))
                    .append(Component.literal(" (" + seerWorld + ")").withStyle(ChatFormatting.GRAY));
        }
        return line;
    }

    private static void send(ServerPlayer player, Shared shared) {
        // Ping colour: under 80 ms is green, under 150 yellow, under 300 gold and anything higher
        // red, e.g. 200 ms shows gold.
        int ping = player.connection.latency();
        // The ping is appended to a copy, so the shared stats component does not pick up one
        // player's ping before the next player's footer is built.
        var stats = shared.stats().copy()
                .append(Component.literal("  •  ").withStyle(ChatFormatting.DARK_GRAY))
                .append(label("Ping "))
                .append(Component.literal(ping + " ms")
                        .withStyle(ping < 80 ? ChatFormatting.GREEN
                                : ping < 150 ? ChatFormatting.YELLOW
                                : ping < 300 ? ChatFormatting.GOLD : ChatFormatting.RED));

        var footer = Component.empty()
                .append("\n").append(stats).append("\n").append(shared.online());
        if (shared.leaders() != null) {
            footer.append("\n").append(shared.leaders());
        }
        // The player's own place, if they are on the board.
        @Nullable var mine = place(player, shared.standings());
        if (mine != null) {
            footer.append("\n").append(mine);
        }
        footer.append("\n").append(shared.hint()).append("\n");
        // The header is the shared component itself and the same for every player; only the footer
        // differs.
        player.connection.send(new ClientboundTabListPacket(shared.header(), footer));
    }

    /**
     * The player's place on the board, from the same list the leaders are read from, or null
     * when they are not on it.
     */
    @Nullable
    private static Component place(ServerPlayer player, @Nullable EpBoard.Standings standings) {
        if (standings == null) {
            return null;
        }
        var rows = standings.top();
        for (int i = 0; i < rows.size(); i++) {
            // Players are matched by UUID, and the rank is the list index plus one.
            if (rows.get(i).id().equals(player.getUUID())) {
                // The total is the larger of the list size and the ranked count, e.g. 10 rows and
                // 250 ranked with index 2 gives "#3 of 250".
                return Component.empty()
                        .append(label("You "))
                        .append(Component.literal("#" + (i + 1)).withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD))
                        .append(label(" of " + String.format(java.util.Locale.ROOT, "%,d", Math.max(rows.size(), standings.ranked())) + " with "))
                        .append(Component.literal(EpBoard.Kind.EP.score(rows.get(i).score())).withStyle(ChatFormatting.YELLOW));
            }
        }
        return null;
    }

    /**
     * Ticks per second measured over the recorded ticks, capped at the server's target tick rate.
     */
    static double tps(MinecraftServer server) {
        double target = server.tickRateManager().tickrate();
        // One stamp gives no interval to measure, so the target rate stands in until there are
        // two.
        if (filled < 2) {
            return target;
        }
        // With filled 100 and next 40, newest is slot 39 and oldest slot 40, the oldest stamp
        // still kept; if those 99 intervals took 5.0 s the result is 19.8.
        long newest = TICKS[(next - 1 + WINDOW) % WINDOW];
        long oldest = TICKS[(next - filled + WINDOW) % WINDOW];
        double seconds = (newest - oldest) / 1_000_000_000.0;
        // A zero or negative span would divide by zero or go negative, so the target is returned
        // instead; the min keeps a burst of fast ticks from showing above target.
        return seconds <= 0 ? target : Math.min(target, (filled - 1) / seconds);
    }

    static String uptime(long millis) {
        // A negative span counts as zero, e.g. 3,725,000 ms gives 3725 s, which is 1h 2m 05s.
        long s = Math.max(0, millis / 1000);
        long d = s / 86_400, h = s % 86_400 / 3_600, m = s % 3_600 / 60;
        // Once a day has passed, seconds are dropped, e.g. 90,061 s shows as "1d 1h 1m".
        if (d > 0) {
            return d + "d " + h + "h " + m + "m";
        }
        if (h > 0) {
            return h + "h " + m + "m " + String.format(java.util.Locale.ROOT, "%02ds", s % 60);
        }
        return m + "m " + String.format(java.util.Locale.ROOT, "%02ds", s % 60);
    }

    private static List<Count> count(MinecraftServer server) {
        var out = new java.util.ArrayList<Count>();
        // Vanished players are left out of this server's count.
        int here = (int) server.getPlayerList().getPlayers().stream().filter(p -> !SeeAll.vanished(p)).count();
        out.add(new Count(HubConfig.hub() ? "Hub" : HubConfig.serverLabel(), HubConfig.hub(), here, true));
        for (SeeAll.Server other : SeeAll.otherServers()) {
            out.add(new Count(other.hub() ? "Hub" : other.name(), other.hub(), other.players(), false));
        }
        // The hub first, then the rest by name.
        out.sort(java.util.Comparator.comparing((Count c) -> !c.hub())
                .thenComparing(Count::name, String.CASE_INSENSITIVE_ORDER));
        // The list is sorted with the hub first and the rest by name ignoring case, then copied
        // into an unmodifiable list.
        return List.copyOf(out);
    }

    private static ChatFormatting colour(Count count) {
        if (count.hub()) {
            return ChatFormatting.GREEN;
        }
        // The colour index is the entry's position among non-hub entries of the current counts,
        // e.g. the third non-hub server gets index 2, LIGHT_PURPLE; an unknown name gets the
        // non-hub count as its index, and the modulo wraps past four.
        int index = 0;
        for (Count c : counts) {
            if (c.hub()) {
                continue;
            }
            if (c.name().equals(count.name())) {
                break;
            }
            index++;
        }
        return WORLD_COLOURS[index % WORLD_COLOURS.length];
    }

    private static net.minecraft.network.chat.MutableComponent label(String text) {
        // Every label is grey, so values stand out in their own colours.
        return Component.literal(text).withStyle(ChatFormatting.GRAY);
    }
}
