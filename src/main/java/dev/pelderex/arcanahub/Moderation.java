/*
 * Enforces staff bans and mutes from a shared JSON punishment record, and supplies the staff
 * commands that write that record plus a /spec spectator mode. Each write goes through change,
 * which edits the record via Network.update, prunes lapsed entries, trims the history and then
 * calls reload. Reload reads the file back into two volatile in-memory maps and disconnects any
 * online player who is now banned. The login check (refusal) and the chat and command hooks read
 * only those maps, so they see a new punishment as soon as reload has run. /spec stores a return
 * point in the player's persistent NBT under SPEC, and unspec reads and removes it, so each watch
 * must end with unspec for the player to get back.
 */
package dev.pelderex.arcanahub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundEntityEventPacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.CommandEvent;
import net.neoforged.neoforge.event.ServerChatEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Staff moderation: /kick, /ban, /tempban, /unban, /banlist, /mute and the rest.
 *
 * Bans and mutes are kept in the hub's own file, {@code punishments.json}, and enforced
 * on the login path and the chat path.
 */
public final class Moderation {

    private Moderation() {
    }

    /** A ban or mute record. An {@code until} of 0 is permanent. */
    record Punishment(String name, String reason, String by, long at, long until) {

        /**
         * The comparison is strict, so a timed punishment lapses at the exact millisecond of
         * until. Prune removes rows on the same rule (until <= now), so the two agree.
         */
        boolean active(long now) {
            return until == 0 || until > now;
        }
    }

    public interface Bans {}

    /** The vanilla commands the hub's own commands replace. */
    static final String[] REPLACED = {"kick", "ban", "pardon", "banlist"};

    /**
     * Keyed by player UUID. Reload replaces the whole map at once with an immutable copy, so a
     * reader sees either the old map or the new one in full, and volatile makes the new reference
     * visible to any thread that reads it.
     */
    private static volatile Map<UUID, Punishment> bans = Map.of();
    private static volatile Map<UUID, Punishment> mutes = Map.of();

    /**
     * These are the two entity-event values that hideCoordinates and showCoordinates choose
     * between when they send ClientboundEntityEventPacket.
     */
    private static final byte REDUCED_DEBUG_ON = 22;
    private static final byte REDUCED_DEBUG_OFF = 23;

    /** /spec keeps a player's return point here in their persisted NBT for as long as they watch. */
    static final String SPEC = "arcana_hub_spec";

    /** The mods whose coordinates show in-game, so they show a spectator as well. */
    static final Set<String> COORDINATE_MODS = Set.of("coordinatesdisplay", "xaerominimap",
            "xaeroworldmap", "journeymap", "voxelmap", "ftbchunks", "minimap", "map_atlases");

    /** How many history entries /history shows per player. */
    private static final int HISTORY_SHOWN = 12;

    /** How many history entries the file keeps before the oldest are dropped. */
    private static final int HISTORY_KEPT = 5000;

    /** Durations past ten years are typos. */
    private static final long MAX_DURATION = 10 * 365L * 24 * 60 * 60 * 1000;

    /** Commands that are the player talking, so a mute has to stop them; /me included. */
    private static final Set<String> CHAT_COMMANDS = Set.of("msg", "tell", "w", "me", "teammsg", "tm", "say");

    /**
     * These values are only tab-completion suggestions. parseDuration accepts any string the
     * DURATION pattern can fully tile, such as 90m or 1w2d.
     */
    private static final List<String> DURATIONS = List.of("30m", "1h", "12h", "1d", "3d", "7d", "30d");
    /**
     * One segment is 1 to 6 digits followed by a single unit letter. Six digits cap each product
     * at 999999 weeks, which is far inside a long, but MAX_DURATION rejects it later.
     */
    private static final Pattern DURATION = Pattern.compile("(\\d{1,6})([smhdw])");

    private static final SimpleCommandExceptionType BAD_DURATION = new SimpleCommandExceptionType(
            Component.literal("Durations look like 30m, 12h, 7d or 2w (or together, as 1d12h)."));

    /**
     * Fixed to UTC, so /history prints the same timestamps whatever the host's time zone is.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm 'UTC'").withZone(ZoneOffset.UTC);

    /** Reread the record from disk, then enforce it: disconnect anyone online who is now banned. */
    static void reload(@Nullable MinecraftServer server) {
        // Network.read returns null when the record cannot be read. The early return keeps the
        // maps from the last good read instead of clearing them.
        JsonObject data = Network.read(Network.PUNISHMENTS);

        if (data == null) {
            return; // Keep enforcing what we already have.
        }

        bans = parse(data, "bans");
        mutes = parse(data, "mutes");

        if (server != null) {
            // The loop runs over a snapshot, so a disconnect that alters the player list cannot
            // disturb the iteration.
            for (ServerPlayer player : List.copyOf(server.getPlayerList().getPlayers())) {
                Component refusal = refusal(player.getGameProfile());

                if (refusal != null) {
                    player.connection.disconnect(refusal);
                }
            }
        }
    }

    /** The login kick for a banned player, or null to let the player in. */
    @Nullable
    public static Component refusal(@Nullable GameProfile profile) {
        // When HubConfig.network() is false, no ban is enforced at login, whatever the record
        // holds. A profile with no id cannot be looked up, so it is let in.
        if (!HubConfig.network() || profile == null || profile.getId() == null) {
            return null;
        }

        Punishment ban = bans.get(profile.getId());

        if (ban == null || !ban.active(System.currentTimeMillis())) {
            return null;
        }

        // The message tells the player the remaining time, computed from now. For example, 90
        // minutes left renders as "It ends in 1h 30m."
        return Component.literal("You are banned from this server.\n\n").withStyle(ChatFormatting.RED)
                .append(Component.literal("Reason: " + ban.reason + "\n").withStyle(ChatFormatting.WHITE))
                .append(Component.literal(ban.until == 0
                                ? "This ban does not expire."
                                : "It ends in " + span(ban.until - System.currentTimeMillis()) + ".")
                        .withStyle(ChatFormatting.GRAY));
    }

    @Nullable
    private static Punishment muted(ServerPlayer player) {
        // Mutes follow the same network switch as bans: with it off, nobody is treated as muted.
        if (!HubConfig.network()) {
            return null;
        }

        Punishment mute = mutes.get(player.getUUID());

        return mute != null && mute.active(System.currentTimeMillis()) ? mute : null;
    }

    private static Component mutedMessage(Punishment mute) {
        return Component.literal("You are muted"
                + (mute.until == 0 ? "" : " for " + span(mute.until - System.currentTimeMillis()) + " more")
                + ": " + mute.reason).withStyle(ChatFormatting.RED);
    }

    /**
     * For a muted player, the chat event is cancelled so the message never goes out, and the
     * player gets the mute notice in its place.
     */
    static void chat(ServerChatEvent event) {
        Punishment mute = muted(event.getPlayer());

        if (mute == null) {
            return;
        }

        event.setCanceled(true);
        event.getPlayer().sendSystemMessage(mutedMessage(mute));
    }

    static void command(CommandEvent event) {
        CommandSourceStack source = event.getParseResults().getContext().getSource();

        if (!(source.getEntity() instanceof ServerPlayer player)) {
            return; // Only players can be muted.
        }

        Punishment mute = muted(player);

        if (mute == null) {
            return;
        }

        // Only the first word of the raw command text, lowercased, is tested. "MSG Bob hi" gives
        // root "msg" and is blocked, while a command outside CHAT_COMMANDS runs as normal.
        String command = event.getParseResults().getReader().getString().trim();
        String root = command.split(" ", 2)[0].toLowerCase(Locale.ROOT);

        if (!CHAT_COMMANDS.contains(root)) {
            return;
        }

        event.setCanceled(true);
        player.sendSystemMessage(mutedMessage(mute));
    }

    // Registration.

    static void register(CommandDispatcher<CommandSourceStack> d) {
        // Kick takes online entities, since only a connected player can be disconnected. The ban
        // and mute commands take game profiles, so they can also target offline players.
        d.register(Commands.literal("kick").requires(s -> s.hasPermission(3))
                .then(Commands.argument("targets", EntityArgument.players())
                        .executes(c -> kick(c, ""))
                        .then(reason().executes(c -> kick(c, reason(c))))));

        // A duration of 0 tells punish to write until = 0, which makes the ban permanent.
        d.register(Commands.literal("ban").requires(s -> s.hasPermission(3))
                .then(profiles().executes(c -> punish(c, "bans", "ban", 0, ""))
                        .then(reason().executes(c -> punish(c, "bans", "ban", 0, reason(c))))));

        d.register(Commands.literal("tempban").requires(s -> s.hasPermission(3))
                .then(profiles()
                        .then(duration().executes(c -> punish(c, "bans", "tempban", duration(c), ""))
                                .then(reason().executes(c -> punish(c, "bans", "tempban", duration(c), reason(c)))))));

        // Both names are registered, so the vanilla pardon name also lifts a hub ban. Suggestions
        // list only the currently active banned names.
        for (String name : List.of("unban", "pardon")) {
            d.register(Commands.literal(name).requires(s -> s.hasPermission(3))
                    .then(profiles().suggests((c, b) -> SharedSuggestionProvider.suggest(names(bans), b))
                            .executes(c -> lift(c, "bans", "unban"))));
        }

        // A bare /banlist and /banlist players both show the hub's own bans. /banlist ips shows
        // the vanilla server's IP ban list, because the hub record holds no IPs.
        d.register(Commands.literal("banlist").requires(s -> s.hasPermission(3))
                .executes(c -> list(c, bans, "banned"))
                .then(Commands.literal("players").executes(c -> list(c, bans, "banned")))
                .then(Commands.literal("ips").executes(c -> ipBans(c))));

        d.register(Commands.literal("mute").requires(s -> s.hasPermission(3))
                .then(profiles().executes(c -> punish(c, "mutes", "mute", 0, ""))
                        .then(reason().executes(c -> punish(c, "mutes", "mute", 0, reason(c))))));

        d.register(Commands.literal("tempmute").requires(s -> s.hasPermission(3))
                .then(profiles()
                        .then(duration().executes(c -> punish(c, "mutes", "tempmute", duration(c), ""))
                                .then(reason().executes(c -> punish(c, "mutes", "tempmute", duration(c), reason(c)))))));

        d.register(Commands.literal("unmute").requires(s -> s.hasPermission(3))
                .then(profiles().suggests((c, b) -> SharedSuggestionProvider.suggest(names(mutes), b))
                        .executes(c -> lift(c, "mutes", "unmute"))));

        // Here the reason is required, not optional: a warning with no text cannot be issued.
        d.register(Commands.literal("warn").requires(s -> s.hasPermission(3))
                .then(profiles()
                        .then(reason().executes(Moderation::warn))));

        d.register(Commands.literal("history").requires(s -> s.hasPermission(3))
                .then(profiles().executes(Moderation::history)));

        // This is the one command open at permission level 2. The others need level 3.
        d.register(Commands.literal("spec").requires(s -> s.hasPermission(2))
                .executes(c -> spec(c, null))
                .then(Commands.argument("player", EntityArgument.player()).executes(c -> spec(c, EntityArgument.getPlayer(c, "player")))));
    }

    private static RequiredArgumentBuilder<CommandSourceStack, GameProfileArgument.Result> profiles() {
        return Commands.argument("targets", GameProfileArgument.gameProfile());
    }

    private static RequiredArgumentBuilder<CommandSourceStack, String> reason() {
        return Commands.argument("reason", StringArgumentType.greedyString());
    }

    private static RequiredArgumentBuilder<CommandSourceStack, String> duration() {
        return Commands.argument("duration", StringArgumentType.word())
                .suggests((c, b) -> SharedSuggestionProvider.suggest(DURATIONS, b));
    }

    private static String reason(CommandContext<CommandSourceStack> c) {
        return StringArgumentType.getString(c, "reason").trim();
    }

    private static long duration(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        return parseDuration(StringArgumentType.getString(c, "duration"));
    }

    /**
     * Segments must follow one another with no gap. For "1d12h", "1d" spans 0 to 2 and "12h"
     * starts at 2, so the total is 86,400,000 + 43,200,000 = 129,600,000 ms. For "1d x12h", the
     * second match starts at 3 while end is 2, so the input is rejected.
     */
    static long parseDuration(String text) throws CommandSyntaxException {
        // Lowercasing lets "2W" and "30M" parse like "2w" and "30m".
        Matcher matcher = DURATION.matcher(text.toLowerCase(Locale.ROOT));
        long total = 0;
        int end = 0;

        while (matcher.find()) {
            if (matcher.start() != end) {
                throw BAD_DURATION.create(); // Something we do not speak sits between two numbers.
            }

            end = matcher.end();

            long unit = switch (matcher.group(2)) {
                case "s" -> 1000L;
                case "m" -> 60_000L;
                case "h" -> 3_600_000L;
                case "d" -> 86_400_000L;
                // The pattern allows only s, m, h, d and w, so the default branch is the week.
                default -> 604_800_000L;
            };
            total += Long.parseLong(matcher.group(1)) * unit;
        }

        // end == 0 means nothing matched at all, as with "abc". end != length catches trailing
        // junk such as "1dx". A zero total such as "0m" is refused, as is anything past ten years.
        if (end == 0 || end != text.length() || total <= 0 || total > MAX_DURATION) {
            throw BAD_DURATION.create();
        }

        return total;
    }

    // Commands.

    private static int kick(CommandContext<CommandSourceStack> c, String reason) throws CommandSyntaxException {
        CommandSourceStack source = c.getSource();
        List<ServerPlayer> kicked = new ArrayList<>();

        for (ServerPlayer player : EntityArgument.getPlayers(c, "targets")) {
            // A target the source does not outrank is skipped. outranks already sent the failure
            // message for that player, and the other targets are still kicked.
            if (outranks(source, player.getGameProfile())) {
                kicked.add(player);
            }
        }

        if (kicked.isEmpty()) {
            return 0;
        }

        String why = reason.isBlank() ? "No reason given." : reason;
        String by = by(source);
        long now = System.currentTimeMillis();

        // The kick goes into the history before the players are disconnected. Kicks are only
        // recorded in the history, never added to the bans or mutes sections.
        change(source, data -> {
            for (ServerPlayer victim : kicked) {
                record(data, "kick", victim.getGameProfile(), why, by, now, 0);
            }
        });

        for (ServerPlayer player : kicked) {
            player.connection.disconnect(Component.literal("You were kicked.\n\n").withStyle(ChatFormatting.RED)
                    .append(Component.literal("Reason: " + why).withStyle(ChatFormatting.WHITE)));
            announce(source, by + " kicked " + player.getGameProfile().getName() + ": " + why);
        }

        return kicked.size();
    }

    private static int punish(CommandContext<CommandSourceStack> c, String key, String type, long duration,
            String reason) throws CommandSyntaxException {
        CommandSourceStack source = c.getSource();
        List<GameProfile> targets = allowed(source, GameProfileArgument.getGameProfiles(c, "targets"));

        if (targets.isEmpty()) {
            return 0;
        }

        String why = reason.isBlank() ? "No reason given." : reason;
        String by = by(source);
        long now = System.currentTimeMillis();
        // The end time is absolute. For example, a 7d tempban issued at now = T gets until = T +
        // 604,800,000.
        long until = duration == 0 ? 0 : now + duration;

        if (!change(source, data -> {
            for (GameProfile target : targets) {
                // JsonObject.add replaces any existing row for the UUID, so a new ban or mute
                // overwrites an older one instead of stacking.
                section(data, key).add(target.getId().toString(), entry(target, why, by, now, until));
                record(data, type, target, why, by, now, until);
            }
        })) {
            // change returns false when the write failed. It has already told the source why.
            return 0; // Not applied, so do not say it was.
        }

        boolean ban = key.equals("bans");

        for (GameProfile profile : targets) {
            announce(source, by + (ban ? " banned " : " muted ") + profile.getName()
                    + (duration == 0 ? "" : " for " + span(duration)) + ": " + why);

            // A ban already ended their session; a mute does not.
            ServerPlayer online = source.getServer().getPlayerList().getPlayer(profile.getId());

            if (!ban && online != null) {
                online.sendSystemMessage(mutedMessage(new Punishment(profile.getName(), why, by, now, until)));
            }
        }

        return targets.size();
    }

    private static int lift(CommandContext<CommandSourceStack> c, String key, String type) throws CommandSyntaxException {
        CommandSourceStack source = c.getSource();
        // The check uses the in-memory map from the last reload, so a player missing from it gets
        // "is not banned" and causes no write.
        Map<UUID, Punishment> current = key.equals("bans") ? bans : mutes;
        List<GameProfile> lifted = new ArrayList<>();

        for (GameProfile profile : GameProfileArgument.getGameProfiles(c, "targets")) {
            if (current.containsKey(profile.getId())) {
                lifted.add(profile);
            } else {
                source.sendFailure(Component.literal(profile.getName()
                        + (key.equals("bans") ? " is not banned." : " is not muted.")));
            }
        }

        if (lifted.isEmpty()) {
            return 0;
        }

        String by = by(source);
        long now = System.currentTimeMillis();

        if (!change(source, data -> {
            for (GameProfile target : lifted) {
                section(data, key).remove(target.getId().toString());
                // Lifting is recorded with an empty reason and until 0. history then prints it
                // without a reason or a duration.
                record(data, type, target, "", by, now, 0);
            }
        })) {
            return 0;
        }

        for (GameProfile profile : lifted) {
            announce(source, by + (key.equals("bans") ? " unbanned " : " unmuted ") + profile.getName());

            ServerPlayer online = source.getServer().getPlayerList().getPlayer(profile.getId());

            if (online != null && key.equals("mutes")) {
                online.sendSystemMessage(Component.literal("You can chat again.").withStyle(ChatFormatting.GREEN));
            }
        }

        return lifted.size();
    }

    private static int warn(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        CommandSourceStack source = c.getSource();
        List<GameProfile> targets = allowed(source, GameProfileArgument.getGameProfiles(c, "targets"));

        if (targets.isEmpty()) {
            return 0;
        }

        // Unlike ban and mute, a warning has no "No reason given." fallback, because the reason
        // argument is required.
        String why = reason(c);
        String by = by(source);
        long now = System.currentTimeMillis();

        if (!change(source, data -> {
            for (GameProfile target : targets) {
                record(data, "warn", target, why, by, now, 0);
            }
        })) {
            return 0;
        }

        for (GameProfile profile : targets) {
            ServerPlayer online = source.getServer().getPlayerList().getPlayer(profile.getId());

            if (online != null) {
                online.sendSystemMessage(Component.literal("Warning from " + by + ": " + why)
                        .withStyle(ChatFormatting.RED));
                // A title and a sound as well, so the warning is not lost in chat.
                online.connection.send(new ClientboundSetTitlesAnimationPacket(10, 70, 20));
                online.connection.send(new ClientboundSetTitleTextPacket(Component.literal("Warning").withStyle(ChatFormatting.RED)));
                online.connection.send(new ClientboundSetSubtitleTextPacket(Component.literal(
                        why.length() > 60 ? why.substring(0, 57) + "..." : why)));
                online.playNotifySound(SoundEvents.NOTE_BLOCK_BASS.value(), SoundSource.MASTER, 1.0f, 0.6f);
            }

            announce(source, by + " warned " + profile.getName() + ": " + why
                    + (online == null ? " (offline: it is on their record)" : ""));
        }

        return targets.size();
    }

    private static int history(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        CommandSourceStack source = c.getSource();

        // The history is read straight from the file, not from the maps, because the maps hold
        // only current bans and mutes and not the history array.
        JsonObject data = Network.read(Network.PUNISHMENTS);

        if (data == null) {
            source.sendFailure(Component.literal("The punishment record cannot be read right now; see the server log."));
            return 0;
        }

        long now = System.currentTimeMillis();
        Collection<GameProfile> profiles = GameProfileArgument.getGameProfiles(c, "targets");

        for (GameProfile profile : profiles) {
            // Rows are matched by UUID string, so a player's record is found even after a name
            // change.
            String id = profile.getId().toString();
            Punishment ban = bans.get(profile.getId());
            Punishment mute = mutes.get(profile.getId());
            List<String> status = new ArrayList<>();

            // Current status comes from the in-memory maps, checked against the same now used for
            // the rest of this output.
            if (ban != null && ban.active(now)) {
                status.add(ban.until == 0 ? "banned" : "banned for " + span(ban.until - now) + " more");
            }

            if (mute != null && mute.active(now)) {
                status.add(mute.until == 0 ? "muted" : "muted for " + span(mute.until - now) + " more");
            }

            source.sendSuccess(() -> Component.literal(profile.getName() + ": "
                            + (status.isEmpty() ? "no active punishment" : String.join(", ", status)))
                    .withStyle(ChatFormatting.GOLD), false);

            List<JsonObject> entries = new ArrayList<>();

            if (data.get("history") instanceof JsonArray history) {
                for (JsonElement element : history) {
                    if (element instanceof JsonObject entry && id.equals(text(entry, "uuid"))) {
                        entries.add(entry);
                    }
                }
            }

            if (entries.isEmpty()) {
                source.sendSuccess(() -> Component.literal("  Nothing on record.").withStyle(ChatFormatting.GRAY), false);
            }

            // record appends to the end of the array, so walking backwards shows newest first.
            // With 15 entries, indices 14 down to 3 are shown and the footer reads "...and 3
            // older".
            for (int i = entries.size() - 1, shown = 0; i >= 0 && shown < HISTORY_SHOWN; i--, shown++) {
                JsonObject entry = entries.get(i);
                long at = number(entry, "at");
                long until = number(entry, "until");
                String reason = text(entry, "reason");
                // A timed row shows its length as until - at, not the time left. For example, a 7d
                // tempban prints "tempban 7d" whenever it is viewed.
                String line = "  " + DATE.format(Instant.ofEpochMilli(at)) + "  " + text(entry, "type")
                        + (until > 0 ? " " + span(until - at) : "") + " by " + text(entry, "by")
                        + (reason.isEmpty() ? "" : ": " + reason) + "  [" + text(entry, "server") + "]";

                source.sendSuccess(() -> Component.literal(line).withStyle(ChatFormatting.GRAY), false);
            }

            if (entries.size() > HISTORY_SHOWN) {
                source.sendSuccess(() -> Component.literal("  ...and " + (entries.size() - HISTORY_SHOWN) + " older")
                        .withStyle(ChatFormatting.DARK_GRAY), false);
            }
        }

        return profiles.size();
    }

    private static int list(CommandContext<CommandSourceStack> c, Map<UUID, Punishment> entries, String what) {
        long now = System.currentTimeMillis();
        // Lapsed entries that prune has not yet removed are filtered out here. The rest are listed
        // newest first by the time they were issued.
        List<Punishment> active = entries.values().stream()
                .filter(p -> p.active(now))
                .sorted(Comparator.<Punishment>comparingLong(Punishment::at).reversed())
                .toList();

        if (active.isEmpty()) {
            c.getSource().sendSuccess(() -> Component.literal("Nobody is " + what + "."), false);
        }

        for (Punishment p : active) {
            c.getSource().sendSuccess(() -> Component.literal(p.name + " - "
                    + (p.until == 0 ? "permanent" : span(p.until - now) + " left")
                    + " - by " + p.by + ": " + p.reason), false);
        }

        return active.size();
    }

    private static int ipBans(CommandContext<CommandSourceStack> c) {
        // This reads the vanilla server's own IP ban list, which none of these commands write.
        String[] ips = c.getSource().getServer().getPlayerList().getIpBans().getUserList();

        c.getSource().sendSuccess(() -> Component.literal(ips.length == 0
                ? "No IP is banned on this server."
                : "Banned IPs on this server: " + String.join(", ", ips)), false);

        return ips.length;
    }

    private static int spec(CommandContext<CommandSourceStack> c, @Nullable ServerPlayer target)
            throws CommandSyntaxException {
        ServerPlayer player = c.getSource().getPlayerOrException();
        CompoundTag data = player.getPersistentData();
        boolean watching = data.contains(SPEC);

        // A bare /spec toggles: it ends a watch if one is running. With a target given, an active
        // watch continues and only moves to the target.
        if (target == null && watching) { // A bare /spec while watching returns you.
            unspec(player);
            player.sendSystemMessage(Component.literal("Back where you were.").withStyle(ChatFormatting.GRAY));
            return 1;
        }

        // The return point is saved only when a watch starts. Moving between targets during a
        // watch keeps the original spot, so unspec returns to where the watch began.
        if (!watching) {
            // A coordinate mod would show a spectator's position despite the hidden debug info.
            List<String> shown = ModLock.reported(player.getUUID()).stream()
                    .filter(Moderation.COORDINATE_MODS::contains).sorted().toList();

            if (!shown.isEmpty()) {
                c.getSource().sendFailure(Component.literal("Your game shows coordinates while you watch ("
                        + String.join(", ", shown) + "). Remove it to use /spec."));
                return 0;
            }

            CompoundTag saved = new CompoundTag(); // The return point.

            saved.putString("dimension", player.level().dimension().location().toString());
            saved.putDouble("x", player.getX());
            saved.putDouble("y", player.getY());
            saved.putDouble("z", player.getZ());
            saved.putFloat("yaw", player.getYRot());
            saved.putFloat("pitch", player.getXRot());
            // The game mode is stored by name so that unspec can restore it with GameType.byName.
            saved.putString("mode", player.gameMode.getGameModeForPlayer().getName());
            data.put(SPEC, saved);

            player.setGameMode(GameType.SPECTATOR);
        }

        if (target != null && target != player) {
            player.teleportTo(target.serverLevel(), target.getX(), target.getY(), target.getZ(),
                    target.getYRot(), target.getXRot());
        }

        // Reduced debug info is sent every time /spec succeeds, including a move to a new target
        // during a watch.
        hideCoordinates(player);
        player.sendSystemMessage(Component.literal("Watching"
                        + (target == null || target == player ? "" : " " + target.getGameProfile().getName())
                        + ". Coordinates are hidden while you watch; /spec again puts you back where you were.")
                .withStyle(ChatFormatting.GRAY));

        return 1;
    }

    /** Turn on reduced debug info for this player, which hides coordinates from their debug screen. */
    static void hideCoordinates(ServerPlayer player) {
        player.connection.send(new ClientboundEntityEventPacket(player, REDUCED_DEBUG_ON));
    }

    private static void showCoordinates(ServerPlayer player) {
        // Instead of always sending the off value, this sends whatever the reducedDebugInfo game
        // rule calls for in the player's current level, so a server that hides coordinates keeps
        // hiding them.
        boolean reduced = player.serverLevel().getGameRules().getBoolean(GameRules.RULE_REDUCEDDEBUGINFO);
        player.connection.send(new ClientboundEntityEventPacket(player, reduced ? REDUCED_DEBUG_ON : REDUCED_DEBUG_OFF));
    }

    /** Put a watcher back where they stood. No-op if they are not watching. */
    static void unspec(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();

        if (!data.contains(SPEC)) {
            return;
        }

        CompoundTag saved = data.getCompound(SPEC);
        // The tag is removed before the teleport, so watching() is already false once the player
        // is moved back.
        data.remove(SPEC);

        ServerLevel level = null;
        // tryParse returns null for a malformed id, which then falls through to the overworld
        // fallback below.
        ResourceLocation id = ResourceLocation.tryParse(saved.getString("dimension"));

        if (id != null) {
            level = player.server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
        }

        if (level == null) {
            level = player.server.overworld(); // The saved dimension is gone.
        }

        player.teleportTo(level, saved.getDouble("x"), saved.getDouble("y"), saved.getDouble("z"),
                saved.getFloat("yaw"), saved.getFloat("pitch"));
        // An unknown or missing mode name falls back to survival.
        player.setGameMode(GameType.byName(saved.getString("mode"), GameType.SURVIVAL));
        // Motion and fall distance are cleared so the return does not carry spectator velocity or
        // cause fall damage on landing.
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0;
        showCoordinates(player);
    }

    /** Whether this player is parked in /spec. */
    static boolean watching(ServerPlayer player) {
        return player.getPersistentData().contains(SPEC);
    }

    // Rules common to all of it.

    /** Everyone we may touch: ourselves, and anyone whose power ours outranks. */
    private static List<GameProfile> allowed(CommandSourceStack source, Collection<GameProfile> targets) {
        List<GameProfile> out = new ArrayList<>();

        for (GameProfile profile : targets) {
            if (outranks(source, profile)) {
                out.add(profile);
            }
        }

        return out;
    }

    private static boolean outranks(CommandSourceStack source, GameProfile target) {
        // A source with no player entity, such as the console or RCON, may act on anyone, and so
        // may a player acting on themselves.
        if (!(source.getEntity() instanceof ServerPlayer player) || player.getUUID().equals(target.getId())) {
            return true; // The console itself, or oneself.
        }

        MinecraftServer server = source.getServer();

        // A strictly higher power is needed, so staff of equal standing cannot act on each other.
        if (power(player.getGameProfile(), server) > power(target, server)) {
            return true;
        }

        source.sendFailure(Component.literal(target.getName() + " is staff of your rank or higher."));
        return false;
    }

    private static int power(com.mojang.authlib.GameProfile profile, MinecraftServer server) {
        // Op level 4 counts as the DEV rank and levels 2 to 3 as ADMIN. Below 2 it adds nothing,
        // so the player's Ranks rank alone decides.
        int level = server.getProfilePermissions(profile);
        int byLevel = level >= 4 ? Ranks.Rank.DEV.ordinal()
                : level >= 2 ? Ranks.Rank.ADMIN.ordinal() : 0;

        // The op level counts as a rank; whichever is higher wins.
        return Math.max(Ranks.of(profile.getId()).ordinal(), byLevel);
    }

    static String by(CommandSourceStack source) {
        if (source.getEntity() instanceof ServerPlayer player) {
            return player.getGameProfile().getName();
        }

        // The console's text name "Server" is shown as "Console" and "Rcon" as "RCON". Any other
        // non-player source keeps its own text name.
        return switch (source.getTextName()) {
            case "Server" -> "Console";
            case "Rcon" -> "RCON";
            default -> source.getTextName();
        };
    }

    /** Tell online staff, the source if it was not among them, and the server log. */
    private static void announce(CommandSourceStack source, String message) {
        MutableComponent shown = Component.literal("[Staff] ").withStyle(ChatFormatting.DARK_AQUA)
                .append(Component.literal(message).withStyle(ChatFormatting.GRAY));

        // told tracks whether the source is a staff player who has already had the staff-channel
        // copy, so that it is not sent the same message twice.
        boolean told = false;

        for (ServerPlayer player : source.getServer().getPlayerList().getPlayers()) {
            if (staff(player)) {
                player.sendSystemMessage(shown);

                if (player == source.getEntity()) {
                    told = true;
                }
            }
        }

        // The console runs the command but is not in the player list.
        if (!told) {
            source.sendSuccess(() -> Component.literal(message), false);
        }

        ArcanaHub.LOG.info("[Moderation] {}", message);
    }

    static boolean staff(ServerPlayer player) {
        // A player counts as staff either through their hub rank or through op level 2 or higher.
        return Ranks.of(player.getUUID()).staff() || player.hasPermissions(2);
    }

    /** Apply a change to the file and reload, so a ban lands on the spot. */
    private static boolean change(CommandSourceStack source, Consumer<JsonObject> change) {
        try {
            // The change and the prune run inside the same update, so the file never keeps a
            // change without its cleanup.
            Network.update(Network.PUNISHMENTS, data -> { change.accept(data); prune(data); });
        } catch (IOException | RuntimeException failure) {
            ArcanaHub.LOG.error("[Arcana Hub] Could not save a punishment", failure);
            source.sendFailure(Component.literal("Could not save it: " + failure.getMessage()));
            return false;
        }

        // Reload is the step that makes the new record take effect: it refreshes the maps and
        // disconnects newly banned players.
        reload(source.getServer());
        return true;
    }

    /** Lapsed sentences off the books, and a ceiling on how long the history may grow. */
    private static void prune(JsonObject data) {
        long now = System.currentTimeMillis();

        for (String key : List.of("bans", "mutes")) {
            if (data.get(key) instanceof JsonObject entries) {
                // Only timed rows whose end has passed are removed. A permanent row has until 0
                // and is kept.
                entries.entrySet().removeIf(e -> e.getValue() instanceof JsonObject o
                        && number(o, "until") != 0 && number(o, "until") <= now);
            }
        }

        if (data.get("history") instanceof JsonArray history) {
            // The array grows by appending at the end, so removing from index 0 drops the oldest
            // entries first, down to HISTORY_KEPT.
            while (history.size() > HISTORY_KEPT) {
                history.remove(0);
            }
        }
    }

    private static JsonObject section(JsonObject data, String key) {
        // A missing section, or one that is not a JSON object, is replaced with an empty object
        // before it is returned.
        if (!(data.get(key) instanceof JsonObject)) {
            data.add(key, new JsonObject());
        }

        return data.getAsJsonObject(key);
    }

    private static JsonObject entry(GameProfile profile, String reason, String by, long at, long until) {
        JsonObject entry = new JsonObject();

        entry.addProperty("name", profile.getName());
        entry.addProperty("reason", reason);
        entry.addProperty("by", by);
        entry.addProperty("at", at);
        entry.addProperty("until", until);
        return entry;
    }

    private static void record(JsonObject data, String type, GameProfile profile, String reason, String by,
            long at, long until) {
        // A history row is the same shape as a ban or mute row, plus type, uuid and the server
        // label that /history prints in brackets.
        JsonObject entry = entry(profile, reason, by, at, until);

        entry.addProperty("type", type);
        entry.addProperty("uuid", profile.getId().toString());
        entry.addProperty("server", HubConfig.serverLabel());

        if (!(data.get("history") instanceof JsonArray)) {
            data.add("history", new JsonArray());
        }

        data.getAsJsonArray("history").add(entry);
    }

    private static Map<UUID, Punishment> parse(JsonObject data, String key) {
        Map<UUID, Punishment> out = new HashMap<>();

        if (data.get(key) instanceof JsonObject entries) {
            for (Map.Entry<String, JsonElement> e : entries.entrySet()) {
                try {
                    // A row whose key is not a UUID, or whose value is not an object, throws here.
                    // Only that row is skipped and the rest still load.
                    JsonObject o = e.getValue().getAsJsonObject();

                    out.put(UUID.fromString(e.getKey()), new Punishment(text(o, "name"), text(o, "reason"),
                            text(o, "by"), number(o, "at"), number(o, "until")));
                } catch (RuntimeException bad) {
                    // One unreadable row drops that player's entry for this run, so say which one.
                    ArcanaHub.LOG.warn("[Arcana Hub] Skipping an entry in {}.{} that cannot be read: {}",
                            Network.PUNISHMENTS, key, e.getKey());
                }
            }
        }

        // The result is an immutable copy, so the map reload publishes cannot change afterwards.
        return Map.copyOf(out);
    }

    private static List<String> names(Map<UUID, Punishment> entries) {
        long now = System.currentTimeMillis();
        // These names feed the unban and unmute suggestions, so lapsed entries are left out.
        return entries.values().stream().filter(p -> p.active(now)).map(Punishment::name).sorted().toList();
    }

    private static String text(JsonObject o, String key) {
        // A missing key or a JSON null reads as "". A reason that was stored empty therefore looks
        // the same as one that is absent.
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static long number(JsonObject o, String key) {
        // A missing key or a non-primitive value reads as 0, which Punishment and prune treat as
        // permanent for until.
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsLong() : 0;
    }

    /** Two units at most: 90m reads as "1h 30m", 3600s as "1h". */
    static String span(long millis) {
        // A duration under a second still reads as "1s". For example, 500 ms gives s = 1, so d, h
        // and m are 0 and the result is "1s".
        long s = Math.max(1, millis / 1000);
        long d = s / 86_400;
        long h = s % 86_400 / 3600;
        long m = s % 3600 / 60;

        if (d > 0) {
            return d + "d" + (h > 0 ? " " + h + "h" : "");
        }

        if (h > 0) {
            return h + "h" + (m > 0 ? " " + m + "m" : "");
        }

        // Seconds show only when there is no whole minute: 30,000 ms gives "30s", but 90 s gives m
        // = 1 and reads "1m".
        return m > 0 ? m + "m" : s + "s";
    }
}
