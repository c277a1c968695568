/*
 * Provides chat commands for saving, listing, removing and returning to named homes, and for
 * teleport requests that the target player must accept. Homes are read through a HomeStore that is
 * cached for the running server and opened from a file in the world folder on first use. Both
 * kinds of travel go through begin, which records one countdown per traveller. tick is meant to
 * run on every server tick: it cancels a countdown when its traveller leaves, dies, changes
 * dimension or moves, and runs the stored callback when the countdown ends, which checks every
 * rule again before moving anyone. Pending requests, cooldown stamps and countdowns all live in
 * static concurrent maps that clear empties.
 */
package dev.pelderex.arcanahub;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.pelderex.arcanahub.supporter.SupporterServer;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

import org.jetbrains.annotations.Nullable;

/** Private homes plus player-consented /tpa movement: you ask, they accept within a minute,
 * and after a ten-second stand-still you arrive. */
final class Travel {

    /**
     * Measured in milliseconds and compared with System.currentTimeMillis, so 60 000 is one
     * minute.
     */
    private static final long REQUEST_LIFETIME = 60_000L;
    /**
     * This is ten minutes. It is stamped into LAST_TPA only by arriveWith after a move, so a
     * denied, expired or cancelled request costs no cooldown.
     */
    private static final long TPA_COOLDOWN = 600_000L;
    /** the places a command must not carry a player out of or into */
    private static final Set<ResourceLocation> CLOSED = Set.of(
            ResourceLocation.parse("arcana:prison_realm"),
            ResourceLocation.parse("arcana:pockets"),
            ResourceLocation.parse("arcana:eye_realm"));

    /**
     * Resolved against the world root folder in load.
     */
    private static final String FILE = "arcana-hub-homes.json";
    /**
     * The cached store, valid only together with loadedFor. It is null before the first load and
     * after clear.
     */
    private static @Nullable HomeStore homes;

    /**
     * Keyed by the asker's UUID, so a new /tpa replaces that asker's earlier pending request, even
     * when the earlier one was aimed at another player.
     */
    private static final Map<UUID, Request> REQUESTS = new ConcurrentHashMap<>();
    /**
     * Holds the wall-clock millis of each asker's last completed request teleport.
     */
    private static final Map<UUID, Long> LAST_TPA = new ConcurrentHashMap<>();

    /** ticks a player must stand still for a teleport to happen (10 s) */
    static final int COUNTDOWN_TICKS = 200;
    /** how far a player may drift during a countdown before it counts as moving */
    private static final double STILL = 0.5;

    /** where the countdown started, when it ends and what to do then */
    private record Countdown(String label, ResourceKey<Level> dimension, double x, double y, double z,
            int ends, Consumer<ServerPlayer> go, @Nullable UUID watcher) {}

    /** keyed by the traveller: one journey at a time */
    private static final Map<UUID, Countdown> COUNTDOWNS = new ConcurrentHashMap<>();
    /**
     * Holds the server instance the cached homes were opened for. A different instance makes load
     * reopen the file.
     */
    private static volatile @Nullable MinecraftServer loadedFor;

    /**
     * The class has static state only and is never instantiated.
     */
    private Travel() {}

    /**
     * until is an absolute epoch-millisecond expiry, not a duration.
     */
    record Request(UUID from, UUID to, long until) {}

    /**
     * Names are Brigadier single words, and /sethome and /home without an argument use the name
     * 'home'.
     */
    static void register(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.literal("sethome")
                .executes(c -> setHome(c, "home"))
                .then(Commands.argument("name", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(homeNames(c), b))
                        .executes(c -> setHome(c, StringArgumentType.getString(c, "name")))));
        d.register(Commands.literal("home")
                .executes(c -> home(c, "home"))
                .then(Commands.argument("name", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(homeNames(c), b))
                        .executes(c -> home(c, StringArgumentType.getString(c, "name")))));
        d.register(Commands.literal("homes").executes(Travel::listHomes));
        // Both aliases behave the same and, unlike /home, they require a name.
        for (String alias : List.of("removehome", "delhome")) {
            d.register(Commands.literal(alias)
                    .then(Commands.argument("name", StringArgumentType.word())
                            .suggests((c, b) -> SharedSuggestionProvider.suggest(homeNames(c), b))
                            .executes(c -> removeHome(c, StringArgumentType.getString(c, "name")))));
        }
        d.register(Commands.literal("tpa")
                .then(Commands.argument("player", EntityArgument.player())
                        .executes(Travel::ask)));
        // Without an argument the newest unexpired request aimed at the caller is answered. With a
        // player, only that player's request is answered.
        d.register(Commands.literal("tpaccept").executes(c -> answer(c, null, true))
                .then(Commands.argument("player", EntityArgument.player())
                        .executes(c -> answer(c, EntityArgument.getPlayer(c, "player"), true))));
        d.register(Commands.literal("tpdeny").executes(c -> answer(c, null, false))
                .then(Commands.argument("player", EntityArgument.player())
                        .executes(c -> answer(c, EntityArgument.getPlayer(c, "player"), false))));
    }

    /** drops the cached homes and every pending request, cooldown and countdown */
    static void clear() {
        // Nulling both homes and loadedFor forces the next load to reopen the file.
        homes = null;
        REQUESTS.clear();
        LAST_TPA.clear();
        COUNTDOWNS.clear();
        loadedFor = null;
    }

    /** supporter tiers decide how many homes you may have */
    private static int setHome(CommandContext<CommandSourceStack> c, String requested)
            throws CommandSyntaxException {
        // A non-player source such as the console makes this throw, and Brigadier reports that as
        // a command error.
        ServerPlayer player = c.getSource().getPlayerOrException();
        // The current dimension is refused before the store is touched, so no file I/O happens
        // here.
        if (closed(player.level().dimension())) {
            return fail(player, "You can't set a home here.");
        }
        try {
            // The value returned by HomeStore.name is used for storage and in every message. An
            // IllegalArgumentException from it is caught below and its message is shown.
            String name = HomeStore.name(requested);
            // The dimension is stored as its id string, followed by position and then yaw and
            // pitch.
            HomeStore.Spot at = new HomeStore.Spot(
                    player.level().dimension().location().toString(),
                    player.getX(), player.getY(), player.getZ(),
                    player.getYRot(), player.getXRot());
            if (sealed(player, player.serverLevel())) {
                return fail(player, "You can't set a home in a sealed dimension.");
            }
            // A non-null result is a message that refuses the spot.
            String refusal = HomeTravelSafety.refusal(player, player.serverLevel(), at);
            if (refusal != null) return fail(player, refusal);
            // The supporter tier gives the allowance that put enforces.
            int limit = SupporterServer.maxHomes(player);
            // LOCKED and FULL are treated as refusals, and any other result falls through to the
            // success message.
            HomeStore.Result result = load(player.server).put(
                    player.getUUID(), name, at, limit);
            if (result == HomeStore.Result.LOCKED) {
                return fail(player,
                        "That home is locked by your current home allowance. "
                                + "You can still remove it with /removehome " + name + ".");
            }
            if (result == HomeStore.Result.FULL) {
                return fail(player, "Your current allowance is " + limit + " home"
                        + (limit == 1 ? "" : "s") + ". Use /homes to view your saved homes "
                        + "or /removehome <name> to free a slot.");
            }
            // the default home is named 'home', so plain /home reaches it
            String command = name.equals("home") ? "/home" : "/home " + name;
            player.sendSystemMessage(
                    Component.literal("Home '" + name + "' set. " + command + " brings you back here.")
                            .withStyle(ChatFormatting.GREEN));
            // Commands return 1 on success and fail returns 0.
            return 1;
        } catch (IllegalArgumentException e) {
            return fail(player, e.getMessage());
        } catch (IOException e) {
            return homeFailure(player, e);
        }
    }

    /** homes beyond your allowance stay saved but locked */
    private static int home(CommandContext<CommandSourceStack> c, String requested)
            throws CommandSyntaxException {
        ServerPlayer player = c.getSource().getPlayerOrException();
        try {
            String name = HomeStore.name(requested);
            HomeStore store = load(player.server);
            // A null result means the player has no home with that name.
            HomeStore.Spot home = store.get(player.getUUID(), name);
            if (home == null) {
                return fail(player, "You have no home named '" + name
                        + "'. Use /homes or /sethome " + name + ".");
            }
            // The allowance is checked at use time, so a home saved under a larger allowance stays
            // stored but cannot be reached.
            if (!store.unlocked(player.getUUID(), name, SupporterServer.maxHomes(player))) {
                return fail(player, "That home is locked by your current home allowance. "
                        + "It is saved for when your allowance increases.");
            }
            // The same checks run again in arriveHome after the countdown.
            String refusal = homeRefusal(player, home);
            if (refusal != null) return fail(player, refusal);
            // The callback captures the spot read now, so arriveHome can detect a home that was
            // moved or removed during the ten seconds.
            begin(player, "Teleporting home '" + name + "'", null,
                    traveller -> arriveHome(traveller, name, home));
            return 1;
        } catch (IllegalArgumentException e) {
            return fail(player, e.getMessage());
        } catch (IOException e) {
            return homeFailure(player, e);
        }
    }

    /**
     * Returns the first matching refusal in this order: combat, current place closed, target world
     * missing, target closed, sealed, unsafe spot. Returns null when travel is allowed.
     */
    private static @Nullable String homeRefusal(ServerPlayer player, HomeStore.Spot home) {
        String combat = ArcanaBridge.combatRefusal(player);
        if (combat != null) return combat;
        if (closed(player.level().dimension())) return "You can't leave this place that way.";
        // getLevel returns null for a dimension id the server has no level for, and that case is
        // reported just below.
        ServerLevel level = player.server.getLevel(ResourceKey.create(Registries.DIMENSION,
                ResourceLocation.parse(home.dimension())));
        if (level == null) return "Your home's world no longer exists.";
        if (closed(level.dimension())) return "You can't enter that place with /home.";
        if (sealed(player, level)) return "Your home is in a sealed dimension.";
        return HomeTravelSafety.refusal(player, level, home);
    }

    /**
     * Runs from tick when the countdown ends. The store is read again because the home or the
     * allowance may have changed in the meantime.
     */
    private static void arriveHome(ServerPlayer player, String name, HomeStore.Spot expected) {
        try {
            HomeStore store = load(player.server);
            HomeStore.Spot home = store.get(player.getUUID(), name);
            // expected is never null here, so a home removed during the countdown also fails this
            // comparison.
            if (!expected.equals(home)) {
                fail(player, "That home changed during the countdown. Use /home again.");
                return;
            }
            if (!store.unlocked(player.getUUID(), name, SupporterServer.maxHomes(player))) {
                fail(player, "Your home allowance changed during the countdown; that home is now locked.");
                return;
            }
            String refusal = homeRefusal(player, home);
            if (refusal != null) { fail(player, refusal); return; }
            // This level cannot be null, because homeRefusal returns null only after finding it.
            ServerLevel level = player.server.getLevel(ResourceKey.create(Registries.DIMENSION,
                    ResourceLocation.parse(home.dimension())));
            move(player, level, home.x(), home.y(), home.z(), home.yaw(), home.pitch());
            // Success is judged by where the player ended up: the same level and a squared
            // distance under 1.0, which means within one block. Anything else is reported as
            // blocked.
            if (player.serverLevel() == level && player.distanceToSqr(home.x(), home.y(), home.z()) < 1.0) {
                player.sendSystemMessage(Component.literal("Welcome home.")
                        .withStyle(ChatFormatting.GREEN));
            } else {
                fail(player, "The teleport was blocked. Your home is still saved.");
            }
        } catch (IOException e) {
            homeFailure(player, e);
        }
    }

    /** lists your homes; clicking one suggests the matching command */
    private static int listHomes(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer player = c.getSource().getPlayerOrException();
        try {
            HomeStore store = load(player.server);
            List<String> names = store.names(player.getUUID());
            int limit = SupporterServer.maxHomes(player);
            if (names.isEmpty()) {
                player.sendSystemMessage(Component.literal(
                        "You have no homes yet. Use /sethome or /sethome <name>. Home allowance: " + limit + ".")
                        .withStyle(ChatFormatting.GOLD));
                return 1;
            }
            // The usable count is capped by the allowance. For example, 5 saved with an allowance
            // of 2 shows "2 usable, 5 saved; allowance 2".
            MutableComponent message = Component.literal("Your homes (" + Math.min(limit, names.size())
                    + " usable, " + names.size() + " saved; allowance " + limit + "): ")
                    .withStyle(ChatFormatting.GOLD);
            for (int i = 0; i < names.size(); i++) {
                if (i > 0) {
                    message.append(Component.literal(", ").withStyle(ChatFormatting.GRAY));
                }
                String name = names.get(i);
                // Entries whose index in the name list is below the allowance are shown as usable.
                boolean usable = i < limit;
                message.append(Component.literal(name + (usable ? "" : " (locked)"))
                        .withStyle(style -> style
                                .withColor(usable ? ChatFormatting.GREEN : ChatFormatting.GRAY)
                                .withClickEvent(new ClickEvent(
                                        ClickEvent.Action.SUGGEST_COMMAND, usable ? "/home " + name : "/removehome " + name))));
            }
            player.sendSystemMessage(message);
            return 1;
        } catch (IOException e) {
            return homeFailure(player, e);
        }
    }

    private static int removeHome(CommandContext<CommandSourceStack> c, String requested)
            throws CommandSyntaxException {
        ServerPlayer player = c.getSource().getPlayerOrException();
        try {
            String name = HomeStore.name(requested);
            // Removal is not limited by the allowance, so locked homes can still be removed. Only
            // MISSING is reported as a failure.
            if (load(player.server).remove(player.getUUID(), name)
                    == HomeStore.Result.MISSING) {
                return fail(player, "You have no home named '" + name + "'.");
            }
            player.sendSystemMessage(Component.literal("Home '" + name + "' removed.")
                    .withStyle(ChatFormatting.GREEN));
            return 1;
        } catch (IllegalArgumentException e) {
            return fail(player, e.getMessage());
        } catch (IOException e) {
            return homeFailure(player, e);
        }
    }

    /** tab-completes your own homes */
    private static List<String> homeNames(CommandContext<CommandSourceStack> c) {
        // Suggestions for non-player sources are always empty.
        CommandSourceStack stack = c.getSource();
        if (stack.getEntity() instanceof ServerPlayer player) {
            try {
                return load(player.server).names(player.getUUID());
            } catch (IOException unavailable) {
                // suggest nothing when the store can't be read
                return List.of();
            }
        }
        return List.of();
    }

    private static HomeStore load(MinecraftServer server) throws IOException {
        // The cache is reused only when it was opened for this same server instance.
        if (loadedFor == server && homes != null) return homes;
        // An IOException from open propagates to the calling command, and homes and loadedFor stay
        // unchanged.
        HomeStore loaded = HomeStore.open(server.getWorldPath(LevelResource.ROOT).resolve(FILE));
        homes = loaded;
        loadedFor = server;
        return loaded;
    }

    /**
     * The full exception goes to the server log while the player gets a short message. The result
     * is 0, like fail.
     */
    private static int homeFailure(ServerPlayer player, IOException failure) {
        ArcanaHub.LOG.error("[Arcana Hub] Home storage could not be read or updated safely; existing data retained", failure);
        return fail(player, "Your homes could not be read or saved safely. "
                + "Nothing was changed; please ask staff to check the server log.");
    }

    private static int ask(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer player = c.getSource().getPlayerOrException();
        ServerPlayer target = EntityArgument.getPlayer(c, "player");
        // A reference comparison is enough because both values are the online player objects.
        if (target == player) return fail(player, "You can't send a request to yourself.");
        // The cooldown is checked here, again on accept and once more on arrival.
        long wait = cooldownLeft(player);
        if (wait > 0) {
            return fail(player, "You can use /tpa again in " + time(wait) + ".");
        }
        // Only the asker's dimension is checked here. The target's dimension is checked when they
        // accept.
        if (closed(player.level().dimension())) {
            return fail(player, "You can't leave this place that way.");
        }
        String combat = ArcanaBridge.combatRefusal(player);
        if (combat != null) return fail(player, combat);
        // The request expires one minute from now. put replaces any earlier request from this
        // asker.
        REQUESTS.put(player.getUUID(), new Request(player.getUUID(), target.getUUID(),
                System.currentTimeMillis() + REQUEST_LIFETIME));
        String name = player.getGameProfile().getName();
        // The button runs /tpaccept with the asker's name, so clicking it picks this asker's
        // request rather than the newest one.
        MutableComponent accept = Component.literal("[Accept]").withStyle(s -> s.withColor(ChatFormatting.GREEN)
                .withBold(true)
                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/tpaccept " + name))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                        Component.literal("Bring " + name + " to you"))));
        MutableComponent deny = Component.literal("[Deny]").withStyle(s -> s.withColor(ChatFormatting.RED)
                .withBold(true)
                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/tpdeny " + name))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                        Component.literal("Turn the request down"))));
        target.sendSystemMessage(Component.literal(name + " wants to teleport to you. ")
                .withStyle(ChatFormatting.GOLD)
                .append(accept).append(Component.literal(" ")).append(deny));
        player.sendSystemMessage(Component.literal("Request sent to " + target.getGameProfile().getName()
                + "; it lasts a minute.").withStyle(ChatFormatting.GOLD));
        return 1;
    }

    /**
     * Handles both /tpaccept and /tpdeny, and accept selects the branch.
     */
    private static int answer(CommandContext<CommandSourceStack> c, @Nullable ServerPlayer from, boolean accept)
            throws CommandSyntaxException {
        ServerPlayer player = c.getSource().getPlayerOrException();
        long now = System.currentTimeMillis();
        // Expired requests are purged first. The test is strict, so a request whose until equals
        // now still counts.
        REQUESTS.values().removeIf(r -> r.until() < now);
        // Without a name, the request to this player with the largest until wins. For example, A's
        // request ending at 1000 and B's ending at 1500 means B is answered.
        Request request = from != null ? REQUESTS.get(from.getUUID())
                : REQUESTS.values().stream().filter(r -> r.to().equals(player.getUUID()))
                        .max(Comparator.comparingLong(Request::until)).orElse(null);
        // A lookup by asker can return that asker's request to someone else, so the recipient must
        // be checked as well.
        if (request == null || !request.to().equals(player.getUUID())) {
            return fail(player, "You have no teleport request" + (from != null
                    ? " from " + from.getGameProfile().getName() : "") + ".");
        }
        // The request is consumed before any later check, so it is gone even if the asker is
        // offline or a rule refuses them.
        REQUESTS.remove(request.from());
        ServerPlayer asker = player.server.getPlayerList().getPlayer(request.from());
        if (asker == null) return fail(player, "They are no longer here.");
        String askerName = asker.getGameProfile().getName();
        String name = player.getGameProfile().getName();
        if (!accept) {
            asker.sendSystemMessage(Component.literal(name + " turned down your teleport request.")
                    .withStyle(ChatFormatting.RED));
            player.sendSystemMessage(Component.literal("Request turned down.").withStyle(ChatFormatting.GRAY));
            return 1;
        }
        // Re-evaluate every policy when the prompt is accepted.
        long wait = cooldownLeft(asker);
        // The accepting player receives these refusals, except that the combat message is also
        // sent to the asker.
        if (wait > 0) return fail(player, askerName + " can't be brought for another " + time(wait) + ".");
        String combat = ArcanaBridge.combatRefusal(asker);
        if (combat != null) {
            asker.sendSystemMessage(Component.literal(combat).withStyle(ChatFormatting.RED));
            return fail(player, askerName + " is in combat and can't be brought right now.");
        }
        // Both ends are checked: the asker's current place and the host's current place.
        if (closed(asker.level().dimension())) return fail(player, askerName + " can't leave where they are that way.");
        if (closed(player.level().dimension())) return fail(player, "Nobody can be brought here.");
        // The seal is checked against the host's level, using the asker's permission.
        if (sealed(asker, player.serverLevel())) {
            return fail(player, "This dimension is sealed to " + askerName + ".");
        }
        // Only the host's UUID is captured, so arrival looks the host up again and notices if they
        // have left.
        UUID host = player.getUUID();
        // The host is the watcher, so they are told if the countdown is cancelled.
        begin(asker, "Teleporting to " + name, host, traveller -> arriveWith(traveller, host));
        player.sendSystemMessage(Component.literal(
                "Accepted. " + askerName + " arrives in 10 seconds if they stand still.")
                .withStyle(ChatFormatting.GOLD));
        return 1;
    }

    /**
     * Runs when the countdown ends. The checks are repeated because either player may have moved,
     * entered combat or changed dimension during the ten seconds.
     */
    private static void arriveWith(ServerPlayer asker, UUID hostId) {
        ServerPlayer host = asker.server.getPlayerList().getPlayer(hostId);
        if (host == null) {
            fail(asker, "They are no longer here.");
            return;
        }
        String askerName = asker.getGameProfile().getName();
        String name = host.getGameProfile().getName();
        long wait = cooldownLeft(asker);
        if (wait > 0) {
            fail(asker, "You can use /tpa again in " + time(wait) + ".");
            return;
        }
        String combat = ArcanaBridge.combatRefusal(asker);
        if (combat != null) {
            fail(asker, combat);
            host.sendSystemMessage(Component.literal(askerName + " is in combat and can't be brought right now.")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        if (closed(asker.level().dimension())) { fail(asker, "You can't leave this place that way."); return; }
        if (closed(host.level().dimension())) { fail(asker, "Nobody can be brought to " + name + " where they are now."); return; }
        if (sealed(asker, host.serverLevel())) {
            fail(asker, name + " is in a dimension sealed to you.");
            return;
        }
        // The asker lands at the host's position at this moment and keeps their own facing.
        move(asker, host.serverLevel(), host.getX(), host.getY(), host.getZ(), asker.getYRot(), asker.getXRot());
        // The cooldown starts here, after the move, whatever position the move actually produced.
        LAST_TPA.put(asker.getUUID(), System.currentTimeMillis());
        asker.sendSystemMessage(Component.literal("Teleported to " + name + ".")
                .withStyle(ChatFormatting.GREEN));
        host.sendSystemMessage(Component.literal(askerName + " teleported to you.")
                .withStyle(ChatFormatting.GREEN));
    }

    /**
     * For example, a stamp made 540 000 ms ago leaves 60 000 ms, which time shows as "1m 0s". No
     * stamp means no wait.
     */
    private static long cooldownLeft(ServerPlayer player) {
        Long last = LAST_TPA.get(player.getUUID());
        return last == null ? 0 : Math.max(0, last + TPA_COOLDOWN - System.currentTimeMillis());
    }

    /** starts a ten-second countdown; moving cancels it */
    private static void begin(ServerPlayer player, String label, @Nullable UUID watcher,
                                 Consumer<ServerPlayer> go) {
        // put replaces any countdown already running for this player without telling them. ends is
        // counted in server ticks, not milliseconds.
        COUNTDOWNS.put(player.getUUID(), new Countdown(label, player.level().dimension(),
                player.getX(), player.getY(), player.getZ(),
                player.server.getTickCount() + COUNTDOWN_TICKS, go, watcher));
        player.sendSystemMessage(Component.literal(
                label + " in 10 seconds. Stand still: moving cancels it.").withStyle(ChatFormatting.GOLD));
        // Showing 200 ticks left displays "10".
        show(player, label, COUNTDOWN_TICKS);
    }

    /** one server tick: countdowns of players who left, died, changed dimension or moved are cancelled,
     * finished ones run, and the rest show the seconds left. */
    static void tick(MinecraftServer server) {
        // Returns early when nothing is pending.
        if (COUNTDOWNS.isEmpty()) return;
        int now = server.getTickCount();
        // The loop walks a snapshot, so removals and any countdown a callback starts do not affect
        // this pass.
        for (var entry : List.copyOf(COUNTDOWNS.entrySet())) {
            Countdown countdown = entry.getValue();
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            // remove(key, value) deletes only this exact countdown, so a newer one started for the
            // same player survives.
            if (player == null) { COUNTDOWNS.remove(entry.getKey(), countdown); continue; }
            // Checks run in order: death, then dimension, then drift. Drift compares squared
            // distance with 0.25, which is 0.5 blocks.
            String why = !player.isAlive() ? "you died"
                    : player.level().dimension() != countdown.dimension() ? "you left this dimension"
                    : player.distanceToSqr(countdown.x(), countdown.y(), countdown.z()) > STILL * STILL ? "you moved"
                    : null;
            if (why != null) {
                COUNTDOWNS.remove(entry.getKey(), countdown);
                // The cancellation is shown in the action bar and also sent to chat.
                player.displayClientMessage(Component.literal(countdown.label() + " cancelled: " + why + ".")
                        .withStyle(ChatFormatting.RED), true);
                player.sendSystemMessage(Component.literal(countdown.label() + " cancelled: " + why + ".")
                        .withStyle(ChatFormatting.RED));
                // The watcher's message always says the traveller moved, even when the cause was
                // death or a dimension change.
                ServerPlayer watcher = countdown.watcher() == null ? null
                        : server.getPlayerList().getPlayer(countdown.watcher());
                if (watcher != null) {
                    watcher.sendSystemMessage(Component.literal(player.getGameProfile().getName()
                            + " moved; the teleport was cancelled.").withStyle(ChatFormatting.GRAY));
                }
                continue;
            }
            // For example, a countdown started at tick 1000 ends at 1200. At tick 1180, left is 20
            // and shows 1 second, and at tick 1200 it fires.
            int left = countdown.ends() - now;
            if (left <= 0) {
                COUNTDOWNS.remove(entry.getKey(), countdown);
                // An empty action-bar message clears the countdown text.
                player.displayClientMessage(Component.empty(), true);
                // The countdown is removed before its callback runs, so a countdown the callback
                // starts is not removed afterwards.
                countdown.go().accept(player);
            } else if (left % 20 == 0) {
                show(player, countdown.label(), left);
            }
        }
    }

    private static void show(ServerPlayer player, String label, int ticksLeft) {
        // This is ceiling division into seconds: 200 gives 10, 21 gives 2 and 1 gives 1.
        int seconds = (ticksLeft + 19) / 20;
        player.displayClientMessage(Component.literal(label + " in " + seconds + "... stand still")
                .withStyle(ChatFormatting.GOLD), true);
        // The tick sound plays at a higher pitch during the last three seconds.
        player.playNotifySound(SoundEvents.NOTE_BLOCK_HAT.value(), SoundSource.PLAYERS,
                0.5F, seconds <= 3 ? 1.6F : 1.2F);
    }

    /** drops the player's pending countdown */
    static void forget(UUID player) {
        // Removes the countdown without a message or callback.
        COUNTDOWNS.remove(player);
    }

    private static boolean closed(ResourceKey<Level> dimension) {
        // Compares the dimension's id with the CLOSED set.
        return CLOSED.contains(dimension.location());
    }

    private static boolean sealed(ServerPlayer player, ServerLevel level) {
        // A dimension is sealed for a player only while its gate is shut and the player is not
        // allowed to open it.
        return DimensionGates.shut(player.server, level.dimension()) && !DimensionGates.opener(player);
    }

    private static void move(ServerPlayer player, ServerLevel level,
                             double x, double y, double z, float yaw, float pitch) {
        // The player is dismounted before teleporting, and fall distance is reset so a fall in
        // progress does not carry over to the landing spot.
        player.stopRiding();
        player.teleportTo(level, x, y, z, yaw, pitch);
        player.resetFallDistance();
    }

    /**
     * Sends the reason in red and returns 0 for use as a command result.
     */
    private static int fail(ServerPlayer player, String why) {
        player.sendSystemMessage(Component.literal(why).withStyle(ChatFormatting.RED));
        return 0;
    }

    private static String time(long millis) {
        // Milliseconds are rounded up to whole seconds. For example, 61 000 gives "1m 1s" and 500
        // gives "1s".
        long seconds = (millis + 999) / 1000;
        return seconds >= 60 ? seconds / 60 + "m " + seconds % 60 + "s" : seconds + "s";
    }
}
