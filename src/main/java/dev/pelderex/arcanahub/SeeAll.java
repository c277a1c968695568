package dev.pelderex.arcanahub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * /seeall — the server-wide view of where everybody is. It lists every player on this server and,
 * through the shared presence files, on the others, with dimension and coordinates. Click a player
 * to suggest "/tp &lt;name&gt;" in your chat for you to run by hand.
 */
public final class SeeAll {
    private SeeAll() {
    }

    /**
     * A presence file older than this is a server that has stopped running (its last write is stale);
     * it is left out rather than listed forever.
     */
    private static final long STALE = 30_000L;

    /**
     * The permission check sits on the root literal, so "/seeall list" needs level 2 as well.
     */
    static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("seeall")
                .requires(source -> source.hasPermission(2))
                .executes(SeeAll::toggle)
                .then(Commands.literal("list").executes(SeeAll::list)));
    }

    /** Watchers using the basic markers, each with the markers they are currently shown. */
    private static final Map<UUID, Watch> WATCHING = new HashMap<>();
    /** The farthest a marker is placed from the watcher's eyes; farther targets get it along the sight line. */
    private static final double AHEAD = 16.0;

    private static final class Watch {
        /** Target -> the marker standing in for them: a text display above their head. */
        final Map<UUID, Marker> markers = new HashMap<>();
        /**
         * Null until the first watch pass records the viewer's dimension.
         */
        ResourceKey<Level> dimension;
    }

    /**
     * One target's all-seeing marker: the entity the watcher is sent, plus the text it was last
     * rebuilt with, so a new Display-component string is only made when that text actually changes.
     * The entity is a real TextDisplay; only the watcher is sent it.
     */
    private record Marker(Display.TextDisplay display, String[] text) {
    }

    /** Watchers using Arcana's staff overlay instead of the basic markers. */
    private static final Set<UUID> OVERSEEING = new HashSet<>();

    /**
     * Turns the all-seeing view on or off. On tries Arcana's staff overlay first; if that cannot be had
     * (Arcana is absent, or predates it), the basic packet markers stand in, so /seeall always
     * does something.
     */
    private static int toggle(CommandContext<CommandSourceStack> c) {
        CommandSourceStack source = c.getSource();
        // The console and other non-player sources cannot be shown markers, so they get only the
        // list.
        if (!(source.getEntity() instanceof ServerPlayer viewer)) return list(c);
        // A viewer sits in at most one of WATCHING and OVERSEEING, because turning on adds to just
        // one. If the WATCHING removal finds a Watch, the OVERSEEING removal is short-circuited
        // and never runs.
        Watch watch = WATCHING.remove(viewer.getUUID());
        if (watch == null && !OVERSEEING.remove(viewer.getUUID())) {
            // Turn on. The standalone overlay is tried first; if absent or not yet built, all-seeing
            // falls back to the lightweight per-packet markers tracked below.
            if (oversight(viewer, true)) {
                OVERSEEING.add(viewer.getUUID());
                source.sendSuccess(() -> Component.literal(
                                "All-Seeing on: every player in your dimension is marked. /seeall again turns it off.")
                        .withStyle(ChatFormatting.DARK_RED), false);
            } else {
                WATCHING.put(viewer.getUUID(), new Watch());
                source.sendSuccess(() -> Component.literal(
                                "All-Seeing on with basic markers (update Arcana to see the All-Seeing Eye's). "
                                        + "/seeall again turns it off.")
                        .withStyle(ChatFormatting.DARK_RED), false);
            }
            return list(c);
        }
        if (watch != null) clear(viewer, watch);
        else oversight(viewer, false);
        source.sendSuccess(() -> Component.literal("All-Seeing off.")
                .withStyle(ChatFormatting.DARK_RED), false);
        return 1;
    }

    /** Cached in place of the overlay method when Arcana's staff overlay is absent. */
    private static final Object NO_OVERSIGHT = new Object();
    /**
     * Holds null until the first lookup, then either the overlay Method or NO_OVERSIGHT. The
     * lookup is never repeated after that, so Arcana being absent costs one Class.forName for the
     * life of the server.
     */
    private static volatile Object oversight;
    private static volatile Method vanishCheck;
    private static volatile boolean noVanish;

    /** Drives Arcana's staff overlay by reflection; falls back to basic markers if it is not there. */
    private static boolean oversight(ServerPlayer viewer, boolean on) {
        Object method = oversight;
        if (method == null) {
            try {
                method = Class.forName("dev.arcana.magic.eyes.EyeOversight")
                        .getMethod("watch", ServerPlayer.class, boolean.class);
            } catch (ReflectiveOperationException | LinkageError missing) {
                method = NO_OVERSIGHT;
            }
            oversight = method;
        }
        if (method == NO_OVERSIGHT) return false;
        try {
            // The invoke result is unboxed to boolean. A null result or an exception thrown inside
            // the overlay lands in the catch below and gives false. Unlike a missing class, this
            // does not cache NO_OVERSIGHT, so the next call tries the overlay again.
            return (Boolean) ((Method) method).invoke(null, viewer, on);
        } catch (ReflectiveOperationException | RuntimeException failure) {
            ArcanaHub.LOG.warn("[Arcana Hub] Arcana's staff oversight failed; /seeall uses basic markers", failure);
            return false;
        }
    }

    /** Every 5 ticks, shows each watcher a marker over every other player in their dimension. */
    static void watch(MinecraftServer server) {
        if (WATCHING.isEmpty() && OVERSEEING.isEmpty()) return;
        int tick = server.getTickCount();
        // The pass runs on ticks 0, 5, 10, 15 and so on. Together with textEvery = 10 below,
        // labels are rebuilt only on every other pass: ticks 0, 10, 20.
        if (tick % 5 != 0) return;
        // Clear the overlay for any staffer who has logged out or lost their rank while it was on.
        for (Iterator<UUID> it = OVERSEEING.iterator(); it.hasNext(); ) {
            ServerPlayer viewer = server.getPlayerList().getPlayer(it.next());
            // Rank is rechecked every pass, so losing permission level 2 ends the view within 5
            // ticks.
            if (viewer == null || !viewer.hasPermissions(2)) {
                if (viewer != null) oversight(viewer, false);
                it.remove();
            }
        }
        // A changed text is rebuilt at most every 10 ticks.
        final int textEvery = 10;
        for (var it = WATCHING.entrySet().iterator(); it.hasNext(); ) {
            var entry = it.next();
            ServerPlayer viewer = server.getPlayerList().getPlayer(entry.getKey());
            if (viewer == null) {
                it.remove();
                continue;
            } // they logged out
            Watch watch = entry.getValue();
            // Lost permission mid-watch: take the marks down and retire them.
            if (!viewer.hasPermissions(2)) {
                clear(viewer, watch);
                it.remove();
                continue;
            }

            // Marker ids belong to the old dimension's view, so they are removed before new ones
            // are built. dimension starts as null, so the first pass always lands here. clear()
            // sends nothing while markers is empty.
            if (watch.dimension != viewer.level().dimension()) {
                clear(viewer, watch);
                watch.dimension = viewer.level().dimension();
            }

            // A TextDisplay per player in the dimension: added when they come into view, updated in place
            // each pass (a move packet — cheap), removed as they leave. The watcher gets none for themselves.
            Set<UUID> seen = new HashSet<>();
            for (ServerPlayer target : viewer.serverLevel().players()) {
                if (target == viewer) continue;
                seen.add(target.getUUID());
                Marker marker = watch.markers.get(target.getUUID());
                Vec3 at = place(viewer, target);
                String label = label(viewer, target);
                if (marker == null) {
                    // The display is never added to the level; it exists for the watcher only
                    // through the packets sent below. Its entity id is what later teleport, data
                    // and remove packets refer to.
                    marker = new Marker(new Display.TextDisplay(EntityType.TEXT_DISPLAY, viewer.serverLevel()),
                            new String[]{""});
                    // A new marker gets its text right away, whatever the tick. Only updates wait
                    // for textEvery.
                    shape(marker, at, label, viewer, far(viewer, target));
                    watch.markers.put(target.getUUID(), marker);
                    Display.TextDisplay display = marker.display();
                    // Spawn it on the watcher's connection alone — only they can see it.
                    viewer.connection.send(new ClientboundAddEntityPacket(display.getId(), display.getUUID(),
                            at.x, at.y, at.z, 0.0F, 0.0F, EntityType.TEXT_DISPLAY, 0, Vec3.ZERO, 0.0));
                    // getNonDefaultValues() returns null when nothing differs from the defaults.
                    // In that case no data packet is sent.
                    List<SynchedEntityData.DataValue<?>> values = display.getEntityData().getNonDefaultValues();
                    if (values != null) {
                        viewer.connection.send(new ClientboundSetEntityDataPacket(display.getId(), values));
                    }
                } else {
                    Display.TextDisplay display = marker.display();
                    display.setPos(at.x, at.y, at.z);
                    // A position packet goes out every pass. With teleport_duration 5 matching the
                    // 5-tick pass, the client glides the marker between updates.
                    viewer.connection.send(new ClientboundTeleportEntityPacket(display));
                    // Rebuild the Component only a couple of times a second, and only if it changed.
                    if (tick % textEvery == 0 && !label.equals(marker.text()[0])) {
                        shape(marker, at, label, viewer, far(viewer, target));
                        // After load(), packDirty() carries only the fields that changed, so an
                        // unchanged scale or style is not resent.
                        List<SynchedEntityData.DataValue<?>> dirty = display.getEntityData().packDirty();
                        if (dirty != null) {
                            viewer.connection.send(new ClientboundSetEntityDataPacket(display.getId(), dirty));
                        }
                    }
                }
            }
            // Players who have left this dimension or the server: remove their markers.
            ArrayList<Integer> gone = new ArrayList<>();
            // Ids are collected during the removal so a single packet takes down every departed
            // marker.
            watch.markers.entrySet().removeIf(m -> {
                if (seen.contains(m.getKey())) return false;
                gone.add(m.getValue().display().getId());
                return true;
            });
            if (!gone.isEmpty()) {
                viewer.connection.send(new ClientboundRemoveEntitiesPacket(gone.stream().mapToInt(Integer::intValue).toArray()));
            }
        }
    }

    /**
     * The spot for a player's marker: just above their head while they are within {@link #AHEAD} of the
     * watcher's eyes; anything further is dropped that far along the sight line towards them instead.
     */
    private static Vec3 place(ServerPlayer viewer, ServerPlayer target) {
        Vec3 eye = viewer.getEyePosition();
        Vec3 head = target.position().add(0.0, target.getBbHeight() + 1.0, 0.0);
        Vec3 line = head.subtract(eye);
        double length = line.length();
        // Example: with the head 32 blocks from the eye, the marker goes at eye + line × 16/32,
        // halfway along. A length of 0 takes the head branch, so the division never sees zero.
        return length <= AHEAD ? head : eye.add(line.scale(AHEAD / length));
    }

    /** Whether a player is beyond {@link #AHEAD}, so their marker is drawn larger. */
    private static boolean far(ServerPlayer viewer, ServerPlayer target) {
        // Measured to the target's feet, while place() measures to above the head.
        return viewer.getEyePosition().distanceTo(target.position()) > AHEAD;
    }

    /** The marker's text: the target's rank and name, and the range to them. */
    private static String label(ServerPlayer viewer, ServerPlayer target) {
        Ranks.Rank rank = Ranks.of(target.getUUID());
        // Distance to the target, rounded to whole metres: √2000 ≈ 44.7 shows as "45m".
        long metres = Math.round(Math.sqrt(viewer.distanceToSqr(target)));
        return (rank.staff() ? "[" + rank.title + "] " : "") + target.getGameProfile().getName()
                + "\n" + metres + "m";
    }

    /** Puts a marker's position and text into the one TextDisplay entity it is made of. */
    private static void shape(Marker marker, Vec3 at, String label, ServerPlayer viewer, boolean far) {
        marker.text()[0] = label;
        // The label always carries one newline from label(). A limit of 2 keeps everything after
        // it as the second line.
        String[] lines = label.split("\n", 2);
        MutableComponent text = Component.literal(lines[0])
                .withStyle(s -> s.withColor(0xE0304A))
                .append(Component.literal("\n" + (lines.length > 1 ? lines[1] : "")).withStyle(ChatFormatting.GRAY));
        CompoundTag tag = new CompoundTag();
        ListTag pos = new ListTag();
        pos.add(DoubleTag.valueOf(at.x));
        pos.add(DoubleTag.valueOf(at.y));
        pos.add(DoubleTag.valueOf(at.z));
        tag.put("Pos", pos);
        // The display reads its text from the tag as a JSON string, so the Component is serialized
        // first.
        tag.putString("text", Component.Serializer.toJson(text, viewer.registryAccess()));
        tag.putString("billboard", "center");            // always faces the watcher
        tag.putBoolean("see_through", true);             // visible through terrain
        tag.putBoolean("shadow", true);
        // ARGB: alpha 0x70 (112 of 255) over black.
        tag.putInt("background", 0x70000000);            // a dark plate behind the text
        tag.putInt("teleport_duration", 5);              // a quarter-second glide, not a snap
        tag.putFloat("view_range", 4.0F);
        CompoundTag brightness = new CompoundTag();      // full bright, so night does not hide the rank
        brightness.putInt("block", 15);
        brightness.putInt("sky", 15);
        tag.put("brightness", brightness);
        // Scale up only when the player is far away: a fixed large size would float an absurd board
        // over everyone close.
        CompoundTag transformation = new CompoundTag();
        // (0, 0, 0, 1) is the identity quaternion, meaning no rotation.
        transformation.put("left_rotation", floats(0.0F, 0.0F, 0.0F, 1.0F));
        transformation.put("right_rotation", floats(0.0F, 0.0F, 0.0F, 1.0F));
        transformation.put("translation", floats(0.0F, 0.0F, 0.0F));
        // far decides the size, so a target crossing AHEAD changes scale only at the next text
        // rebuild.
        float scale = far ? 2.4F : 1.4F;
        transformation.put("scale", floats(scale, scale, scale));
        tag.put("transformation", transformation);
        // Pos is part of the tag, so loading it also moves the entity to `at`, matching what the
        // add or teleport packet sends.
        marker.display().load(tag);
    }

    private static ListTag floats(float... values) {
        ListTag list = new ListTag();
        for (float value : values) list.add(FloatTag.valueOf(value));
        return list;
    }

    /** Take the marks down: remove every all-seeing text display from this watcher's view. */
    private static void clear(ServerPlayer viewer, Watch watch) {
        if (watch.markers.isEmpty()) return;
        viewer.connection.send(new ClientboundRemoveEntitiesPacket(
                watch.markers.values().stream().mapToInt(m -> m.display().getId()).toArray()));
        watch.markers.clear();
    }

    /**
     * On respawn the watcher's markers are removed and forgotten; the next watch pass builds them
     * anew for the respawned player.
     */
    static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        // The Watch and its dimension stay. With markers emptied, the next pass sends fresh add
        // packets for everyone.
        if (event.getEntity() instanceof ServerPlayer viewer) {
            Watch watch = WATCHING.get(viewer.getUUID());
            if (watch != null) clear(viewer, watch);
        }
    }

    /** Drops a player's all-seeing state. */
    static void forget(UUID player) {
        WATCHING.remove(player);
        OVERSEEING.remove(player);
    }

    /** Refreshes this server's presence file every 100 ticks while the network is on. */
    static void tick(MinecraftServer server) {
        if (!HubConfig.network()) return;
        // Refreshes at ticks 70, 170, 270 and so on. At 20 ticks a second that is every 5 seconds,
        // so STALE allows about six missed writes before readers drop this server.
        if (server.getTickCount() % 100 == 70) share(server);
    }

    /**
     * Writes this server's players to a small shared presence file the other servers read.
     * Atomic via temp-then-move.
     */
    static void share(MinecraftServer server) {
        // Under staff-only nothing is shared: this server removes its own file instead.
        if (HubConfig.staffOnly()) {
            try {
                // Deleting the file drops this server from other servers' lists at once instead of
                // after STALE.
                Files.deleteIfExists(Network.folder().resolve(fileName(HubConfig.serverLabel())));
            } catch (IOException failure) {
                ArcanaHub.LOG.debug("[Arcana Hub] Could not take back this server's shared players", failure);
            }
            return;
        }

        JsonObject data = new JsonObject();
        data.addProperty("server", HubConfig.serverLabel());
        // What this server IS, from its own config — so a reader makes no special case for any name.
        data.addProperty("role", HubConfig.hub() ? "hub" : "world");
        // Wall-clock time. Readers compare it with their own clock against STALE, so the servers'
        // clocks must agree to well within 30 seconds.
        data.addProperty("at", System.currentTimeMillis());
        JsonArray players = new JsonArray();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            JsonObject entry = new JsonObject();
            entry.addProperty("name", player.getGameProfile().getName());
            entry.addProperty("dimension", player.level().dimension().location().toString());
            entry.addProperty("x", player.getBlockX());
            entry.addProperty("y", player.getBlockY());
            entry.addProperty("z", player.getBlockZ());
            Ranks.Rank rank = Ranks.of(player.getUUID());
            if (rank.staff()) entry.addProperty("rank", rank.title);
            entry.addProperty("uuid", player.getUUID().toString());
            if (vanished(player)) entry.addProperty("vanished", true);
            // Players who do not allow listing are marked so readers can leave them out of lists.
            if (!player.allowsListing()) entry.addProperty("unlisted", true);
            players.add(entry);
        }
        data.add("players", players);
        try {
            Path dir = Network.folder();
            Files.createDirectories(dir);
            Path file = dir.resolve(fileName(HubConfig.serverLabel()));
            // The temp file sits in the same folder so the move can be atomic. Its ".json.tmp"
            // ending fails readers' endsWith(".json") filter, so it is never parsed.
            Path temp = dir.resolve(file.getFileName() + ".tmp");
            Files.writeString(temp, data.toString(), StandardCharsets.UTF_8);
            try {
                // Atomic replace, so a reader never sees a half-written file.
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AccessDeniedException busy) {
                // Another process holds the file: skip this refresh and drop the temp file.
                Files.deleteIfExists(temp);
            }
        } catch (IOException failure) {
            ArcanaHub.LOG.debug("[Arcana Hub] Could not share this server's players", failure);
        }
    }

    /** One player on another server, as shared in the presence file. */
    record Shared(String name, UUID uuid, boolean listed) {
    }

    /**
     * Players on the OTHER live shared servers, minus anyone vanished; each is flagged with whether
     * they allow listing.
     */
    static List<Shared> othersForList() {
        ArrayList<Shared> out = new ArrayList<>();
        try (Stream<Path> files = Files.list(Network.folder())) {
            for (Path file : files
                    .filter(f -> f.getFileName().toString().startsWith("presence-") && f.toString().endsWith(".json"))
                    .toList()) {
                // This server's own file is skipped by name. fileName() must give the same result
                // here as in share().
                if (file.getFileName().toString().equals(fileName(HubConfig.serverLabel()))) continue;
                JsonObject data = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8))
                        .getAsJsonObject();
                // A file without "at", or one that does not parse, throws into the catch below. No
                // later files are read on that call.
                if (System.currentTimeMillis() - data.get("at").getAsLong() > STALE) continue;
                for (JsonElement element : data.getAsJsonArray("players")) {
                    JsonObject entry = element.getAsJsonObject();
                    if (entry.has("vanished") && entry.get("vanished").getAsBoolean()) continue;
                    String name = entry.get("name").getAsString();
                    // Files without "uuid" fall back to the offline-mode UUID made from the name.
                    UUID id = entry.has("uuid")
                            ? UUID.fromString(entry.get("uuid").getAsString())
                            : UUIDUtil.createOfflinePlayerUUID(name);
                    // listed is true unless the writer marked the player "unlisted".
                    out.add(new Shared(name, id, !entry.has("unlisted")));
                }
            }
        } catch (IOException | RuntimeException unreadable) {
            ArcanaHub.LOG.debug("[Arcana Hub] Could not read the other servers' players", unreadable);
        }
        return out;
    }

    /** One OTHER live server as shared in the presence file — its count and whether it is the hub. */
    record Server(String name, boolean hub, int players) {
    }

    /**
     * The OTHER live shared servers: each one's name, whether it is the hub, and its player count
     * without vanished players.
     */
    static List<Server> otherServers() {
        ArrayList<Server> out = new ArrayList<>();
        try (Stream<Path> files = Files.list(Network.folder())) {
            for (Path file : files
                    .filter(f -> f.getFileName().toString().startsWith("presence-") && f.toString().endsWith(".json"))
                    .toList()) {
                if (file.getFileName().toString().equals(fileName(HubConfig.serverLabel()))) continue;
                JsonObject data = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8))
                        .getAsJsonObject();
                if (System.currentTimeMillis() - data.get("at").getAsLong() > STALE) continue;
                String name = data.get("server").getAsString();
                // Files with no "role" count as the hub only when the server is named "Lobby",
                // ignoring case.
                boolean hub = data.has("role") ? "hub".equals(data.get("role").getAsString())
                        : name.equalsIgnoreCase("Lobby");
                int players = 0;
                for (JsonElement element : data.getAsJsonArray("players")) {
                    JsonObject entry = element.getAsJsonObject();
                    if (entry.has("vanished") && entry.get("vanished").getAsBoolean()) continue;
                    players++;
                }
                out.add(new Server(name, hub, players));
            }
        } catch (IOException | RuntimeException unreadable) {
            ArcanaHub.LOG.debug("[Arcana Hub] Could not read the other servers' players", unreadable);
        }
        return out;
    }

    /**
     * Whether Vanishmod currently hides this player, asked by reflection so this mod still runs
     * without Vanishmod present.
     */
    static boolean vanished(ServerPlayer player) {
        // noVanish latches: once Vanishmod is absent or a call fails, no one is reported vanished
        // again until restart.
        if (noVanish) return false;
        try {
            Method check = vanishCheck;
            if (check == null) {
                // Checking the mod list first avoids a failing Class.forName and its warning when
                // Vanishmod is not installed.
                if (!ModList.get().isLoaded("vmod")) {
                    noVanish = true;
                    return false;
                }
                vanishCheck = check = Class.forName("redstonedubstep.mods.vanishmod.VanishUtil")
                        .getMethod("isVanished", Player.class);
            }
            return (Boolean) check.invoke(null, player);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            noVanish = true;
            ArcanaHub.LOG.warn("[Arcana Hub] Cannot ask Vanishmod who is vanished; vanished staff will show on the"
                    + " lobby's player list", failure);
            return false;
        }
    }

    private static String fileName(String label) {
        // Example: "Survival #2" becomes "presence-survival-2.json", with each run of other
        // characters collapsed to one dash. Labels differing only in case or punctuation map to
        // the same file.
        return "presence-" + label.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-") + ".json";
    }

    private static int list(CommandContext<CommandSourceStack> c) {
        CommandSourceStack source = c.getSource();
        MinecraftServer server = source.getServer();
        ServerPlayer viewer = source.getEntity() instanceof ServerPlayer direct ? direct : null;

        ArrayList<ServerPlayer> players = new ArrayList<>(server.getPlayerList().getPlayers());
        // Order: overworld, nether, end, then other dimensions by id. Within a dimension, players
        // in the viewer's level sort nearest first, and everyone else ties at 0. Names break ties,
        // ignoring case.
        players.sort(Comparator
                .comparing((ServerPlayer p) -> order(p.level().dimension()))
                .thenComparing(p -> p.level().dimension().location().toString())
                .thenComparingDouble(p -> viewer != null && viewer.level() == p.level()
                        ? viewer.distanceToSqr(p) : 0.0)
                .thenComparing(p -> p.getGameProfile().getName(), String.CASE_INSENSITIVE_ORDER));

        source.sendSuccess(() -> Component.literal("All-Seeing: " + players.size()
                + (players.size() == 1 ? " player" : " players") + " on " + HubConfig.serverLabel())
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD), false);
        // Each lambda captures its own player, so every line is built for the right one.
        for (ServerPlayer player : players) source.sendSuccess(() -> line(player, viewer), false);

        int others = 0;
        try (Stream<Path> files = Files.list(Network.folder())) {
            for (Path file : files
                    .filter(f -> f.getFileName().toString().startsWith("presence-") && f.toString().endsWith(".json"))
                    .sorted().toList()) {
                if (file.getFileName().toString().equals(fileName(HubConfig.serverLabel()))) continue; // skip ours
                JsonObject data = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
                if (System.currentTimeMillis() - data.get("at").getAsLong() > STALE) continue; // that server is down
                JsonArray list = data.getAsJsonArray("players");
                String name = data.get("server").getAsString();
                // Unlike othersForList() and otherServers(), this count and the lines below
                // include vanished players, tagged " (vanished)".
                source.sendSuccess(() -> Component.literal(name + ": "
                        + list.size() + (list.size() == 1 ? " player" : " players")).withStyle(ChatFormatting.GOLD), false);
                for (JsonElement element : list) {
                    JsonObject entry = element.getAsJsonObject();
                    // An unparsable dimension id throws into the catch, ending the listing of
                    // other servers.
                    ResourceKey<Level> dimension = ResourceKey.create(Registries.DIMENSION,
                            ResourceLocation.parse(entry.get("dimension").getAsString()));
                    String rank = (entry.has("rank") ? " [" + entry.get("rank").getAsString() + "]" : "")
                            + (entry.has("vanished") && entry.get("vanished").getAsBoolean() ? " (vanished)" : "");
                    MutableComponent shown = Component.literal("  " + entry.get("name").getAsString() + rank)
                            .withStyle(ChatFormatting.WHITE)
                            .append(Component.literal("  " + DimensionGates.name(dimension) + " "
                                    + entry.get("x").getAsInt() + ", " + entry.get("y").getAsInt() + ", "
                                    + entry.get("z").getAsInt()).withStyle(ChatFormatting.GRAY));
                    source.sendSuccess(() -> shown, false);
                }
                others += list.size();
            }
        } catch (IOException | RuntimeException unreadable) {
            ArcanaHub.LOG.debug("[Arcana Hub] Could not read the other servers' players", unreadable);
        }
        // The command result is the total across this server and every live shared server.
        return players.size() + others;
    }

    /** One player: name, location, range to the viewer, and health — with a hover and a teleport click. */
    private static Component line(ServerPlayer player, ServerPlayer viewer) {
        ServerLevel level = player.serverLevel();
        BlockPos pos = player.blockPosition();
        Ranks.Rank rank = Ranks.of(player.getUUID());

        MutableComponent name = Component.literal(player.getGameProfile().getName()).withStyle(ChatFormatting.WHITE);
        if (rank.staff()) name = Component.empty().append(Ranks.tag(rank)).append(name);

        String where = DimensionGates.name(level.dimension()) + " " + pos.getX() + ", " + pos.getY() + ", " + pos.getZ();
        String away = viewer == null ? ""
                : (viewer.level() != level
                ? "  (other dimension)"
                : "  " + Math.round(Math.sqrt(viewer.distanceToSqr(player))) + "m");
        // Only the biome's path is shown, with underscores as spaces: "dark_forest" becomes "dark
        // forest". The namespace is dropped.
        String biome = level.getBiome(pos).unwrapKey()
                .map(key -> key.location().getPath().replace('_', ' '))
                .orElse("unknown");
        int health = Math.round(player.getHealth());

        Component hover = Component.literal(player.getGameProfile().getName()).withStyle(ChatFormatting.GOLD)
                .append(Component.literal("\n" + where
                        + "\nBiome: " + biome
                        + "\nHealth: " + health + " / " + Math.round(player.getMaxHealth())
                        + "\nFood: " + player.getFoodData().getFoodLevel() + " / 20"
                        + "\nMode: " + player.gameMode.getGameModeForPlayer().getName()
                        + "\nPing: " + player.connection.latency() + " ms"
                        + "\n\nClick to fill in /tp").withStyle(ChatFormatting.GRAY));

        MutableComponent line = Component.literal("  ").append(name)
                .append(Component.literal("  " + where).withStyle(ChatFormatting.GRAY))
                .append(Component.literal(away).withStyle(ChatFormatting.DARK_GRAY))
                .append(Component.literal("  ♥" + health).withStyle(ChatFormatting.RED))
                .append(Component.literal("  " + player.gameMode.getGameModeForPlayer().getName())
                        .withStyle(ChatFormatting.DARK_AQUA));
        // The click and hover are set on the outer component, so every appended part inherits them
        // and clicking anywhere on the line suggests the command.
        return line.withStyle(s -> s
                .withClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND,
                        "/tp " + player.getGameProfile().getName()))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, hover)));
    }

    private static int order(ResourceKey<Level> dimension) {
        if (dimension == Level.OVERWORLD) return 0;
        if (dimension == Level.NETHER) return 1;
        if (dimension == Level.END) return 2;
        return 3;
    }
}
