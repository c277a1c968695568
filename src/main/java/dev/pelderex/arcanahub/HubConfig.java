package dev.pelderex.arcanahub;

import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.toml.TomlParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLPaths;

import org.slf4j.Logger;

/**
 * Reads arcana-hub.toml and decides which role this server plays in a small network: the lobby the
 * world menu lives on (role "hub") or one of the worlds the menu sends players to (role "world").
 * Role off means nothing below changes on this server.
 *
 * The file is read again when its timestamp changes, so editing the menu takes effect while the
 * server runs.
 */
public final class HubConfig {
    /**
     * OFF is also what an empty role string means.
     */
    public enum Role { OFF, HUB, WORLD }

    /** One world in the hub's menu. host:port is where the game sends the player; statusHost:Port is
     *  where the hub asks whether it is up and how many are on it (usually the same external address,
     *  or 127.0.0.1 when the world is on the same machine). */
    public record World(String id, String name, String description, String host, int port,
                        String statusHost, int statusPort, boolean staff) {}

    /**
     * Matches the "up to 12" the default file tells admins.
     */
    public static final int MAX_WORLDS = 12;

    /**
     * These starting values stay in use until the first successful load, and for good if the file
     * never parses.
     */
    private static volatile Role role = Role.OFF;
    private static volatile List<World> worlds = List.of();
    private static volatile String hubHost = "127.0.0.1";
    private static volatile String worldName = "World";
    private static volatile int hubPort = 25565;
    private static volatile boolean modLock;
    private static volatile Set<String> clientMods = Set.of();
    private static volatile String networkFolder = "arcana-network";
    private static volatile String commandLog = "";
    private static volatile String logName = "";
    private static volatile boolean logPrivateMessages;
    private static volatile boolean logCommandBlocks;
    private static volatile Map<String, List<String>> rankRules = Map.of();
    /** Command prefixes (first words) that never reach the Discord log or the server log. From the
     *  file's skip list, defaulting to these. */
    static final List<String> SKIP_DEFAULT = List.of("arcana party accept", "arcana team accept");
    private static volatile List<String> logSkip = SKIP_DEFAULT;
    private static volatile int generation;
    /** Natural mob spawning once every N ticks. From [performance]. 1 is the game's own frequency;
     *  a higher value skips whole ticks so the server spends less on spawning when many players are
     *  on, while the mob caps stay the same so the world reaches its numbers, just slower after
     *  kills. The rare animal pass still runs every 400 ticks regardless. */
    private static volatile int spawnInterval = 1;
    /** On the hub and worlds: write players' files on a separate thread instead of inside the
     *  autosave tick, so the autosave every five minutes does not stop the server while each
     *  player's file reaches the disk. Cosmetic Armor's own player files are written the same way.
     *  From [performance]; on by default. */
    private static volatile boolean asyncPlayerSaves = true;
    /** On the hub and worlds: spread the chunk saves of the autosave every five minutes, which would
     *  otherwise all land in one tick, over the ticks after it, a few milliseconds each, until every
     *  changed chunk is saved (usually within a minute). Unloading chunks, /save-all and stopping the
     *  server still save at once. From [performance]; on by default. */
    private static volatile boolean rollingChunkSaves = true;
    /** Per tick, how long the rolling saves may spend saving chunks. From [performance]. 1..40 ms. */
    private static volatile int rollingSaveMillis = 3;
    /** On the hub and worlds with Arcana: before a player leaves Heaven (falling below it, or cast
     *  out), the overworld chunk they land in is made in the background while they slow-fall in
     *  Heaven for a moment, instead of the server stopping until it is generated. From
     *  [performance]; on by default. false leaves Arcana's exit untouched. */
    private static volatile boolean backgroundHeavenLandings = true;

    /** The lobby grants every player Air Dash to use free and without rank; false takes even that
     *  from them (the spell stays sealed below Dev, like any other). From [lobby]; on by default. */
    private static volatile boolean lobbyAirDash = true;
    /** The lobby grants every player Arcana's Silent Invocation, always on: spells are cast without
     *  speaking their incantations. From [lobby]; on by default. */
    private static volatile boolean lobbySilent = true;
    /** The lobby's EP board: every world shares its rankings; the lobby reads the top player of
     *  `boardWorld` and keeps a figure of them (in their own skin) standing at the player's feet
     *  block at boardPos, facing the lobby's spawn, with EP above. Admins and Devs are left off
     *  unless boardIncludeStaff. From [leaderboard]. */
    private static volatile boolean boardShare = true;
    /**
     * Off by default: only a boolean true turns it on.
     */
    private static volatile boolean boardIncludeStaff;
    /** The auction house (world servers only): /auction opens a UI where players sell items for
     *  insight or for items and amounts; the house lives with this world's data and every trade is
     *  logged. Disable to shut it (listings are kept). From [auction]; on by default. */
    private static volatile boolean auctionEnabled = true;
    private static volatile String boardWorld = "";
    /** The lobby's EYE board: every world keeps its eye leader in the network's rankings; the lobby
     *  shows the player with the most eyes (Demon and Heaven together) at this spot. */
    private static volatile String eyeBoardWorld = "";
    /** The lobby's TEAM board: every team's members' EP adds up into one total, and the lobby shows
     *  the leader of the top team of this world. */
    private static volatile String teamBoardWorld = "";
    /** The lobby's INSIGHT board: the player with the most insight in this world, in their own skin. */
    private static volatile String insightBoardWorld = "";
    private static volatile Vec3 boardPos = Vec3.ZERO;
    private static volatile Vec3 eyeBoardPos = Vec3.ZERO;
    private static volatile Vec3 teamBoardPos = Vec3.ZERO;
    private static volatile Vec3 insightBoardPos = Vec3.ZERO;
    /** The hub's boards: how large their texts are drawn, as a multiple of Minecraft's built-in
     *  size (1). At 0.85, lines wrap at about 2.5 blocks, so boards three blocks apart stay
     *  clear of each other. From [boards]. 0.3..3. */
    private static volatile float boardTextScale = 0.85f;
    /** The tab list header and footer on the hub and the worlds: this server's name and address,
     *  its TPS, ping, uptime and everyone online, above and below the player list. From [tab]. */
    private static volatile boolean tabEnabled = true;
    private static volatile String tabTitle = "ARCANA";
    private static volatile String tabAddress = "play.network.example";
    /** This world accepts staff ranks (mod, admin, dev) and operators only; anyone else is turned
     *  away at the door with a message. From [world]; off by default. */
    private static volatile boolean staffOnly;
    /** Chunk claims on this world: a player claims a chunk (golden shovel, or /claim) up to
     *  claimLimit; in a claimed chunk only its owner, the players they /trust, and admins and devs
     *  may break, place or touch. From [claims]. */
    private static volatile boolean claimsEnabled;
    /** Hardcore on this world: a player killed by another player may not come back to this world
     *  for banHours real hours (the lobby's menu shows how long is left). From [hardcore]. */
    private static volatile boolean hardcoreEnabled;
    private static volatile int claimLimit = 64;
    private static volatile int hardcoreBanHours = 72;
    /**
     * Not volatile because it is read and written only inside the synchronized methods.
     */
    private static long modified = Long.MIN_VALUE;

    /**
     * Written to disk when the file is missing and then parsed straight back in the same load. It
     * must stay valid TOML, and its values should match the field defaults above, or a fresh
     * server starts with settings that differ from what the file says.
     */
    static final String DEFAULTS = """
            # Arcana Hub settings. A network is one lobby server (role "hub") whose world menu sends players to the world
            # servers (role "world"), and /hub on each world that sends them back, using Minecraft's own server transfer.
            # Every server and every player runs the same modpack. This file is read again within a few seconds of being saved.
            #
            # role: "off" (the default: nothing changes), "hub" (this server is the lobby) or "world" (one of the worlds).
            # Every server players are sent to (the hub and each world) needs accepts-transfers=true in server.properties.
            role = "off"

            # On a world server: where /hub sends players (the hub's address as players connect to it).
            [hub]
            host = "127.0.0.1"
            port = 25565

            # On a world server: this world's name, shown when a player arrives. staffOnly: only staff ranks (mod, admin, dev)
            # and operators may join, for a world being set up or reviewed; anyone else is turned away with a message.
            [world]
            name = "World"
            staffOnly = false

            # On the hub: the worlds in its menu, in order (up to 12). host and port are what players' games connect to;
            # status is where the hub checks whether the world is up and how many are on it (127.0.0.1 when the world
            # runs on the same machine). staff = true lists the world for staff only (a world still being reviewed).
            # Copy the block for each world.
            #
            # [[worlds]]
            # id = "world1"
            # name = "World 1"
            # description = "Survival anarchy. No rules."
            # host = "play.example.com"
            # port = 25566
            # status = "127.0.0.1:25566"
            # staff = false

            # Chunk claims (role "world"): a player claims the chunk they use a golden shovel on (or stand in, with /claim), up
            # to maxChunks (staff can give a player another limit). In a claimed chunk only its owner, the players they
            # /trust, and admins and devs may break, place or use blocks, open containers or hurt animals and the like; Arcana's
            # spells, explosions, fire, pistons and fluids from outside leave it alone too.
            [claims]
            enabled = false
            maxChunks = 64

            # Hardcore (role "world"): a player killed by another player (directly, by a spell, by what they summoned, or
            # bleeding out after being knocked down by one) may not come back to this world for banHours real hours. The lobby's
            # menu shows how long is left. Staff: /hardcore bans, /hardcore unban <player>.
            [hardcore]
            enabled = false
            banHours = 72

            # Official modpack only (any role): a player whose game has a mod that this server does not have, and that is not
            # listed in clientMods, is turned away with the names of the mods to remove. clientMods are the official pack's
            # mods that only players' games have (menus, dynamic lights, tooltips...), with the libraries inside them.
            [modlock]
            enabled = false
            clientMods = []

            # Ranks, moderation and the command log (role "hub" or "world"). folder is shared by every server of the network on
            # this machine: it keeps the ranks, bans and mutes, so they count on every server. A path relative to the server's
            # folder, or absolute; give every server the same one.
            [network]
            folder = "arcana-network"

            # Every command run on this server (by players, the console or RCON) is posted to this Discord webhook; empty is
            # off. Anyone with the address can post in that channel, so keep this file out of the modpack players download.
            # name is what the posts are signed with (empty: "Lobby" on the hub, the world's name on a world).
            # Private messages (/msg, /tell, /w, /teammsg) are logged without their text unless logPrivateMessages is true.
            # skip: commands left out of the log (and the server log) entirely, by their first words.
            [discord]
            commandLog = ""
            name = ""
            logPrivateMessages = false
            logCommandBlocks = false
            skip = ["arcana party accept", "arcana team accept"]

            # Natural mob spawning (any role). The game tries to spawn mobs around every player on every tick (1, the default);
            # 2 tries on every second tick, which roughly halves the server's spawning work when many players are spread out.
            # Mob caps are unchanged, so mobs still reach their usual numbers; they only refill more slowly after being killed.
            # The rare animal spawning pass (every 400 ticks) always runs. 1..20; read again when this file is saved.
            [performance]
            spawnInterval = 1
            # On the hub and worlds: players' files are written by a separate thread instead of the server's own, so the
            # autosave every five minutes no longer stops the server while each player's file reaches the disk. The data is
            # taken at the same moment as before; a player's file is fully written before they can load again. false writes
            # them on the server thread, as Minecraft does. Cosmetic Armor's own player files are written the same way.
            asyncPlayerSaves = true
            # On the hub and worlds: the autosave every five minutes no longer saves every changed chunk in one tick (seconds
            # with many players on); it lists them, and each tick after it saves the next ones for at most rollingSaveMillis
            # milliseconds (all dimensions together) until all are saved, usually within a minute. Unloading chunks, /save-all
            # and stopping the server still save at once; /save-off still stops it. false saves them all in the autosave's
            # tick, as Minecraft does. rollingSaveMillis: 1..40.
            rollingChunkSaves = true
            rollingSaveMillis = 3
            # On the hub and worlds with Arcana: before a player leaves Heaven (falling below it, or cast out), the overworld
            # chunk they land in is made in the background while they slow-fall in Heaven for a moment, instead of the server
            # stopping until it is generated (seconds, far from spawn). false leaves Arcana's exit as it is.
            backgroundHeavenLandings = true

            # The lobby (role "hub"): everyone there knows Air Dash and has it on their spell bar, and casts it free and without
            # its rank; every other spell stays sealed below Dev. false seals Air Dash as well. silentInvocation gives everyone
            # there Arcana's Silent Invocation and keeps it switched on, so spells are cast without speaking their incantation.
            [lobby]
            airDash = true
            silentInvocation = true

            # The EP board. On a world: share this world's strongest players by Arcana EP every five minutes (Admins and Devs are
            # left off unless includeStaff; Mods are ranked). On the hub: show the strongest player of the world named here (as that world names
            # itself, e.g. "Survival 1"): a figure of them, in their own skin, stands on the block below x, y, z (the spot a
            # player stands on) facing the lobby's spawn, with their name and EP above it; /leaderboard lists that world's top
            # ten and the player's own place. An empty world shows no board.
            [leaderboard]
            share = true
            includeStaff = false
            world = ""
            x = 0.0
            y = 0.0
            z = 0.0

            # On the hub: the eye board, the player of that world holding the most eyes (Demon and Heaven Eyes together), shown
            # the same way at its own spot. Worlds share it with the EP standings.
            [eyeboard]
            world = ""
            x = 0.0
            y = 0.0
            z = 0.0

            # The team board (hub): the strongest Arcana team of the world named here, by its members' EP added together
            # (shared with the EP board; staff members' EP counts only with includeStaff). The team's leader stands on the block
            # below x, y, z in their own skin, under the team's [TAG], its name, its leader and its EP; /teamleaderboard lists
            # that world's top ten teams and the player's own team. An empty world shows no team board.
            [teamboard]
            world = ""
            x = 0.0
            y = 0.0
            z = 0.0

            # The Insight board (hub): the player with the most Arcana Insight in the world named here (shared with the EP board,
            # staff ranks left off unless includeStaff), standing on the block below x, y, z in their own skin under their name
            # and Insight. An empty world shows no Insight board.
            [insightboard]
            world = ""
            x = 0.0
            y = 0.0
            z = 0.0

            # The hub's boards: how large their texts are drawn (1 = Minecraft's own text size; 0.3..3). Lines wrap at about
            # 2.5 blocks at 0.85, so boards three blocks apart stay clear of each other. Read again when this file is saved.
            [boards]
            textScale = 0.85

            # The tab list's header and footer (role hub or world): the title and this server's name and address above the list;
            # TPS, ping, uptime, everyone online on each server, the boards' leaders and the player's own place below it.
            [tab]
            enabled = true
            title = "ARCANA"
            address = "play.network.example"

            # The auction house (role "world" only, never the hub): /auction opens a screen where players sell items for Arcana
            # Insight or for an item and an amount. It saves with this world, and every trade is logged in
            # <world>/arcana-hub/auction/. false shuts it; its listings stay saved for when it opens again.
            [auction]
            enabled = true

            # What each staff rank may use besides its permission level (mod 0, admin 2, dev 4 = every command). A rank left out
            # keeps its defaults (see the README); a list given here replaces that rank's list. Commands are written as paths:
            # "kick" is all of /kick, "arcana.build.show" only /arcana build show. /rank commands lists every path on this
            # server, and /rank test mod <command> says whether a mod could run that command.
            #
            # [ranks.mod]
            # allow = ["kick", "tempban", "unban", "mute", "warn", "history", "spec"]
            #
            # [ranks.admin]
            # deny = ["arcana.config", "gamerule"]
            """;

    private HubConfig() {}

    public static Role role() {
        return role;
    }

    public static boolean hub() {
        return role == Role.HUB;
    }

    public static boolean world() {
        return role == Role.WORLD;
    }

    public static boolean network() {
        return role != Role.OFF;
    }

    public static String networkFolder() {
        return networkFolder;
    }

    public static String commandLog() {
        return commandLog;
    }

    public static boolean logPrivateMessages() {
        return logPrivateMessages;
    }

    public static boolean logCommandBlocks() {
        return logCommandBlocks;
    }

    public static List<String> logSkip() {
        return logSkip;
    }

    public static String serverLabel() {
        // An explicit discord.name wins. Without one, the label is "Lobby" on the hub, the world's
        // name on a world, and "Server" when the role is off.
        return !logName.isEmpty() ? logName : hub() ? "Lobby" : world() ? worldName : "Server";
    }

    /** A rank's list ("allow" or "deny"), as written under [ranks.X] (possibly empty), or null when
     *  the rank keeps its defaults. */
    static List<String> rankRule(String rank, String list) {
        // Keys are "rank.list", for example "admin.deny", as built in load().
        return rankRules.get(rank + "." + list);
    }

    /**
     * Increases by one on each successful load, so callers can compare it with a value they saw
     * earlier to notice new settings.
     */
    static int generation() {
        return generation;
    }

    /**
     * Loads only the first time. Long.MIN_VALUE means no timestamp has been stored yet, which
     * happens when the file could not even be created or stat'ed.
     */
    static synchronized void ensureLoaded() {
        if (modified == Long.MIN_VALUE) {
            load();
        }
    }

    public static List<World> worlds() {
        return worlds;
    }

    public static String hubHost() {
        return hubHost;
    }

    public static int hubPort() {
        return hubPort;
    }

    public static String worldName() {
        return worldName;
    }

    public static boolean modLock() {
        return modLock;
    }

    public static Set<String> clientMods() {
        return clientMods;
    }

    public static int spawnInterval() {
        return spawnInterval;
    }

    public static boolean asyncPlayerSaves() {
        return asyncPlayerSaves;
    }

    public static boolean rollingChunkSaves() {
        return rollingChunkSaves;
    }

    public static int rollingSaveMillis() {
        return rollingSaveMillis;
    }

    public static boolean backgroundHeavenLandings() {
        return backgroundHeavenLandings;
    }

    public static boolean lobbyAirDash() {
        return lobbyAirDash;
    }

    public static boolean lobbySilent() {
        return lobbySilent;
    }

    public static boolean auction() {
        // The auction, staff-only, claims and hardcore switches are true only on a world server;
        // the hub and an off server always get false, whatever the file says.
        return role == Role.WORLD && auctionEnabled;
    }

    static boolean boardShare() {
        return boardShare;
    }

    static boolean boardIncludeStaff() {
        return boardIncludeStaff;
    }

    static String boardWorld() {
        return boardWorld;
    }

    static Vec3 boardPos() {
        return boardPos;
    }

    static String eyeBoardWorld() {
        return eyeBoardWorld;
    }

    static Vec3 eyeBoardPos() {
        return eyeBoardPos;
    }

    static String teamBoardWorld() {
        return teamBoardWorld;
    }

    static Vec3 teamBoardPos() {
        return teamBoardPos;
    }

    static String insightBoardWorld() {
        return insightBoardWorld;
    }

    static Vec3 insightBoardPos() {
        return insightBoardPos;
    }

    static float boardTextScale() {
        return boardTextScale;
    }

    static boolean tabEnabled() {
        return tabEnabled;
    }

    static String tabTitle() {
        return tabTitle;
    }

    static String tabAddress() {
        return tabAddress;
    }

    /** True on a world set to accept staff and operators only. */
    public static boolean staffOnly() {
        return role == Role.WORLD && staffOnly;
    }

    public static boolean claims() {
        return role == Role.WORLD && claimsEnabled;
    }

    public static int claimLimit() {
        return claimLimit;
    }

    public static boolean hardcore() {
        return role == Role.WORLD && hardcoreEnabled;
    }

    public static int hardcoreBanHours() {
        return hardcoreBanHours;
    }

    /**
     * Returns null when no world has this id. The match is exact and case-sensitive against the
     * lowercase ids stored by load().
     */
    public static World find(String id) {
        for (World w : worlds) {
            if (w.id().equals(id)) {
                return w;
            }
        }
        return null;
    }

    private static final Logger LOG = ArcanaHub.LOG;

    public static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve("arcana-hub.toml");
    }

    /** Re-read the file if it changed since the last load. */
    static synchronized void reloadIfChanged() {
        try {
            Path path = file();
            // A missing file is not recreated here, so deleting the file keeps the current
            // settings until the next full load(). Any timestamp change counts, including one that
            // goes back in time.
            if (Files.exists(path) && Files.getLastModifiedTime(path).toMillis() != modified) {
                load();
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Every value is first read into a local and checked, and only after the whole file passes are
     * the fields replaced, so a bad file never leaves half its values in use. Any IOException or
     * RuntimeException, including a thrown range check or a failed number parse, ends in the catch
     * below, and the previous settings stay as they were.
     */
    static synchronized void load() {
        Path path = file();
        try {
            if (!Files.exists(path)) {
                Files.writeString(path, DEFAULTS, StandardCharsets.UTF_8);
            }
            // The timestamp is stored before parsing, so a file that fails to parse is not read
            // again on every check; it is only retried once it is saved again with a new
            // timestamp.
            modified = Files.getLastModifiedTime(path).toMillis();
            UnmodifiableConfig config = new TomlParser().parse(Files.readString(path, StandardCharsets.UTF_8));

            String roleText = String.valueOf(config.getOrElse("role", "off")).trim().toLowerCase(Locale.ROOT);
            Role nextRole = switch (roleText) {
                case "hub" -> Role.HUB;
                case "world" -> Role.WORLD;
                case "off", "" -> Role.OFF;
                default -> throw new IllegalArgumentException("role must be \"off\", \"hub\" or \"world\" (got \""
                        + roleText + "\")");
            };

            String nextHubHost = String.valueOf(config.getOrElse("hub.host", "127.0.0.1")).trim();
            int nextHubPort = port(config.getOrElse("hub.port", 25565), "hub.port");
            String nextWorldName = String.valueOf(config.getOrElse("world.name", "World")).trim();
            boolean nextLock = Boolean.TRUE.equals(config.getOrElse("modlock.enabled", false));
            // Insertion order only matters until the Set.copyOf below.
            LinkedHashSet<String> nextClientMods = new LinkedHashSet<>();
            if (config.get("modlock.clientMods") instanceof List<?> mods) {
                for (Object mod : mods) {
                    if (mod != null && !String.valueOf(mod).isBlank()) {
                        nextClientMods.add(String.valueOf(mod).trim().toLowerCase(Locale.ROOT));
                    }
                }
            }

            ArrayList<World> next = new ArrayList<>();
            LinkedHashSet<String> ids = new LinkedHashSet<>();
            if (config.get("worlds") instanceof List<?> entries) {
                for (Object entry : entries) {
                    // Entries that are not tables are skipped without an error.
                    if (!(entry instanceof UnmodifiableConfig w)) {
                        continue;
                    }
                    // Lowercased before the pattern check, so "World1" is accepted and stored as
                    // "world1". Lookups through find() must use the lowercase form.
                    String id = String.valueOf(w.getOrElse("id", "")).trim().toLowerCase(Locale.ROOT);
                    if (!id.matches("[a-z0-9_-]{1,32}")) {
                        throw new IllegalArgumentException("each world needs an id of letters, digits, - or _ (got \""
                                + id + "\")");
                    }
                    // add() returns false for an id already seen, so a repeated id rejects the
                    // whole file.
                    if (!ids.add(id)) {
                        throw new IllegalArgumentException("world id \"" + id + "\" is listed twice");
                    }
                    String host = String.valueOf(w.getOrElse("host", "")).trim();
                    if (host.isEmpty()) {
                        throw new IllegalArgumentException("world \"" + id + "\" needs a host");
                    }
                    int port = port(w.getOrElse("port", 25565), "port of " + id);
                    // When status is left out, it defaults to the world's own host:port, so the
                    // hub checks the same address players connect to.
                    String status = String.valueOf(w.getOrElse("status", host + ":" + port)).trim();
                    String statusHost = status;
                    int statusPort = port;
                    int colon = status.lastIndexOf(':');
                    if (colon > 0) {
                        statusHost = status.substring(0, colon);
                        statusPort = port(Integer.parseInt(status.substring(colon + 1).trim()), "status of " + id);
                    }
                    next.add(new World(id, clip(String.valueOf(w.getOrElse("name", id)), 48),
                            clip(String.valueOf(w.getOrElse("description", "")), 160),
                            host, port, statusHost, statusPort,
                            Boolean.TRUE.equals(w.getOrElse("staff", false))));
                    // The loop stops as soon as the 12th world is added. Entries after it are
                    // neither checked nor shown, so a 13th with a bad id does not fail the file.
                    if (next.size() >= MAX_WORLDS) {
                        break;
                    }
                }
            }

            String nextFolder = String.valueOf(config.getOrElse("network.folder", "arcana-network")).trim();
            String nextLog = String.valueOf(config.getOrElse("discord.commandLog", "")).trim();
            if (!nextLog.isEmpty() && !nextLog.startsWith("https://") && !nextLog.startsWith("http://127.0.0.1")
                    && !nextLog.startsWith("http://localhost")) {
                throw new IllegalArgumentException("discord.commandLog must be a Discord webhook address (https://...)");
            }
            String nextLogName = clip(String.valueOf(config.getOrElse("discord.name", "")), 32);
            boolean nextPrivate = Boolean.TRUE.equals(config.getOrElse("discord.logPrivateMessages", false));
            boolean nextBlocks = Boolean.TRUE.equals(config.getOrElse("discord.logCommandBlocks", false));
            // An absent skip list keeps the defaults. A list that is present, even an empty one,
            // replaces them completely.
            List<String> nextSkip = SKIP_DEFAULT;
            if (config.get("discord.skip") instanceof List<?> skip) {
                // Each entry is normalised the way commands are compared. For example, " /Arcana
                // Party accept" becomes "arcana party accept": the leading slash is dropped, runs
                // of spaces become one, and the text is lowercased. Entries that end up empty are
                // dropped.
                nextSkip = skip.stream().filter(e -> e != null)
                        .map(e -> String.valueOf(e).trim().replaceFirst("^/", "").replaceAll("\\s+", " ")
                                .toLowerCase(Locale.ROOT))
                        .filter(e -> !e.isEmpty()).toList();
            }

            Object intervalValue = config.getOrElse("performance.spawnInterval", 1);
            // A TOML number is truncated, so 2.7 becomes 2. A string is parsed and throws unless
            // it is a whole number.
            int nextSpawnInterval = intervalValue instanceof Number n ? n.intValue()
                    : Integer.parseInt(String.valueOf(intervalValue).trim());
            if (nextSpawnInterval < 1 || nextSpawnInterval > 20) {
                throw new IllegalArgumentException(
                        "performance.spawnInterval must be 1..20 (got " + nextSpawnInterval + ")");
            }

            // These on-by-default switches turn off only for a boolean false. Any other value,
            // such as the string "false", leaves them on. The off-by-default switches read with
            // Boolean.TRUE.equals work the other way round: only a boolean true turns them on.
            boolean nextAsyncSaves = !Boolean.FALSE.equals(config.getOrElse("performance.asyncPlayerSaves", true));
            boolean nextRolling = !Boolean.FALSE.equals(config.getOrElse("performance.rollingChunkSaves", true));
            boolean nextHeavenLandings = !Boolean.FALSE.equals(
                    config.getOrElse("performance.backgroundHeavenLandings", true));
            Object millisValue = config.getOrElse("performance.rollingSaveMillis", 3);
            int nextRollingMillis = millisValue instanceof Number n ? n.intValue()
                    : Integer.parseInt(String.valueOf(millisValue).trim());
            if (nextRollingMillis < 1 || nextRollingMillis > 40) {
                throw new IllegalArgumentException(
                        "performance.rollingSaveMillis must be 1..40 (got " + nextRollingMillis + ")");
            }
            boolean nextAirDash = !Boolean.FALSE.equals(config.getOrElse("lobby.airDash", true));
            boolean nextSilent = !Boolean.FALSE.equals(config.getOrElse("lobby.silentInvocation", true));
            boolean nextAuction = !Boolean.FALSE.equals(config.getOrElse("auction.enabled", true));
            boolean nextShare = !Boolean.FALSE.equals(config.getOrElse("leaderboard.share", true));
            boolean nextStaff = Boolean.TRUE.equals(config.getOrElse("leaderboard.includeStaff", false));
            String nextBoardWorld = clip(String.valueOf(config.getOrElse("leaderboard.world", "")), 48);
            Vec3 nextBoardPos = new Vec3(
                    coordinate(config.getOrElse("leaderboard.x", 0), "leaderboard.x"),
                    coordinate(config.getOrElse("leaderboard.y", 0), "leaderboard.y"),
                    coordinate(config.getOrElse("leaderboard.z", 0), "leaderboard.z"));
            Object scaleValue = config.getOrElse("boards.textScale", 0.85);
            float nextTextScale = scaleValue instanceof Number n ? n.floatValue()
                    : Float.parseFloat(String.valueOf(scaleValue).trim());
            // The check is written negated so that NaN, which fails both comparisons, is rejected
            // as well.
            if (!(nextTextScale >= 0.3f && nextTextScale <= 3.0f)) {
                throw new IllegalArgumentException("boards.textScale must be 0.3..3 (got " + nextTextScale + ")");
            }
            String nextInsightWorld = clip(String.valueOf(config.getOrElse("insightboard.world", "")), 48);
            Vec3 nextInsightPos = new Vec3(
                    coordinate(config.getOrElse("insightboard.x", 0), "insightboard.x"),
                    coordinate(config.getOrElse("insightboard.y", 0), "insightboard.y"),
                    coordinate(config.getOrElse("insightboard.z", 0), "insightboard.z"));
            String nextTeamWorld = clip(String.valueOf(config.getOrElse("teamboard.world", "")), 48);
            Vec3 nextTeamPos = new Vec3(
                    coordinate(config.getOrElse("teamboard.x", 0), "teamboard.x"),
                    coordinate(config.getOrElse("teamboard.y", 0), "teamboard.y"),
                    coordinate(config.getOrElse("teamboard.z", 0), "teamboard.z"));
            String nextEyeWorld = clip(String.valueOf(config.getOrElse("eyeboard.world", "")), 48);
            Vec3 nextEyePos = new Vec3(
                    coordinate(config.getOrElse("eyeboard.x", 0), "eyeboard.x"),
                    coordinate(config.getOrElse("eyeboard.y", 0), "eyeboard.y"),
                    coordinate(config.getOrElse("eyeboard.z", 0), "eyeboard.z"));
            boolean nextStaffOnly = Boolean.TRUE.equals(config.getOrElse("world.staffOnly", false));
            boolean nextClaims = Boolean.TRUE.equals(config.getOrElse("claims.enabled", false));
            // 0 is allowed here, and means a player may claim no chunks.
            int nextClaimLimit = whole(config.getOrElse("claims.maxChunks", 64), "claims.maxChunks", 0, 100000);
            boolean nextHardcore = Boolean.TRUE.equals(config.getOrElse("hardcore.enabled", false));
            // 1 hour up to 8760 (24 × 365), one year of real hours.
            int nextBanHours = whole(config.getOrElse("hardcore.banHours", 72), "hardcore.banHours", 1, 24 * 365);
            boolean nextTab = !Boolean.FALSE.equals(config.getOrElse("tab.enabled", true));
            String nextTabTitle = clip(String.valueOf(config.getOrElse("tab.title", "ARCANA")), 32);
            String nextTabAddress = clip(String.valueOf(config.getOrElse("tab.address", "play.network.example")), 64);
            HashMap<String, List<String>> nextRules = new HashMap<>();
            for (String rank : List.of("mod", "admin", "dev")) {
                for (String kind : List.of("allow", "deny")) {
                    // Only mod, admin and dev are read, under keys such as "mod.allow". A list
                    // that is present but empty is stored as an empty list, unlike a missing one,
                    // which stays out of the map so rankRule returns null.
                    if (config.get("ranks." + rank + "." + kind) instanceof List<?> paths) {
                        nextRules.put(rank + "." + kind, paths.stream().filter(p -> p != null)
                                .map(p -> String.valueOf(p).trim()).filter(p -> !p.isEmpty()).toList());
                    }
                }
            }

            // From here the fields are replaced one at a time. A reader that does not go through
            // generation may briefly see some new values next to some old ones.
            role = nextRole;
            // Blank values fall back to their defaults here, after parsing. tabAddress has no such
            // fallback, so an empty address stays empty.
            hubHost = nextHubHost.isEmpty() ? "127.0.0.1" : nextHubHost;
            hubPort = nextHubPort;
            // Clipped to 48 characters after the fallback, so a blank name becomes "World".
            worldName = clip(nextWorldName.isEmpty() ? "World" : nextWorldName, 48);
            worlds = List.copyOf(next);
            modLock = nextLock;
            // Already trimmed, lowercased and de-duplicated above; blank and null entries were
            // dropped.
            clientMods = Set.copyOf(nextClientMods);
            networkFolder = nextFolder.isEmpty() ? "arcana-network" : nextFolder;
            commandLog = nextLog;
            logName = nextLogName;
            logPrivateMessages = nextPrivate;
            logCommandBlocks = nextBlocks;
            logSkip = nextSkip;
            rankRules = Map.copyOf(nextRules);
            spawnInterval = nextSpawnInterval;
            asyncPlayerSaves = nextAsyncSaves;
            rollingChunkSaves = nextRolling;
            rollingSaveMillis = nextRollingMillis;
            backgroundHeavenLandings = nextHeavenLandings;
            lobbyAirDash = nextAirDash;
            lobbySilent = nextSilent;
            auctionEnabled = nextAuction;
            boardShare = nextShare;
            boardIncludeStaff = nextStaff;
            boardWorld = nextBoardWorld;
            boardPos = nextBoardPos;
            eyeBoardWorld = nextEyeWorld;
            eyeBoardPos = nextEyePos;
            teamBoardWorld = nextTeamWorld;
            teamBoardPos = nextTeamPos;
            insightBoardWorld = nextInsightWorld;
            insightBoardPos = nextInsightPos;
            boardTextScale = nextTextScale;
            tabEnabled = nextTab;
            tabTitle = nextTabTitle.isEmpty() ? "ARCANA" : nextTabTitle;
            tabAddress = nextTabAddress;
            staffOnly = nextStaffOnly;
            claimsEnabled = nextClaims;
            claimLimit = nextClaimLimit;
            hardcoreEnabled = nextHardcore;
            hardcoreBanHours = nextBanHours;
            // Bumped last, inside the lock, after every field is written. Because these are
            // volatile, a thread that reads the new generation also sees every value written above
            // it.
            generation++;
            // Only a world server logs these rules, since the getters below ignore them on any
            // other role.
            if (role == Role.WORLD && (staffOnly || claimsEnabled || hardcoreEnabled)) {
                LOG.info("[Arcana Hub] World rules: {}{}{}",
                        staffOnly ? "staff only; " : "",
                        claimsEnabled ? "chunk claims (" + claimLimit + " each); " : "",
                        hardcoreEnabled ? "hardcore (a player's kill bans for " + hardcoreBanHours + " h)" : "");
            }
            LOG.info("[Arcana Hub] Settings: role {}, {} world(s) in the menu, /hub goes to {}:{}, "
                            + "modpack lock {} ({} client-only mods allowed), network folder {}, "
                            + "Discord command log {}, natural spawning every {} tick(s), "
                            + "lobby Air Dash {}, Silent Invocation {}, EP board {}",
                    role.name().toLowerCase(Locale.ROOT), worlds.size(), hubHost, hubPort,
                    modLock ? "on" : "off", clientMods.size(),
                    networkFolder, commandLog.isEmpty() ? "off" : "on", spawnInterval,
                    lobbyAirDash ? "on" : "off", lobbySilent ? "on" : "off",
                    boardWorld.isEmpty() ? (boardShare ? "shared" : "off")
                            : "showing " + boardWorld + " at " + boardPos
                            + (eyeBoardWorld.isEmpty() ? "" : ", eyes of " + eyeBoardWorld + " at " + eyeBoardPos)
                            + (teamBoardWorld.isEmpty() ? "" : ", the top team of " + teamBoardWorld + " at " + teamBoardPos)
                            + (insightBoardWorld.isEmpty() ? "" : ", the most Insight of " + insightBoardWorld + " at " + insightBoardPos));
        } catch (IOException | RuntimeException failure) {
            LOG.error("[Arcana Hub] Could not read {}; keeping the settings already in use", path, failure);
        }
    }

    /**
     * Accepts a TOML number or a numeric string. Anything outside 1..65535 throws and rejects the
     * whole file.
     */
    private static int port(Object value, String what) {
        int port = value instanceof Number n ? n.intValue() : Integer.parseInt(String.valueOf(value).trim());
        if (port < 1 || port > 65535) {
            throw new IllegalArgumentException(what + " must be 1..65535 (got " + port + ")");
        }
        return port;
    }

    /**
     * Same parsing as port(). min and max are inclusive.
     */
    private static int whole(Object value, String what, int min, int max) {
        int n = value instanceof Number number ? number.intValue() : Integer.parseInt(String.valueOf(value).trim());
        if (n < min || n > max) {
            throw new IllegalArgumentException(what + " must be " + min + ".." + max + " (got " + n + ")");
        }
        return n;
    }

    private static double coordinate(Object value, String what) {
        double v = value instanceof Number n ? n.doubleValue() : Double.parseDouble(String.valueOf(value).trim());
        // Rejects NaN, infinities and anything beyond ±30,000,000 blocks from the origin.
        if (!Double.isFinite(v) || Math.abs(v) > 30_000_000) {
            throw new IllegalArgumentException(what + " must be a coordinate (got " + value + ")");
        }
        return v;
    }

    /**
     * Trims first, then keeps at most max characters. For example, a 50-character name clipped to
     * 48 keeps its first 48 characters.
     */
    private static String clip(String value, int max) {
        String trimmed = value.trim();
        return trimmed.length() <= max ? trimmed : trimmed.substring(0, max);
    }
}
