package dev.pelderex.arcanahub;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforgespi.language.IModInfo;

/**
 * Requires a client-reported mod list after login and disconnects players whose list holds mods
 * outside the configured client mods and this server's own mods. A client that never reports is
 * disconnected after a grace period.
 */
final class ModLock {
    /** Ten seconds at 20 ticks per second. */
    static final int DEADLINE_TICKS = 200;

    /** Players awaiting their report, with the tick their grace period ends. */
    private static final Map<UUID, Integer> WAITING = new HashMap<>();

    /** The first mod list each player reported this session. */
    private static final Map<UUID, Set<String>> REPORTED = new HashMap<>();

    private ModLock() {}

    /** SERVER: starts the grace period for someone who just logged in. */
    static void login(ServerPlayer player) {
        if (HubConfig.modLock()) {
            // The deadline is an absolute tick count. No entry is made while the lock is off.
            WAITING.put(player.getUUID(), player.server.getTickCount() + DEADLINE_TICKS);
        }
    }

    /** SERVER: forgets a player, whatever the reason. */
    static void logout(UUID id) {
        WAITING.remove(id);
        REPORTED.remove(id);
    }

    /** SERVER: forgets everyone. */
    static void clear() {
        WAITING.clear();
        REPORTED.clear();
    }

    /** SERVER: the mod ids this player first reported this session. */
    static Set<String> reported(UUID id) {
        // An empty set for a player who never reported.
        return REPORTED.getOrDefault(id, Set.of());
    }

    /** SERVER: kicks the players who ran out the clock. */
    static void tick(MinecraftServer server) {
        if (WAITING.isEmpty()) return;
        int now = server.getTickCount();
        Iterator<Map.Entry<UUID, Integer>> it = WAITING.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Integer> entry = it.next();
            // Not yet due.
            if (now < entry.getValue()) continue;
            // Removed before the lookup, so an entry for a player who has already left is dropped
            // too.
            it.remove();
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            if (player == null) continue;
            ArcanaHub.LOG.warn("[Arcana Hub] {} did not report its mods in time; disconnected", player.getScoreboardName());
            player.connection.disconnect(Component.literal(
                    "Your game did not report its mods.\n" + "Join with the official Arcana-Public modpack."));
        }
    }

    /** SERVER: records the report and disconnects the player if it lists mods outside the pack. */
    static void report(ServerPlayer player, List<String> mods) {
        // The first report wins; later ones never overwrite it, even with the lock off.
        REPORTED.putIfAbsent(player.getUUID(), Set.copyOf(mods));
        // With the lock off, reports are recorded, not acted on.
        if (!HubConfig.modLock()) return;
        // Only the report answering the login grace period is acted on.
        if (WAITING.remove(player.getUUID()) == null) return;

        // Allowed are the configured client mods, every mod loaded on this server, plus minecraft
        // and neoforge.
        Set<String> allowed = new HashSet<>(HubConfig.clientMods());
        for (IModInfo info : ModList.get().getMods()) allowed.add(info.getModId());
        allowed.add("minecraft");
        allowed.add("neoforge");
        // De-duplicated and sorted, so the log and the kick message are stable.
        List<String> extra = mods.stream()
                .filter(mod -> !allowed.contains(mod))
                .distinct()
                .sorted()
                .toList();

        if (extra.isEmpty()) {
            ArcanaHub.LOG.info("[Arcana Hub] {} joined with the official pack ({} mods)",
                    player.getScoreboardName(), mods.size());
            return;
        }
        ArcanaHub.LOG.warn("[Arcana Hub] {} joined with mods not in the pack, disconnected: {}",
                player.getScoreboardName(), extra);
        // At most eight names are shown; for example, 11 extras show eight followed by "and 3
        // more".
        String shown = String.join(", ", extra.subList(0, Math.min(8, extra.size())))
                + (extra.size() > 8 ? " and " + (extra.size() - 8) + " more" : "");
        player.connection.disconnect(Component.literal(
                "This server only allows the official Arcana-Public modpack.\n" + "Remove: " + shown));
    }
}
