package dev.pelderex.arcanahub;

import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.scores.PlayerTeam;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Arcana's own small rank system. Moderation ranks only: everyone is a <b>player</b>
 * unless /rank has made them <b>mod</b>, <b>admin</b> or <b>dev</b>.
 * <p>
 * Staff ranks are stored in {@code ranks.json}; players are not stored at all.
 * Three things follow the rank:
 * <ul>
 *   <li>An <b>operator level</b>.</li>
 *   <li>A <b>name tag</b>, painted into the chat name and the tab list.</li>
 *   <li>A {@link Rules rule set} of command paths the rank is allowed and denied,
 *       taken from the config when given, else from the built-in defaults.</li>
 * </ul>
 */
public final class Ranks {

    /** A moderation rank. */
    public enum Rank {
        /**
         * Internal id "player", title "Player". Never stored.
         */
        PLAYER("player", "Player", ChatFormatting.WHITE, 0),
        /**
         * Declaration order is the rank order. atLeast compares ordinals and /rank list sorts by
         * it, so a new rank must go in at its place. Mod gets operator level 0, so it can run only
         * what its rules allow.
         */
        MOD("mod", "Mod", ChatFormatting.AQUA, 0),
        ADMIN("admin", "Admin", ChatFormatting.RED, 2),
        DEV("dev", "Dev", ChatFormatting.GOLD, 4);

        final String id;
        final String title;
        final ChatFormatting colour;
        final int level;

        Rank(String id, String title, ChatFormatting colour, int level) {
            this.id = id;
            this.title = title;
            this.colour = colour;
            this.level = level;
        }

        /**
         * This is an exact, case-sensitive match on the id, and it returns null for an unknown id.
         * Callers lowercase first, so "ADMIN" still finds admin.
         */
        @Nullable static Rank of(String id) {
            for (Rank rank : values()) if (rank.id.equals(id)) return rank;
            return null;
        }

        /** Whether this is a staff rank, i.e. anything above player. */
        boolean staff() {
            return this != PLAYER;
        }

        /** Whether this rank stays off the boards. */
        boolean offBoards() {
            return this == ADMIN || this == DEV;
        }
    }

    /* ----- Rules ----- */

    /**
     * Which command paths one rank is allowed (and denied) - prefixes on dots, so
     * "coordinates" covers "coordinates.share_self".
     *
     * @param allow paths granted
     * @param deny paths refused outright
     */
    public record Rules(List<String> allow, List<String> deny) {
        /** The rules a rank has never been given. */
        static final Rules NONE = new Rules(List.of(), List.of());

        /**
         * Whether this rank has been configured at all.
         */
        boolean isEmpty() {
            return allow.isEmpty() && deny.isEmpty();
        }

        /** Whether the allow list grants this command path. */
        boolean grants(String path) {
            for (String rule : allow) if (within(path, rule)) return true;
            return false;
        }

        /** Whether the deny list refuses this command path. */
        boolean denies(String path) {
            for (String rule : deny) if (within(path, rule)) return true;
            return false;
        }

        /** Whether an allow rule runs under this branch, so the branch itself must be reachable. */
        boolean leadsTo(String path) {
            // Example: the rule "coordinates.share_self" leads to "coordinates". It does not lead
            // to "coord", because the character after the prefix must be a dot. A rule equal to
            // the path does not count either.
            for (String rule : allow)
                if (rule.startsWith(path) && rule.length() > path.length()
                        && rule.charAt(path.length()) == '.') return true;
            return false;
        }

        /** A rule covers itself and everything underneath, never a name that merely shares its prefix. */
        private static boolean within(String path, String rule) {
            // Example: the rule "gl" covers "gl" and "gl.lookup" but not "glow".
            return path.startsWith(rule) && (path.length() == rule.length() || path.charAt(rule.length()) == '.');
        }
    }

    /**
     * Operator levels.
     */
    public interface Levels {}

    /**
     * Default allow list for mods when the config gives none.
     */
    static final List<String> MOD_ALLOW = List.of("kick", "tempban", "unban", "pardon", "banlist",
            "mute", "tempmute", "unmute", "warn", "history", "spec", "vanish", "v", "view", "grieflogger", "gl",
            "arcana.build.show", "arcana.build.player.show");
    /**
     * The mods' defaults plus permanent bans and the whitelist.
     */
    static final List<String> ADMIN_ALLOW = Stream.concat(MOD_ALLOW.stream(),
            Stream.of("ban", "ban-ip", "pardon-ip", "whitelist")).toList();
    /**
     * Default deny list for admins when the config gives none.
     */
    static final List<String> ADMIN_DENY = List.of("arcana.config", "arcana.lucifer", "gamerule", "difficulty",
            "defaultgamemode", "worldborder", "forceload", "datapack", "reload", "chunky", "spark");

    /**
     * One staff entry: the rank and the name shown for it.
     */
    private record Staff(Rank rank, String name) {}

    /**
     * Players with a rank. A static snapshot + pointer swap, so the permission
     * hot paths read without a lock.
     */
    private static volatile Map<UUID, Staff> staff = Map.of();
    /**
     * Rank previews given with {@code /rank test}: in memory, never saved, gone
     * on restart.
     */
    private static final Map<UUID, Rank> TRIAL = new ConcurrentHashMap<>();
    /**
     * This is rebuilt lazily by rules(Rank) and swapped whole, like staff.
     */
    private static volatile Map<Rank, Rules> rules = Map.of();
    /**
     * Which config generation {@link #rules} was built from.
     */
    private static volatile int rulesGeneration = -1;

    private Ranks() {}

    /**
     * A player's rank - the player rank for anyone not listed, and for everyone
     * while the network folder is off. A live {@code /rank test} preview wins
     * over the real rank, so binding it to a test id fakes a rank faithfully:
     * every gate built on {@link #atLeast} and {@link #rules} sees it too.
     */
    public static Rank of(UUID id) {
        // With the network folder off, even a /rank test preview reads as player. In that case the
        // test always reports what a player could run.
        if (!HubConfig.network() || id == null) return Rank.PLAYER;
        // The preview is checked before the stored entry so it can override it.
        Rank trial = TRIAL.get(id);
        if (trial != null) return trial;
        Staff entry = staff.get(id);
        return entry == null ? Rank.PLAYER : entry.rank;
    }

    /**
     * The operator level a profile's rank grants; 0 without a profile.
     */
    public static int level(@Nullable GameProfile profile) {
        return profile == null ? 0 : of(profile.getId()).level;
    }

    /**
     * Whether a player holds at least this rank (admins and devs both hold mod).
     */
    public static boolean atLeast(ServerPlayer player, Rank rank) {
        return of(player.getUUID()).ordinal() >= rank.ordinal();
    }

    /**
     * How many players hold a rank. Only ever read; the map behind it is never exposed.
     */
    static int count() {
        // This counts stored staff only; /rank test previews are not included.
        return staff.size();
    }

    /**
     * The rules granted to one rank, read from the rank's config section when one was
     * given, else the built-in defaults. Rebuilt once per config generation.
     */
    public static Rules rules(Rank rank) {
        // rules is written before the generation stamp. A thread that sees the new stamp therefore
        // also sees the map built for it.
        if (rulesGeneration != HubConfig.generation()) {
            EnumMap<Rank, Rules> next = new EnumMap<>(Rank.class);
            // Player always has no rules; the config cannot give it any.
            next.put(Rank.PLAYER, Rules.NONE);
            next.put(Rank.MOD, new Rules(pick("mod", "allow", MOD_ALLOW), pick("mod", "deny", List.of())));
            next.put(Rank.ADMIN, new Rules(pick("admin", "allow", ADMIN_ALLOW), pick("admin", "deny", ADMIN_DENY)));
            // Dev has no built-in lists; only its config section can give it rules.
            next.put(Rank.DEV, new Rules(pick("dev", "allow", List.of()), pick("dev", "deny", List.of())));
            rules = next;
            rulesGeneration = HubConfig.generation();
        }
        return rules.getOrDefault(rank, Rules.NONE);
    }

    private static List<String> pick(String rank, String list, List<String> defaults) {
        List<String> configured = HubConfig.rankRule(rank, list);
        // Only a missing section (null) falls back to the defaults. An empty list in the config is
        // kept, so it replaces the defaults with nothing.
        return configured == null ? defaults : configured;
    }

    /* ----- Reading, applying and presenting ---------------------------- */

    /**
     * Re-reads {@code ranks.json} and, if a server is up, re-applies it - the tag,
     * the tab name and the operator level, for everyone online.
     */
    static void reload(@Nullable MinecraftServer server) {
        JsonObject data = Network.read(Network.RANKS);
        // If the file is missing or unreadable, the current ranks stay as they are and nothing is
        // re-applied.
        if (data == null) return;

        HashMap<UUID, Staff> next = new HashMap<>();
        // If there is no "players" object, the new map is empty and everyone becomes player.
        if (data.get("players") instanceof JsonObject players) {
            for (var entry : players.entrySet()) {
                try {
                    UUID id = UUID.fromString(entry.getKey());
                    JsonObject info = entry.getValue().getAsJsonObject();
                    // The rank is trimmed and lowercased, so " Admin" matches. A missing "rank"
                    // field throws and is caught below.
                    Rank rank = Rank.of(info.get("rank").getAsString().trim().toLowerCase(Locale.ROOT));
                    // A rank that is unknown or not a staff rank: no entry
                    if (rank == null || !rank.staff()) continue;
                    // Without a "name", the UUID key is shown in /rank list.
                    next.put(id, new Staff(rank,
                            info.has("name") ? info.get("name").getAsString() : entry.getKey()));
                } catch (RuntimeException bad) {
                    ArcanaHub.LOG.warn("[Arcana Hub] Skipping a rank entry in {} that cannot be read: {}"
                            , Network.RANKS, entry.getKey());
                }
            }
        }
        // This builds an immutable copy and then swaps the reference once, so readers see either
        // the old map or the new one, never a half-built one.
        staff = Map.copyOf(next);
        // Without a server, only the in-memory ranks change; online players are not touched.
        if (server != null) apply(server);
    }

    /**
     * Puts the ranks on everyone who is online: a fresh name and tab name, the
     * right operator level, and tells the hub the rank changed. Safe to run
     * any time.
     */
    static void apply(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Fake players have no real connection to send to. Real players only.
            if (player instanceof FakePlayer) continue;
            player.refreshDisplayName();
            player.refreshTabListName();
            // Resends the permission level so the client's view of its operator level matches the
            // new rank.
            server.getPlayerList().sendPlayerPermissionLevel(player);
            HubServer.rankChanged(player);
        }
    }

    /**
     * Paints a staff tag into a player's display name.
     */
    static void nameFormat(PlayerEvent.NameFormat event) {
        Rank rank = of(event.getEntity().getUUID());
        if (rank.staff()) {
            // The tag goes in front of whatever display name earlier handlers produced.
            event.setDisplayname(Component.empty().append(tag(rank)).append(event.getDisplayname()));
        }
    }

    /**
     * Paints a staff tag into the tab name, keeping the player's team formatting.
     */
    static void tabName(PlayerEvent.TabListNameFormat event) {
        Rank rank = of(event.getEntity().getUUID());
        if (rank.staff()) {
            // This starts from the bare profile name, not the event's current value, and then
            // wraps tag and name in the team's formatting.
            event.setDisplayName(PlayerTeam.formatNameForTeam(event.getEntity().getTeam(),
                    Component.empty().append(tag(rank)).append(
                            Component.literal(event.getEntity().getGameProfile().getName()))));
        }
    }

    /**
     * The {@code [Mod]} / {@code [Admin]} / {@code [Dev]} prefix in the rank's colour.
     */
    static MutableComponent tag(Rank rank) {
        // Example: Mod becomes "[Mod] " in aqua, with the trailing space separating it from the
        // name.
        return Component.literal("[" + rank.title + "] ").withStyle(rank.colour);
    }

    /* ----- /rank ------------------------------------------------------- */

    static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Needs permission level 4, which among the ranks only Dev grants.
        dispatcher.register(Commands.literal("rank")
                .requires(source -> source.hasPermission(4))
                .then(Commands.literal("set")
                        .then(Commands.argument("player", GameProfileArgument.gameProfile())
                                .then(Commands.argument("rank", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                                Arrays.stream(Rank.values()).map(r -> r.id), b))
                                        .executes(Ranks::set))))
                .then(Commands.literal("get")
                        .then(Commands.argument("player", GameProfileArgument.gameProfile())
                                .executes(Ranks::get)))
                .then(Commands.literal("list").executes(Ranks::list))
                .then(Commands.literal("commands").executes(c ->
                        CommandAccess.dump(c.getSource())))
                .then(Commands.literal("test")
                        .then(Commands.argument("rank", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                        Arrays.stream(Rank.values()).map(r -> r.id), b))
                                .then(Commands.argument("command", StringArgumentType.greedyString())
                                        .executes(Ranks::test)))));
    }

    private static int set(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        CommandSourceStack source = c.getSource();
        // Resolves the rank before touching the file, so an unknown rank writes nothing.
        Rank rank = Rank.of(StringArgumentType.getString(c, "rank").toLowerCase(Locale.ROOT));
        if (rank == null) {
            source.sendFailure(Component.literal("Ranks: " + String.join(", ", Arrays.stream(Rank.values()).map(r -> r.id).toList()) + "."));
            return 0;
        }
        Collection<GameProfile> profiles = GameProfileArgument.getGameProfiles(c, "player");
        try {
            Network.update(Network.RANKS, data -> {
                // A missing or non-object "players" value is replaced with an empty object.
                if (!(data.get("players") instanceof JsonObject)) data.add("players", new JsonObject());
                JsonObject players = data.getAsJsonObject("players");
                for (GameProfile profile : profiles) {
                    // Removing a profile that has no entry is a no-op.
                    if (!rank.staff()) {
                        // Player means removed: no entry, and thus no tag, anywhere.
                        players.remove(profile.getId().toString());
                    } else {
                        JsonObject entry = new JsonObject();
                        entry.addProperty("name", profile.getName());
                        entry.addProperty("rank", rank.id);
                        entry.addProperty("by", Moderation.by(source));
                        entry.addProperty("since", Instant.now().toString());
                        // add replaces any existing entry, so "by" and "since" always record the
                        // latest /rank set.
                        players.add(profile.getId().toString(), entry);
                    }
                }
            });
        } catch (IOException | RuntimeException failure) {
            ArcanaHub.LOG.error("[Arcana Hub] Could not save a rank", failure);
            source.sendFailure(Component.literal("Could not save the rank: " + failure.getMessage()));
            return 0;
        }
        // The in-memory ranks are read back from the saved file rather than patched, so memory
        // always matches the file.
        reload(source.getServer());

        for (GameProfile profile : profiles) {
            MutableComponent shown = Component.literal(profile.getName() + " is now ")
                    .append(rank.staff() ? tag(rank) : Component.literal("a player")).withStyle(ChatFormatting.GOLD);
            source.sendSuccess(() -> shown, true);
            ServerPlayer online = source.getServer().getPlayerList().getPlayer(profile.getId());
            // The sender already sees the broadcast line above, so only other targets get a
            // personal message.
            if (online != null && online != source.getEntity()) {
                online.sendSystemMessage(Component.literal(rank.staff() ? "You are now " : "You no longer have a staff rank.")
                        .append(rank.staff() ? tag(rank) : Component.empty()).withStyle(ChatFormatting.GOLD));
            }
        }
        // Returns the number of profiles given, including any that were already at that rank.
        return profiles.size();
    }

    private static int get(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        for (GameProfile profile : GameProfileArgument.getGameProfiles(c, "player")) {
            Rank rank = of(profile.getId());
            c.getSource().sendSuccess(() -> Component.literal(profile.getName() + ": ")
                    .append(rank.staff() ? tag(rank) : Component.literal("player")), false);
        }
        return 1;
    }

    private static int list(CommandContext<CommandSourceStack> c) {
        // Shows stored staff only; /rank test previews never appear here.
        ArrayList<Staff> shown = new ArrayList<>(staff.values());
        // The higher rank first, then alphabetical within it
        shown.sort((a, b) -> a.rank != b.rank ? b.rank.compareTo(a.rank)
                : a.name.compareToIgnoreCase(b.name));
        if (shown.isEmpty()) {
            c.getSource().sendSuccess(() -> Component.literal("Nobody has a staff rank yet. /rank set <player> <mod|admin|dev>"), false);
        }
        for (Staff entry : shown) {
            c.getSource().sendSuccess(() -> Component.empty().append(tag(entry.rank))
                    .append(entry.name), false);
        }
        return shown.size();
    }

    /**
     * {@code /rank test <rank> <command>} - reports whether a rank could run a command.
     */
    private static int test(CommandContext<CommandSourceStack> c) {
        CommandSourceStack source = c.getSource();
        Rank rank = Rank.of(StringArgumentType.getString(c, "rank").toLowerCase(Locale.ROOT));
        if (rank == null) {
            source.sendFailure(Component.literal("Ranks: " + String.join(", ", Arrays.stream(Rank.values()).map(r -> r.id).toList()) + "."));
            return 0;
        }
        String command = StringArgumentType.getString(c, "command");
        // Only one leading slash is stripped.
        if (command.startsWith("/")) command = command.substring(1);

        // One fixed name, so the preview id is never a real player's entry;
        // the actor is a fake player.
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(
                "arcana_hub:rank_test".getBytes(StandardCharsets.UTF_8)), "RankTest");
        // The preview is set before the fake player acts, so every rank lookup during the parse
        // sees the tested rank.
        TRIAL.put(profile.getId(), rank);
        try {
            FakePlayer stand = FakePlayerFactory.get(source.getServer().overworld(), profile);
            // Suppressed output: the verdict is the answer, not whatever the
            // command would have said.
            CommandSourceStack as = stand.createCommandSourceStack().withSuppressedOutput();
            ParseResults<CommandSourceStack> parse = source.getServer().getCommands()
                    .getDispatcher().parse(command, as);
            // A command runs only when it parses AND reaches an executable branch;
            // parsing checks the requirements as it walks, so nothing is executed.
            CommandSyntaxException error = Commands.getParseException(parse);
            // A command that parses but stops on a node with no command counts as "(incomplete)",
            // not runnable.
            boolean runs = error == null && parse.getContext().getLastChild().getCommand() != null;
            String verdict = (runs ? "can run /" : "cannot run /") + command
                    + (runs ? "" : (error != null ? " (" + error.getMessage() + ")" : " (incomplete)"));
            source.sendSuccess(() -> Component.empty().append(tag(rank))
                    .append(Component.literal(verdict).withStyle(
                            runs ? ChatFormatting.GREEN : ChatFormatting.RED)), false);
            return runs ? 1 : 0;
        } finally {
            // The preview is removed even if the parse throws, so the fixed id reads as player
            // again.
            TRIAL.remove(profile.getId());
        }
    }
}
