/*
 * Ranks players and teams on this server, writes the standings as JSON into the shared network
 * folder, reads other servers' files back to show a leader figure and text above it in the hub,
 * and answers three chat commands. `tick` drives both schedules. A share collects online players'
 * EP and Insight on the server thread, reads saved player files on the `READER` thread, then
 * returns to the server thread in `finish`, which ranks everything and writes the file atomically.
 * A board refresh goes through `read`, which caches parsed files by modification time, and fetches
 * skins in the background. State shared between calls is the `sharing` flag, the `READ` cache,
 * `SKINS` and `RESOLVING` for skins, and `SHOWN_TEXT`, which lets an unchanged text display stay
 * in place.
 */
package dev.pelderex.arcanahub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.context.CommandContext;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Leaderboards: shares this server's standings as a JSON file in the network
 * folder, shows the standings of the configured worlds as boards in the hub,
 * and lists them through /leaderboard, /teamleaderboard and /insightleaderboard.
 */
final class EpBoard {
    /** Ticks before the first share, then between shares. */
    private static final int FIRST_SHARE = 20 * 60;
    /**
     * At 20 ticks a second, `FIRST_SHARE` is 1,200 ticks (one minute) and this is 6,000 ticks
     * (five minutes), the interval the command footers quote.
     */
    private static final int SHARE_EVERY = 20 * 60 * 5;
    /** Ten seconds between board refreshes. */
    private static final int SHOW_EVERY = 20 * 10;
    /**
     * Rows listed by the commands and the cap on stored eye standings; EP and Insight standings
     * are written in full.
     */
    private static final int TOP = 10;
    /** Standings older than two hours count as gone. */
    private static final long STALE = 2L * 60 * 60 * 1000;
    /**
     * Height in blocks of the text display above the figure's standing point; `show` accepts an
     * existing display only within 0.01 block of this spot.
     */
    private static final double TEXT_ABOVE = 2.1;
    /**
     * Written into each text display's `line_width` tag.
     */
    private static final int LINE_WIDTH = 120;

    /** What a lobby board shows, one per configured world. */
    enum Kind {
        /**
         * Arguments in order: entity tag marking the board's displays, JSON array key in the
         * shared file, command title prefix, board heading label, text shown with no leader, and a
         * figure name.
         */
        EP("arcana_hub_ep_board", "top", "Strongest in ", "Strongest", "No standings yet", "The Strongest"),
        EYES("arcana_hub_eye_board", "eyes", "Most Eyes in ", "Most Eyes", "No eye bearers yet", "Most Eyes"),
        TEAM("arcana_hub_team_board", "teams", "Top Team in ", "Top Team", "No teams yet", "The Top Team"),
        INSIGHT("arcana_hub_insight_board", "insight", "Most Insight in ", "Most Insight", "No standings yet", "Most Insight");

        /**
         * Every `Kind` shares `key` with the JSON writer in `finish` and the reader in `read`, so
         * renaming one breaks files already written.
         */
        final String tag, key, title, label, empty, figure;

        /**
         * Plain field assignment; the values come only from the four constants above.
         */
        Kind(String tag, String key, String title, String label, String empty, String figure) {
            this.tag = tag;
            this.key = key;
            this.title = title;
            this.label = label;
            this.empty = empty;
            this.figure = figure;
        }

        /**
         * The configured world whose standings file this board reads. An empty string turns the
         * board off, and `tick` then removes its figure.
         */
        String world() {
            return switch (this) {
                case EP -> HubConfig.boardWorld();
                case EYES -> HubConfig.eyeBoardWorld();
                case TEAM -> HubConfig.teamBoardWorld();
                case INSIGHT -> HubConfig.insightBoardWorld();
            };
        }

        /**
         * Configured board position; `show` does nothing further while the block containing it is
         * not loaded.
         */
        Vec3 at() {
            return switch (this) {
                case EP -> HubConfig.boardPos();
                case EYES -> HubConfig.eyeBoardPos();
                case TEAM -> HubConfig.teamBoardPos();
                case INSIGHT -> HubConfig.insightBoardPos();
            };
        }

        /**
         * Eyes take singular or plural (1 gives "1 Eye", 3 gives "3 Eyes"). Insight and EP use
         * ROOT-locale grouping, so 12345 gives "12,345 EP". `TEAM` falls to the default branch, so
         * team scores read as EP.
         */
        String score(int value) {
            return switch (this) {
                case EYES -> value + (value == 1 ? " Eye" : " Eyes");
                case INSIGHT -> String.format(java.util.Locale.ROOT, "%,d Insight", value);
                default -> String.format(java.util.Locale.ROOT, "%,d EP", value);
            };
        }
    }

    /** Profile id of the stand-in player that reads the saved players' EP. */
    private static final UUID STAND =
            UUID.nameUUIDFromBytes("arcana_hub:ep_board".getBytes(java.nio.charset.StandardCharsets.UTF_8));

    /** Reads the saved player data off the server thread. */
    private static final java.util.concurrent.ExecutorService READER =
            java.util.concurrent.Executors.newSingleThreadExecutor(task -> {
                // Daemon, so a pending read never holds the JVM open at shutdown; one thread means
                // saved-file reads never overlap.
                Thread thread = new Thread(task, "Arcana Hub boards");
                thread.setDaemon(true);
                return thread;
            });

    /** Resolved skins by player id. */
    private static final java.util.Map<UUID, com.mojang.authlib.GameProfile> SKINS = new ConcurrentHashMap<>();
    /** Skin lookups already asked for. */
    private static final java.util.Set<UUID> RESOLVING = ConcurrentHashMap.newKeySet();
    /** The exact text each board last carried, so a board that did not change is not touched. */
    private static final java.util.Map<Kind, String> SHOWN_TEXT = new java.util.EnumMap<>(Kind.class);
    /**
     * Parsed standings keyed by world label, reused by `read` while the file's modification time
     * still matches.
     */
    private static final java.util.Map<String, Standings> READ = new ConcurrentHashMap<>();

    /**
     * Set when a share starts and cleared in its callback on the server thread, so `tick` never
     * starts a second share while a disk read is still pending.
     */
    private static volatile boolean sharing;

    /**
     * Holds static members only; never instantiated.
     */
    private EpBoard() {
    }

    /** A ranked player and their score. */
    record Entry(String name, UUID id, int score) {
    }

    /** One ranked team; its score sums its members' EP. */
    record TeamRow(UUID id, String name, String tag, int color, UUID leader, String leaderName, List<UUID> members, int score) {
    }

    /** A server's shared standings as last read. */
    record Standings(long at, long modified, int ranked, boolean complete,
                     List<Entry> top, List<Entry> eyes, List<TeamRow> teams, List<Entry> insight, boolean insightComplete) {
        /**
         * For `TEAM`, each team becomes an `Entry` with its leader's name and id and the team's
         * summed score, so the board figure shows the top team's leader. The team board text reads
         * `teams()` directly.
         */
        List<Entry> of(Kind kind) {
            return switch (kind) {
                case EP -> top;
                case EYES -> eyes;
                case TEAM -> teams.stream().map(team -> new Entry(team.leaderName(), team.leader(), team.score())).toList();
                case INSIGHT -> insight;
            };
        }
    }

    /**
     * Shares at tick 1,200 and at every multiple of 6,000; 1,200 is not such a multiple, so the
     * first two shares are at one and five minutes. Boards refresh when the tick count mod 200 is
     * 100, which never falls on a share tick, because every share tick is 0 mod 200.
     */
    static void tick(MinecraftServer server) {
        int now = server.getTickCount();
        if (HubConfig.world() && HubConfig.boardShare()
                && (now == FIRST_SHARE || now % SHARE_EVERY == 0) && !sharing) {
            // Needs both config switches and no share in flight; a share that is still reading
            // simply skips this slot.
            share(server);
        }
        if (HubConfig.hub() && now % SHOW_EVERY == SHOW_EVERY / 2) {
            for (Kind kind : Kind.values()) {
                // A board without a world has no figure.
                if (kind.world().isEmpty()) {
                    // Removing on every refresh clears a figure left behind after a board's world
                    // is unset in config.
                    BoardFigure.remove(server, kind);
                } else {
                    // Each board is wrapped separately, so a failure in one still lets the others
                    // refresh.
                    ArcanaHub.safe(
                            "the " + kind.name().toLowerCase(java.util.Locale.ROOT) + " board", () -> show(server, kind));
                }
            }
        }
    }

    /** The shared standings file of a server label. */
    static String fileName(String label) {
        // Lower-cases the label and turns each run of characters other than a–z and 0–9 into one
        // hyphen, so "Main World" gives "leaderboard-main-world.json". The writer passes its
        // server label and the reader passes a configured world, so the two only meet if they map
        // to the same name.
        return "leaderboard-" + label.toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9]+", "-") + ".json";
    }

    /** Counts this server's own players live, then the rest of the server's players from disk. */
    private static void share(MinecraftServer server) {
        // Nothing to rank without Arcana.
        if (!ArcanaBridge.ready()) {
            // Returns before `sharing` is set, so an early return leaves the next slot free.
            return;
        }
        // From here the flag stays set until the `whenComplete` callback below clears it.
        sharing = true;
        java.util.HashMap<UUID, Entry> online = new java.util.HashMap<>();
        java.util.HashMap<UUID, Entry> onlineInsight = new java.util.HashMap<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Fake players are never ranked.
            if (player instanceof net.neoforged.neoforge.common.util.FakePlayer) {
                continue;
            }
            // Both puts share one try: if `existence` throws, the player is in neither map. If
            // `insight` throws after that, the player keeps an EP entry but has no Insight entry.
            try {
                online.put(player.getUUID(), new Entry(
                        player.getGameProfile().getName(), player.getUUID(), ArcanaBridge.existence(player)));
                onlineInsight.put(player.getUUID(), new Entry(
                        player.getGameProfile().getName(), player.getUUID(), ArcanaBridge.insight(player)));
            } catch (RuntimeException e) {
                ArcanaHub.LOG.debug(
                        "[Arcana Hub] No EP for {}", player.getScoreboardName(), e);
            }
        }
        // Taken on the server thread. `skip` is an immutable copy handed to the reader thread,
        // while the `online` maps stay with the server thread for `finish`.
        Path folder = server.getWorldPath(LevelResource.PLAYER_DATA_DIR);
        Set<UUID> skip = Set.copyOf(online.keySet());
        // Read the saved players off the server thread, then finish on it.
        CompletableFuture.supplyAsync(() -> readSaved(folder, skip), READER)
                .whenComplete((saved, failure) -> server.execute(() -> {
                    // The finally clears `sharing` on both the failure and the success branch.
                    try {
                        if (failure != null) {
                            ArcanaHub.LOG.warn(
                                    "[Arcana Hub] The boards could not read the saved players", failure);
                        } else {
                            ArcanaHub.safe(
                                    "the boards", () -> finish(server, online, onlineInsight, saved));
                        }
                    } finally {
                        sharing = false;
                    }
                }));
    }

    /** The saved players' progression NBT, skipping the ones already counted live. */
    private static java.util.Map<UUID, net.minecraft.nbt.CompoundTag> readSaved(Path folder, Set<UUID> skip) {
        // Returns an empty map when the player data folder does not exist yet, as on a fresh
        // world.
        java.util.HashMap<UUID, net.minecraft.nbt.CompoundTag> out = new java.util.HashMap<>();
        if (!java.nio.file.Files.isDirectory(folder)) {
            return out;
        }
        try (Stream<Path> files = java.nio.file.Files.list(folder)) {
            // Only names ending in ".dat" pass, so cutting four characters leaves the base name.
            // Names that are not UUIDs are skipped.
            for (Path file : files.filter(f -> f.getFileName().toString().endsWith(".dat")).toList()) {
                String name = file.getFileName().toString();
                UUID id;
                try {
                    id = UUID.fromString(name.substring(0, name.length() - 4));
                } catch (IllegalArgumentException notAPlayer) {
                    continue;
                }
                // Players counted live are skipped: their values come from the running game rather
                // than from an older save.
                if (skip.contains(id)) {
                    continue;
                }
                try {
                    // `getCompound` gives an empty compound when a key is absent, so a player with
                    // no Arcana progression falls through the `isEmpty` check and is left out.
                    net.minecraft.nbt.CompoundTag data = net.minecraft.nbt.NbtIo.readCompressed(
                            file, net.minecraft.nbt.NbtAccounter.unlimitedHeap());
                    net.minecraft.nbt.CompoundTag progression = data.getCompound("NeoForgeData")
                            .getCompound("arcana_progression");
                    if (!progression.isEmpty()) {
                        out.put(id, progression);
                    }
                } catch (IOException | RuntimeException unreadable) {
                    // A single bad file is skipped at debug level. A failure to list the folder is
                    // rethrown below, which fails the future and gets logged as a warning in
                    // `share`.
                    ArcanaHub.LOG.debug(
                            "[Arcana Hub] Skipping unreadable player data {}", file, unreadable);
                }
            }
            return out;
        } catch (IOException failure) {
            // Wrapped so the exception can leave the supplier lambda; `whenComplete` still
            // receives it as the failure.
            throw new java.io.UncheckedIOException(failure);
        }
    }

    /** Ranks the online and saved players and writes the shared standings. */
    private static void finish(MinecraftServer server, Map<UUID, Entry> online,
                               Map<UUID, Entry> onlineInsight, Map<UUID, net.minecraft.nbt.CompoundTag> saved) {
        // With no profile cache, saved players cannot be named, so only online players end up in
        // the EP and Insight lists and eye names come only from online players.
        net.minecraft.server.players.GameProfileCache names = server.getProfileCache();
        // Online players are counted live; saved ones are added below by their cached names.
        java.util.ArrayList<Entry> ep = new java.util.ArrayList<>(online.values());
        java.util.ArrayList<Entry> insight = new java.util.ArrayList<>(onlineInsight.values());
        if (names != null) {
            // A saved player's Insight reads straight from their NBT.
            for (java.util.Map.Entry<UUID, net.minecraft.nbt.CompoundTag> entry : saved.entrySet()) {
                // Saved players with no cached name are dropped here and again in the EP and eye
                // loops below.
                int value = ArcanaBridge.insight(entry.getValue());
                if (value > 0) {
                    names.get(entry.getKey()).ifPresent(profile ->
                            insight.add(new Entry(profile.getName(), entry.getKey(), value)));
                }
            }
        }
        // Only players with Insight are ranked.
        insight.removeIf(e -> e.score() <= 0);
        if (!saved.isEmpty() && names != null) {
            // One fake player with a fixed profile reads EP for every saved player's NBT.
            // Afterwards the progression tag is cleared off it, so no saved player's data stays on
            // the stand.
            var stand = net.neoforged.neoforge.common.util.FakePlayerFactory.get(
                    server.overworld(), new com.mojang.authlib.GameProfile(STAND, "[EP board]"));
            for (java.util.Map.Entry<UUID, net.minecraft.nbt.CompoundTag> entry : saved.entrySet()) {
                // No cached name means there is nothing to show, so the player is skipped before
                // any EP is computed.
                Optional<com.mojang.authlib.GameProfile> known = names.get(entry.getKey());
                if (known.isEmpty()) {
                    continue; // no known name
                }
                try {
                    ep.add(new Entry(known.get().getName(), entry.getKey(),
                            ArcanaBridge.existence(stand, entry.getValue())));
                } catch (RuntimeException e) {
                    ArcanaHub.LOG.debug(
                            "[Arcana Hub] No EP for saved player {}", entry.getKey(), e);
                }
            }
            stand.getPersistentData().remove("arcana_progression");
        }
        // Eye counts for every online and saved player.
        java.util.HashSet<UUID> players = new java.util.HashSet<>(online.keySet());
        players.addAll(saved.keySet());
        java.util.ArrayList<Entry> eyes = new java.util.ArrayList<>();
        for (java.util.Map.Entry<UUID, Integer> held : ArcanaBridge.eyeCounts(server, players).entrySet()) {
            Entry live = online.get(held.getKey());
            String name = live != null ? live.name()
                    : names == null ? null
                    : names.get(held.getKey()).map(com.mojang.authlib.GameProfile::getName).orElse(null);
            if (name != null && held.getValue() > 0) {
                eyes.add(new Entry(name, held.getKey(), held.getValue()));
            }
        }
        // "complete" and "insightComplete" are always true here, and the EP and Insight arrays are
        // written in full, not capped at `TOP`. "ranked" counts EP entries before `standings`
        // removes staff, so it can exceed the array's length.
        JsonObject data = new JsonObject();
        data.addProperty("server", HubConfig.serverLabel());
        data.addProperty("at", System.currentTimeMillis());
        data.addProperty("ranked", ep.size());
        data.addProperty("complete", true);
        data.add(Kind.EP.key, standings(ep, Integer.MAX_VALUE));
        data.add(Kind.EYES.key, standings(eyes, TOP));
        // Team scores are built from the full EP list, and `teams` applies its own staff rule.
        data.add(Kind.TEAM.key, teams(server, ep, online));
        data.add(Kind.INSIGHT.key, standings(insight, Integer.MAX_VALUE));
        data.addProperty("insightComplete", true);
        write(fileName(HubConfig.serverLabel()), data);
        // The log line reads back the filtered, sorted arrays, so "strongest" is the first row the
        // boards will show.
        JsonArray strongest = data.getAsJsonArray(Kind.EP.key);
        JsonArray seer = data.getAsJsonArray(Kind.EYES.key);
        ArcanaHub.LOG.info(
                "[Arcana Hub] Boards shared: {} players ranked; strongest {}; most eyes {}",
                strongest.size(),
                strongest.isEmpty() ? "nobody" : strongest.get(0).getAsJsonObject().get("name").getAsString(),
                seer.isEmpty() ? "nobody" : seer.get(0).getAsJsonObject().get("name").getAsString());
    }

    /** Ranks the teams by their members' summed EP; staff count only when the boards include them. */
    private static JsonArray teams(MinecraftServer server, java.util.List<Entry> ep,
                                   Map<UUID, Entry> online) {
        // Member EP by id, left out for staff unless the config includes them. Members with no
        // entry (unnamed saved players, staff, no data) add 0.
        java.util.HashMap<UUID, Integer> scores = new java.util.HashMap<>();
        for (Entry entry : ep) {
            if (HubConfig.boardIncludeStaff() || !Ranks.of(entry.id()).offBoards()) {
                scores.merge(entry.id(), entry.score(), Integer::sum);
            }
        }
        java.util.ArrayList<TeamRow> rows = new java.util.ArrayList<>();
        for (ArcanaBridge.Team team : ArcanaBridge.teams(server)) {
            // Summed as a long and clamped: two members at 2,000,000,000 each give 4,000,000,000,
            // stored as 2,147,483,647.
            long total = 0;
            for (UUID member : team.members().keySet()) {
                total += scores.getOrDefault(member, 0);
            }
            Entry live = online.get(team.leader());
            // The leader's name comes from the online list, then from the team's member map, then
            // "Unknown".
            String leader = live != null ? live.name() : team.members().getOrDefault(team.leader(), "Unknown");
            rows.add(new TeamRow(team.id(), team.name(), team.tag(), team.color(),
                    team.leader(), leader, java.util.List.copyOf(team.members().keySet()),
                    (int) Math.min(Integer.MAX_VALUE, total)));
        }
        // Highest score first; equal scores are ordered by team name, ignoring case.
        rows.sort(java.util.Comparator.comparingInt(TeamRow::score).reversed()
                .thenComparing(TeamRow::name, String.CASE_INSENSITIVE_ORDER));
        JsonArray out = new JsonArray();
        for (TeamRow t : rows) {
            JsonObject row = new JsonObject();
            row.addProperty("id", t.id().toString());
            row.addProperty("name", t.name());
            row.addProperty("tag", t.tag());
            row.addProperty("color", t.color());
            row.addProperty("leader", t.leader().toString());
            row.addProperty("leaderName", t.leaderName());
            JsonArray members = new JsonArray();
            for (UUID id : t.members()) {
                members.add(id.toString());
            }
            row.add("members", members);
            row.addProperty("score", t.score());
            out.add(row);
        }
        return out;
    }

    /**
     * Copies the list, drops staff unless included, sorts by score descending and name
     * case-insensitively, then keeps the first `limit`. For example, Cy 80, Bo 50 and amy 50 come
     * out as Cy, amy, Bo.
     */
    private static JsonArray standings(java.util.List<Entry> entries, int limit) {
        java.util.ArrayList<Entry> list = new java.util.ArrayList<>(entries);
        if (!HubConfig.boardIncludeStaff()) {
            list.removeIf(entry -> Ranks.of(entry.id()).offBoards());
        }
        list.sort(java.util.Comparator.comparingInt(Entry::score).reversed()
                .thenComparing(Entry::name, String.CASE_INSENSITIVE_ORDER));
        JsonArray out = new JsonArray();
        for (Entry entry : list.subList(0, Math.min(limit, list.size()))) {
            JsonObject row = new JsonObject();
            row.addProperty("name", entry.name());
            row.addProperty("uuid", entry.id().toString());
            row.addProperty("score", entry.score());
            out.add(row);
        }
        return out;
    }

    /**
     * Writes to a ".tmp" sibling, then moves it over the target, so a reader sees either the old
     * file or the whole new one. Any IOException outside the access-denied case is logged as a
     * warning and the share is lost.
     */
    private static void write(String name, JsonObject data) {
        try {
            Path dir = Network.folder();
            java.nio.file.Files.createDirectories(dir);
            Path file = dir.resolve(name);
            Path temp = dir.resolve(name + ".tmp");
            java.nio.file.Files.writeString(temp, data.toString(), java.nio.charset.StandardCharsets.UTF_8);
            try {
                java.nio.file.Files.move(temp, file,
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                        java.nio.file.StandardCopyOption.ATOMIC_MOVE);
            } catch (java.nio.file.AccessDeniedException busy) {
                // The file is held elsewhere: skip this share.
                java.nio.file.Files.deleteIfExists(temp);
            }
        } catch (IOException failure) {
            ArcanaHub.LOG.warn("[Arcana Hub] Could not share the boards", failure);
        }
    }

    /** The shared standings of {@code world}, cached by modification time; null when missing, stale or unreadable. */
    static @Nullable Standings read(String world) {
        // A file with an unchanged modification time reuses the parsed `Standings`. Age is checked
        // against the current time on every call, so cached standings return null once the "at"
        // stamp is over two hours old, even if the file never changes.
        try {
            Path file = Network.folder().resolve(fileName(world));
            if (!java.nio.file.Files.exists(file)) {
                return null;
            }
            long modified = java.nio.file.Files.getLastModifiedTime(file).toMillis();
            Standings known = READ.get(world);
            Standings standings;
            if (known != null && known.modified() == modified) {
                standings = known;
            } else {
                JsonObject data = JsonParser.parseString(java.nio.file.Files.readString(
                        file, java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
                // "ranked", "complete" and "insightComplete" fall back to 0 or false when absent,
                // and missing arrays become empty lists. A missing "at" throws and makes the whole
                // file read as null.
                standings = new Standings(
                        data.get("at").getAsLong(), modified,
                        data.has("ranked") ? data.get("ranked").getAsInt() : 0,
                        data.has("complete") && data.get("complete").getAsBoolean(),
                        rows(data.getAsJsonArray(Kind.EP.key)),
                        rows(data.getAsJsonArray(Kind.EYES.key)),
                        teamRows(data.getAsJsonArray(Kind.TEAM.key)),
                        rows(data.getAsJsonArray(Kind.INSIGHT.key)),
                        data.has("insightComplete") && data.get("insightComplete").getAsBoolean());
                // The cache holds only successfully parsed files; a file that fails to parse is
                // parsed again on each call.
                READ.put(world, standings);
            }
            // Standings that are too old count as missing.
            return System.currentTimeMillis() - standings.at() > STALE ? null : standings;
        } catch (IOException | RuntimeException unreadable) {
            ArcanaHub.LOG.debug(
                    "[Arcana Hub] Could not read the standings of {}", world, unreadable);
            return null;
        }
    }

    /**
     * Any row missing "name", "uuid" or "score", or with a malformed UUID, throws; `read` catches
     * it and treats the whole file as unreadable.
     */
    private static java.util.List<Entry> rows(@Nullable JsonArray array) {
        java.util.ArrayList<Entry> out = new java.util.ArrayList<>();
        if (array == null) {
            return out;
        }
        for (com.google.gson.JsonElement element : array) {
            JsonObject row = element.getAsJsonObject();
            out.add(new Entry(row.get("name").getAsString(), UUID.fromString(row.get("uuid").getAsString()),
                    row.get("score").getAsInt()));
        }
        return java.util.List.copyOf(out);
    }

    /**
     * Same contract as `rows`: every field of every team row must be present, or the whole file
     * reads as null.
     */
    private static java.util.List<TeamRow> teamRows(@Nullable JsonArray array) {
        java.util.ArrayList<TeamRow> out = new java.util.ArrayList<>();
        if (array == null) {
            return out;
        }
        for (com.google.gson.JsonElement element : array) {
            JsonObject row = element.getAsJsonObject();
            java.util.ArrayList<UUID> members = new java.util.ArrayList<>();
            for (com.google.gson.JsonElement id : row.getAsJsonArray("members")) {
                members.add(UUID.fromString(id.getAsString()));
            }
            out.add(new TeamRow(UUID.fromString(row.get("id").getAsString()),
                    row.get("name").getAsString(), row.get("tag").getAsString(), row.get("color").getAsInt(),
                    UUID.fromString(row.get("leader").getAsString()), row.get("leaderName").getAsString(),
                    java.util.List.copyOf(members), row.get("score").getAsInt()));
        }
        return java.util.List.copyOf(out);
    }

    /** Puts the leader of {@code kind} on its stand and refreshes the text above it. */
    private static void show(MinecraftServer server, Kind kind) {
        // With no leader the figure is removed, but the text is still refreshed below so it shows
        // the "empty" message.
        ServerLevel level = server.overworld();
        String world = kind.world();
        Standings standings = read(world);
        java.util.List<Entry> rows = standings == null ? java.util.List.of() : standings.of(kind);
        Entry top = rows.isEmpty() ? null : rows.getFirst();
        if (top == null) {
            BoardFigure.remove(server, kind); // nobody to show
        }
        Vec3 spot = kind.at();
        // Stops before touching any entity when the board's block is not loaded.
        if (!level.isLoaded(BlockPos.containing(spot))) {
            return;
        }
        // Standing point from `BoardFigure`; the text sits `TEXT_ABOVE` over it.
        Vec3 at = BoardFigure.standing(level, spot);
        // Returns null until the background fetch has a skin with textures. While waiting, a
        // figure of the same leader stays as it is, and a different leader's figure is removed.
        com.mojang.authlib.GameProfile skin = top == null ? null : skin(server, top);
        if (skin != null) {
            BoardFigure.place(server, kind, level, spot, top.id(), top.name(), skin);
        } else if (top != null && !top.id().equals(BoardFigure.leader(kind))) {
            // The new leader's skin is not known yet: drop the former leader's figure.
            BoardFigure.remove(server, kind);
        }
        // The team board shows the top team row itself; `top` from `of(TEAM)` only supplies the
        // leader for the figure.
        TeamRow team = kind == Kind.TEAM && standings != null && !standings.teams().isEmpty()
                ? standings.teams().getFirst() : null;
        // The serialized JSON both goes into the display's text tag and forms part of the
        // comparison key below.
        String shownText = Component.Serializer.toJson(
                kind == Kind.TEAM ? teamText(world, team) : text(world, kind, top),
                server.registryAccess());
        float scale = HubConfig.boardTextScale();
        // The text display is respawned only when its text, place or scale changed.
        String shown = shownText + "@" + at + "x" + scale;
        boolean keepText = shown.equals(SHOWN_TEXT.get(kind));
        String textTag = kind.tag + "_text";
        Vec3 textAt = at.add(0, TEXT_ABOVE, 0);
        boolean has = false;
        // Keeps only the first text display carrying the part tag at the expected spot, and only
        // when the key matches. Every other display carrying the board tag is discarded, so
        // duplicates and displays at an old spot are cleared.
        for (Display display : level.getEntities(EntityTypeTest.forClass(Display.class),
                entity -> entity.getTags().contains(kind.tag))) {
            if (display instanceof Display.TextDisplay
                        && display.getTags().contains(textTag)
                        && keepText && !has
                        && display.position().distanceToSqr(textAt) < 1.0E-4) {
                has = true;
            } else {
                display.discard();
            }
        }
        // Also spawns when the key matched but no display was found, for instance after the entity
        // was killed; the key is recorded only after a spawn.
        if (!has) {
            CompoundTag tag = display("minecraft:text_display", kind.tag, textTag, scale);
            tag.putString("text", shownText);
            tag.putString("alignment", "center");
            tag.putInt("line_width", LINE_WIDTH);
            tag.putBoolean("shadow", true);
            // ARGB: alpha 0x55 over black, a translucent dark backdrop.
            tag.putInt("background", 0x55000000);
            spawn(level, tag, textAt);
            SHOWN_TEXT.put(kind, shown);
        }
    }

    /** The heading the boards share. */
    private static net.minecraft.network.chat.MutableComponent heading(Kind kind, String world) {
        // Gold, bold label between stars on the first line, then "in <world>" on the second; both
        // board texts start with this.
        return Component.empty()
                .append(Component.literal("✦ " + kind.label + " ✦").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD))
                .append("\n")
                .append(Component.literal("in " + world).withStyle(ChatFormatting.GOLD))
                .append("\n");
    }

    /**
     * Leader name in bold purple and the formatted score in yellow, or the kind's empty message in
     * gray.
     */
    private static Component text(String world, Kind kind, @Nullable Entry top) {
        MutableComponent board = heading(kind, world);
        if (top == null) {
            return board.append(Component.literal(kind.empty).withStyle(ChatFormatting.GRAY));
        }
        return board.append(Component.literal(top.name()).withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD))
                .append("\n")
                .append(Component.literal(kind.score(top.score())).withStyle(ChatFormatting.YELLOW));
    }

    /** A team board: tag, name, leader, score and member count. */
    private static Component teamText(String world, @Nullable TeamRow team) {
        // The bracketed tag line appears only for a non-empty tag and uses the team color, made
        // readable.
        MutableComponent board = heading(Kind.TEAM, world);
        if (team == null) {
            return board.append(Component.literal(Kind.TEAM.empty).withStyle(ChatFormatting.GRAY));
        }
        if (!team.tag().isEmpty()) {
            board.append(Component.literal("[" + team.tag() + "]")
                    .withStyle(style -> style.withColor(readable(team.color())).withBold(true))).append("\n");
        }
        return board.append(Component.literal(team.name())
                .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD))
                .append("\n")
                .append(Component.literal("Leader: ").withStyle(ChatFormatting.GRAY))
                .append(Component.literal(team.leaderName()).withStyle(ChatFormatting.WHITE))
                .append("\n")
                .append(Component.literal(Kind.TEAM.score(team.score())).withStyle(ChatFormatting.YELLOW))
                .append("\n")
                .append(Component.literal(members(team.members().size())).withStyle(ChatFormatting.GRAY));
    }

    /**
     * 1 gives "1 member", 0 or 2 gives "… members".
     */
    private static String members(int count) {
        return count + (count == 1 ? " member" : " members");
    }

    /** The team color when it is bright enough to read, gray when it is not. */
    private static int readable(int color) {
        // Keeps the color when its brightest channel is at least 0x60 (96), with any alpha bits
        // masked off. For example, 0x203040 peaks at 0x40 (64) and becomes gray 0xAAAAAA, while
        // 0x00FF00 is kept.
        int r = color >> 16 & 0xFF, g = color >> 8 & 0xFF, b = color & 0xFF;
        if (Math.max(r, Math.max(g, b)) >= 0x60) {
            return color & 0xFFFFFF;
        }
        return 0xAAAAAA;
    }

    /**
     * A cached profile is returned at once. Otherwise at most one fetch per id runs, and
     * `RESOLVING.add` is false while one is pending.
     */
    private static @Nullable com.mojang.authlib.GameProfile skin(MinecraftServer server, Entry top) {
        com.mojang.authlib.GameProfile known = SKINS.get(top.id());
        if (known != null) {
            return known;
        }
        if (RESOLVING.add(top.id())) {
            net.minecraft.world.level.block.entity.SkullBlockEntity.fetchGameProfile(top.id())
                    .whenComplete((found, failure) -> server.execute(() -> {
                        // Only a profile carrying "textures" counts. On success every configured
                        // board is redrawn on the server thread at once instead of waiting up to
                        // ten seconds.
                        if (found != null && found.isPresent()
                                && found.get().getProperties().containsKey("textures")) {
                            SKINS.put(top.id(), found.get());
                            for (Kind kind : Kind.values()) {
                                if (HubConfig.hub() && !kind.world().isEmpty()) {
                                    ArcanaHub.safe(
                                            "the " + kind.name().toLowerCase(java.util.Locale.ROOT) + " board", () -> show(server, kind));
                                }
                            }
                        } else {
                            // A failed or texture-less lookup frees the id, so the next refresh
                            // asks again.
                            RESOLVING.remove(top.id()); // a miss may be retried
                        }
                    }));
        }
        return null;
    }

    /**
     * Base NBT for a display entity. "billboard" center turns it to face each viewer. It carries
     * the board tag that `show` searches by and the part tag that identifies the text. The
     * rotations are identity quaternions (0,0,0,1), the translation is zero and the scale is
     * uniform.
     */
    private static CompoundTag display(String id, String board, String part, float scale) {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", id);
        tag.putString("billboard", "center");
        ListTag tags = new ListTag();
        tags.add(net.minecraft.nbt.StringTag.valueOf(board));
        tags.add(net.minecraft.nbt.StringTag.valueOf(part));
        tag.put("Tags", tags);
        CompoundTag transformation = new CompoundTag();
        transformation.put("left_rotation", floats(0, 0, 0, 1));
        transformation.put("right_rotation", floats(0, 0, 0, 1));
        transformation.put("translation", floats(0, 0, 0));
        transformation.put("scale", floats(scale, scale, scale));
        tag.put("transformation", transformation);
        return tag;
    }

    /**
     * Builds an NBT list of floats in argument order, as the transformation fields require.
     */
    private static ListTag floats(float... values) {
        ListTag list = new ListTag();
        for (float v : values) {
            list.add(net.minecraft.nbt.FloatTag.valueOf(v));
        }
        return list;
    }

    /**
     * `loadEntityRecursive` builds the entity from the tag, and the callback places it at `pos`
     * with zero yaw and pitch. A null result, for an unknown id, spawns nothing.
     */
    private static void spawn(ServerLevel level, CompoundTag tag, Vec3 pos) {
        Entity created = EntityType.loadEntityRecursive(tag, level, entity -> {
            entity.moveTo(pos.x, pos.y, pos.z, 0.0F, 0.0F);
            return entity;
        });
        if (created != null) {
            level.addFreshEntity(created);
        }
    }

    /** /leaderboard, /teamleaderboard and /insightleaderboard. */
    static void register(com.mojang.brigadier.CommandDispatcher<net.minecraft.commands.CommandSourceStack> dispatcher) {
        // Three argument-free literals; no permission requirement is attached here.
        dispatcher.register(net.minecraft.commands.Commands.literal("leaderboard")
                .executes(context -> list(context, Kind.EP)));
        dispatcher.register(net.minecraft.commands.Commands.literal("teamleaderboard")
                .executes(EpBoard::teamList));
        dispatcher.register(net.minecraft.commands.Commands.literal("insightleaderboard")
                .executes(context -> list(context, Kind.INSIGHT)));
    }

    /**
     * Uses the team board's world, falling back to the EP board's world; only when both are empty
     * is there no team leaderboard.
     */
    private static int teamList(CommandContext<CommandSourceStack> context) {
        var source = context.getSource();
        String world = !HubConfig.teamBoardWorld().isEmpty()
                ? HubConfig.teamBoardWorld() : HubConfig.boardWorld();
        if (world.isEmpty()) {
            source.sendFailure(Component.literal("There is no team leaderboard here."));
            return 0;
        }
        Standings standings = read(world);
        if (standings == null) {
            source.sendFailure(Component.literal("No standings from " + world
                    + " yet. They are shared every five minutes."));
            return 0;
        }
        java.util.List<TeamRow> teams = standings.teams();
        MutableComponent out = Component.empty()
                .append(Component.literal("✦ Top Teams in " + world + " ✦")
                        .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        if (teams.isEmpty()) {
            out.append("\n").append(Component.literal("No teams yet.").withStyle(ChatFormatting.GRAY));
        }
        var player = source.getPlayer();
        UUID me = player == null ? null : player.getUUID();
        // Searches all teams, not just the listed ten, so a member of team 14 still gets "#14 of
        // …" below.
        int place = -1;
        if (me != null) {
            for (int i = 0; i < teams.size(); i++) {
                if (teams.get(i).members().contains(me)) {
                    place = i;
                    break;
                }
            }
        }
        // A row is highlighted only when the caller's team falls within the listed top ten.
        for (int i = 0; i < Math.min(TOP, teams.size()); i++) {
            out.append("\n").append(teamRow(i + 1, teams.get(i), i == place));
        }
        // The console has no player and gets a count; a player in no team gets the not-in-a-team
        // line.
        if (player == null) {
            out.append("\n").append(Component.literal(String.format(
                    java.util.Locale.ROOT, "%,d teams ranked.", teams.size())).withStyle(ChatFormatting.GRAY));
        } else if (place >= 0) {
            out.append("\n")
                    .append(Component.literal("Your team: ").withStyle(ChatFormatting.GRAY))
                    .append(Component.literal("#" + (place + 1))
                            .withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD))
                    .append(Component.literal(" of " + String.format(java.util.Locale.ROOT, "%,d", teams.size()) + " with ")
                            .withStyle(ChatFormatting.GRAY))
                    .append(Component.literal(Kind.TEAM.score(teams.get(place).score())).withStyle(ChatFormatting.YELLOW));
        } else {
            out.append("\n").append(Component.literal("You're not in a team in " + world + ".")
                    .withStyle(ChatFormatting.GRAY));
        }
        // Floor division: 150,000 ms gives 2 minutes. `max` keeps a timestamp that is ahead of
        // this clock from showing as negative.
        long minutes = Math.max(0, (System.currentTimeMillis() - standings.at()) / 60_000);
        out.append("\n").append(Component.literal("Updated " + (minutes == 0 ? "just now"
                : minutes == 1 ? "a minute ago" : minutes + " minutes ago") + "; shared every five minutes.")
                .withStyle(ChatFormatting.DARK_GRAY));
        source.sendSystemMessage(out);
        return 1;
    }

    /**
     * Single-digit places get a leading space, so " 9." and "10." line up.
     */
    private static MutableComponent teamRow(int place, TeamRow team, boolean mine) {
        MutableComponent name = Component.literal(team.name());
        // The caller's own team is always aqua, taking precedence over the gold, white and bronze
        // of the first three places.
        if (mine) {
            name.withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD);
        } else if (place == 1) {
            name.withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD);
        } else if (place == 2) {
            name.withStyle(ChatFormatting.WHITE, ChatFormatting.BOLD);
        } else if (place == 3) {
            name.withStyle(style -> style.withColor(BRONZE).withBold(true));
        } else {
            name.withStyle(ChatFormatting.WHITE);
        }
        MutableComponent line = Component.literal((place < 10 ? " " : "") + place + ". ")
                .withStyle(ChatFormatting.GRAY);
        if (!team.tag().isEmpty()) {
            line.append(Component.literal("[" + team.tag() + "] ")
                    .withStyle(style -> style.withColor(readable(team.color()))));
        }
        line.append(name)
                .append(Component.literal("  " + Kind.TEAM.score(team.score())).withStyle(ChatFormatting.YELLOW))
                .append(Component.literal("  " + members(team.members().size()) + ", led by " + team.leaderName())
                        .withStyle(ChatFormatting.GRAY));
        if (mine) {
            line.append(Component.literal("  (yours)").withStyle(ChatFormatting.AQUA));
        }
        return line;
    }

    /**
     * Third-place color, used by both `row` and `teamRow`.
     */
    private static final net.minecraft.network.chat.TextColor BRONZE =
            net.minecraft.network.chat.TextColor.fromRgb(0xCD7F32);

    /**
     * Insight uses its own world when configured, else the EP board's; EP always uses the EP
     * board's world.
     */
    private static int list(CommandContext<CommandSourceStack> context, Kind kind) {
        var source = context.getSource();
        String world = kind == Kind.INSIGHT && !HubConfig.insightBoardWorld().isEmpty()
                ? HubConfig.insightBoardWorld() : HubConfig.boardWorld();
        if (world.isEmpty()) {
            source.sendFailure(Component.literal("There is no leaderboard here."));
            return 0;
        }
        Standings standings = read(world);
        java.util.List<Entry> rows = standings == null ? java.util.List.of() : standings.of(kind);
        // An empty list counts as no standings, even when the file exists, so `standings` is
        // non-null past this point.
        if (rows.isEmpty()) {
            source.sendFailure(Component.literal("No standings from " + world + " yet. "
                    + "They are shared every five minutes."));
            return 0;
        }
        // Insight and EP carry separate completeness flags.
        boolean complete = kind == Kind.INSIGHT ? standings.insightComplete() : standings.complete();
        var player = source.getPlayer();
        UUID me = player == null ? null : player.getUUID();
        MutableComponent out = Component.empty()
                .append(Component.literal("✦ " + kind.title + world + " ✦")
                        .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        for (int i = 0; i < Math.min(TOP, rows.size()); i++) {
            // The caller's row is marked only if it is within the top ten; the footer below covers
            // other positions.
            out.append("\n").append(row(i + 1, rows.get(i), rows.get(i).id().equals(me), kind));
        }
        int place = -1;
        if (me != null) {
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i).id().equals(me)) {
                    place = i;
                    break;
                }
            }
        }
        out.append("\n");
        if (player == null) {
            // Console count for EP is the larger of the listed rows and the stored "ranked", which
            // counts staff before filtering. For example, 40 rows with ranked 42 prints 42.
            int counted = kind == Kind.EP ? Math.max(rows.size(), standings.ranked()) : rows.size();
            out.append(Component.literal(String.format(java.util.Locale.ROOT, "%,d players ranked.", counted))
                    .withStyle(ChatFormatting.GRAY));
        } else if (place >= 0) {
            out.append(Component.literal("You: ").withStyle(ChatFormatting.GRAY))
                    .append(Component.literal("#" + (place + 1))
                            .withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD))
                    .append(Component.literal(" of " + String.format(java.util.Locale.ROOT, "%,d", rows.size()) + " with ")
                            .withStyle(ChatFormatting.GRAY))
                    .append(Component.literal(kind.score(rows.get(place).score())).withStyle(ChatFormatting.YELLOW));
        } else if (Ranks.of(me).offBoards()) {
            out.append(Component.literal("Admins and Devs are left off the leaderboard.").withStyle(ChatFormatting.GRAY));
        } else if (!complete) {
            out.append(Component.literal("Only the top 10 are listed right now.").withStyle(ChatFormatting.GRAY));
        } else {
            out.append(Component.literal("You're not ranked in " + world + " yet: play there to earn "
                    + (kind == Kind.INSIGHT ? "Insight." : "EP.")).withStyle(ChatFormatting.GRAY));
        }
        long minutes = Math.max(0, (System.currentTimeMillis() - standings.at()) / 60_000);
        out.append("\n").append(Component.literal("Updated " + (minutes == 0 ? "just now"
                : minutes == 1 ? "a minute ago" : minutes + " minutes ago") + "; shared every five minutes.")
                .withStyle(ChatFormatting.DARK_GRAY));
        source.sendSystemMessage(out);
        return 1;
    }

    /**
     * Same styling rules as `teamRow`: aqua for the caller, then gold, white and bronze for places
     * one to three, and padding for single-digit places.
     */
    private static net.minecraft.network.chat.MutableComponent row(int place, Entry entry, boolean mine, Kind kind) {
        MutableComponent name = Component.literal(entry.name());
        if (mine) {
            name.withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD);
        } else if (place == 1) {
            name.withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD);
        } else if (place == 2) {
            name.withStyle(ChatFormatting.WHITE, ChatFormatting.BOLD);
        } else if (place == 3) {
            name.withStyle(style -> style.withColor(BRONZE).withBold(true));
        } else {
            name.withStyle(ChatFormatting.WHITE);
        }
        MutableComponent line = Component.literal((place < 10 ? " " : "") + place + ". ")
                .withStyle(ChatFormatting.GRAY)
                .append(name)
                .append(Component.literal("  " + kind.score(entry.score()))
                        .withStyle(ChatFormatting.YELLOW));
        if (mine) {
            line.append(Component.literal("  (you)").withStyle(ChatFormatting.AQUA));
        }
        return line;
    }
}
