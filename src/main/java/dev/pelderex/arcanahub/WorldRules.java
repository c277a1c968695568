/*
 * Decides who may enter a world: a staff-only gate, and hardcore death bans that block a player
 * who died to another player. Damage events record the last player to hurt each victim in
 * LAST_HIT. On death, a killer is found from the damage source, from the game's kill credit, or
 * from a hit within the last three minutes, and a ban is written to the world's JSON bans file.
 * Login refusal, travel checks, respawn and greeting all read bans back through ban, which ignores
 * expired entries. The hardcore command shows the rules, lists active bans and lifts them.
 */
package dev.pelderex.arcanahub;

import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * What a player can and cannot do on the server.
 *
 * <p><b>Hardcore</b>: dying to another player bans the victim from the world for a configured number
 * of hours. The ban is recorded in a per-world {@code deathbans-<world>.json} file and checked when
 * that player next tries to get in.
 *
 * <p>While a world is staff-only, only staff and operators may join it.
 */
public final class WorldRules {

    private static final String PREFIX = "deathbans-";
    /**
     * Three minutes, 180,000 ms: how long a recorded hit can still blame its author for a death.
     */
    private static final long RECENT_MILLIS = 3 * 60 * 1000L;

    /** The most recent player to hurt someone in a hardcore world. */
    private record Hit(UUID by, String name, long at) {}

    /**
     * Keyed by victim UUID, so a later hit replaces an earlier one; death and forget remove the
     * entry.
     */
    private static final Map<UUID, Hit> LAST_HIT = new ConcurrentHashMap<>();
    /**
     * Holds "uuid:at" keys, so each ban is announced once per player, keyed by the time it was
     * made.
     */
    private static final Set<String> TOLD = ConcurrentHashMap.newKeySet();

    /** A death ban as the bans file spells it; {@code until} is an epoch millisecond. */
    public record DeathBan(UUID id, String name, long at, long until, String killer) {

        /**
         * Strict comparison: a ban ends at the exact millisecond of until, and a missing until
         * (read as 0) is never active.
         */
        boolean active(long now) {
            return until > now;
        }
    }

    private WorldRules() {}

    /**
     * Runs of characters other than a-z and 0-9 become one dash, so "Arcana Survival!" gives
     * deathbans-arcana-survival-.json; names that differ only in case or punctuation share one
     * file.
     */
    static String fileName(String world) {
        return PREFIX + world.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-") + ".json";
    }

    /**
     * Why the next login may not get in, or null when it is welcome.
     */
    @Nullable
    public static Component refusal(MinecraftServer server, @Nullable GameProfile profile) {
        // With the world feature off, or no profile id to look up, nobody is refused.
        if (!HubConfig.world() || profile == null || profile.getId() == null) return null;

        // The staff-only check runs first, so a banned non-staff player sees the not-open message
        // instead. Staff pass this gate but are still subject to death bans below.
        if (HubConfig.staffOnly() && !staff(server, profile)) {
            return Component.literal(HubConfig.worldName() + " is not open yet.\n\n")
                    .withStyle(ChatFormatting.GOLD)
                    .append(Component
                            .literal("Only staff can join it while it is being set up.")
                            .withStyle(ChatFormatting.GRAY));
        }

        if (HubConfig.hardcore()) {
            var ban = ban(HubConfig.worldName(), profile.getId());
            if (ban != null) return banned(HubConfig.worldName(), ban);
        }
        return null;
    }

    /**
     * A staff rank or operator status is enough.
     */
    private static boolean staff(MinecraftServer server, GameProfile profile) {
        return Ranks.of(profile.getId()).staff()
                || server.getPlayerList().isOp(profile);
    }

    /**
     * The time left is worked out when the message is built, from until minus the current time.
     */
    static Component banned(String world, DeathBan ban) {
        return Component.literal("You died to " + ban.killer() + " in " + world + ".\n\n")
                .withStyle(ChatFormatting.RED)
                .append(Component
                        .literal("You can come back in "
                                + Moderation.span(ban.until() - System.currentTimeMillis()) + ".")
                        .withStyle(ChatFormatting.GRAY));
    }

    @Nullable
    public static DeathBan ban(String world, UUID id) {
        // The file is read on every call; nothing is cached here.
        var data = Network.read(fileName(world));
        // A missing file, no entry for this id, or an entry that is not an object all count as no
        // ban.
        if (data == null || !data.has(id.toString()) || !data.get(id.toString()).isJsonObject()) {
            return null;
        }
        var ban = parse(id, data.getAsJsonObject(id.toString()));
        // Expired entries stay in the file until record rewrites it; here they just read as no
        // ban.
        return ban.active(System.currentTimeMillis()) ? ban : null;
    }

    private static DeathBan parse(UUID id, JsonObject o) {
        return new DeathBan(
                id,
                text(o, "name"),
                number(o, "at"),
                number(o, "until"),
                text(o, "killer"));
    }

    static List<DeathBan> bans(String world) {
        var out = new ArrayList<DeathBan>();
        var data = Network.read(fileName(world));
        if (data == null) return out;
        long now = System.currentTimeMillis();
        // Only active bans with UUID keys are listed.
        for (var entry : data.entrySet()) {
            if (!entry.getValue().isJsonObject()) continue;
            try {
                // NumberFormatException is an IllegalArgumentException, so an entry whose time is
                // a non-numeric string is skipped by the catch below as well.
                var ban = parse(UUID.fromString(entry.getKey()), entry.getValue().getAsJsonObject());
                if (ban.active(now)) out.add(ban);
            } catch (IllegalArgumentException skip) {
                // Keys that are not UUIDs are skipped.
            }
        }
        // Soonest to expire first.
        out.sort(Comparator.comparingLong(DeathBan::until));
        return out;
    }

    /**
     * Ban {@code id} from {@code world} for {@code hours}, dropping expired and malformed entries
     * from the bans file while it is being rewritten.
     */
    static void record(String world, UUID id, String name, String killer, long hours)
            throws IOException {
        long now = System.currentTimeMillis();
        Network.update(fileName(world), data -> {
            // An entry without a numeric until reads as 0 and is dropped too, so each rewrite
            // prunes the file.
            data.entrySet().removeIf(e -> !e.getValue().isJsonObject()
                    || number(e.getValue().getAsJsonObject(), "until") <= now);
            var entry = new JsonObject();
            entry.addProperty("name", name);
            entry.addProperty("at", now);
            // Hours become milliseconds: 24 hours gives now + 86,400,000. Adding under the same
            // key replaces any earlier ban, so a new death restarts the term from now.
            entry.addProperty("until", now + hours * 3_600_000L);
            entry.addProperty("killer", killer);
            data.add(id.toString(), entry);
        });
    }

    /**
     * Lift a death ban; true when there was one to lift.
     */
    static boolean lift(String world, UUID id) throws IOException {
        // A one-element array, because the lambda cannot assign a local variable.
        var lifted = new boolean[] {false};
        // True whenever an entry existed, even an expired one.
        Network.update(fileName(world), data -> lifted[0] = data.remove(id.toString()) != null);
        return lifted[0];
    }

    /**
     * Remember the last player to hurt someone, so a later death can still be blamed on them.
     */
    static void hurt(LivingDamageEvent.Post event) {
        // Only players hurt in hardcore mode are tracked.
        if (!HubConfig.hardcore() || !(event.getEntity() instanceof ServerPlayer victim)) return;
        var by = player(event.getSource().getEntity());
        // Hurting yourself, for example with your own arrow, is not recorded.
        if (by == null || by == victim) return;
        LAST_HIT.put(
                victim.getUUID(),
                new Hit(by.getUUID(), by.getGameProfile().getName(), System.currentTimeMillis()));
    }

    static void death(LivingDeathEvent event) {
        if (!HubConfig.hardcore() || !(event.getEntity() instanceof ServerPlayer victim)) return;
        // The killer is found before LAST_HIT is cleared, because killer reads that entry.
        var killer = killer(victim, event.getSource());
        LAST_HIT.remove(victim.getUUID());
        // No other player's hand in this death.
        if (killer == null) return;
        // Read once so the file, the log and the message all use the same length.
        long hours = HubConfig.hardcoreBanHours();
        try {
            record(HubConfig.worldName(), victim.getUUID(), victim.getGameProfile().getName(), killer, hours);
        } catch (IOException failure) {
            ArcanaHub.LOG.error(
                    "[Arcana Hub] Could not record {}'s hardcore death ban",
                    victim.getGameProfile().getName(),
                    failure);
            // When the ban could not be written, the victim gets no ban message.
            return;
        }
        ArcanaHub.LOG.info(
                "[Arcana Hub] {} died to {}: banned from {} for {} h",
                victim.getGameProfile().getName(),
                killer,
                HubConfig.worldName(),
                hours);
        victim.sendSystemMessage(Component.literal("You died to " + killer + ". " + HubConfig.worldName()
                        + " is closed to you for " + hours + " hours.")
                .withStyle(ChatFormatting.RED));
    }

    @Nullable
    private static String killer(ServerPlayer victim, DamageSource source) {
        // Tried in order: the damage source's entity, then the game's kill credit, then a recent
        // recorded hit. The first that is a player other than the victim wins.
        var direct = player(source.getEntity());
        if (direct != null && direct != victim) return direct.getGameProfile().getName();

        // The player the game itself credits with the kill.
        var credit = player(victim.getKillCredit());
        if (credit != null && credit != victim) return credit.getGameProfile().getName();

        var hit = LAST_HIT.get(victim.getUUID());
        // A hit at time t still counts for a death at t + 180,000 ms, but not one millisecond
        // later.
        if (hit != null && System.currentTimeMillis() - hit.at() <= RECENT_MILLIS
                && !hit.by().equals(victim.getUUID())) {
            return hit.name();
        }
        return null;
    }

    /** A projectile or tame belongs to the player who threw or tamed it. */
    @Nullable
    private static ServerPlayer player(@Nullable Entity entity) {
        // At most four entities are examined: depth takes 0 to 3 before the check fails. A longer
        // owner chain, or one that loops, ends in null.
        int depth = 0;
        while (entity != null && depth++ < 4) {
            if (entity instanceof ServerPlayer player) return player;
            if (entity instanceof Projectile shot) entity = shot.getOwner();
            else if (entity instanceof OwnableEntity owned) entity = owned.getOwner();
            else return null;
        }
        return null;
    }

    /** A player banned in this world respawns on the hub instead of back in it. */
    static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        // Respawns after leaving the End are skipped.
        if (!HubConfig.hardcore()
                || !(event.getEntity() instanceof ServerPlayer player)
                || event.isEndConquered()) {
            return;
        }
        // A player banned by the death that just happened is moved to the hub instead of
        // respawning in this world.
        var ban = ban(HubConfig.worldName(), player.getUUID());
        if (ban == null) return;
        player.sendSystemMessage(banned(HubConfig.worldName(), ban));
        HubServer.sendToHub(player);
    }

    /**
     * Drops any pending hit for this player, so a later death cannot be blamed on it.
     */
    static void forget(UUID player) {
        LAST_HIT.remove(player);
    }

    // ------------------------------------------------------------------ transfer

    /**
     * Why {@code id} may not travel to {@code world}, or null when it may: an active death ban in
     * that world's bans file.
     */
    @Nullable
    static Component travelRefusal(HubConfig.World world, UUID id) {
        // Looks up the target world's own bans file, not the current world's. The staff-only gate
        // is not checked here.
        var ban = ban(world.name(), id);
        return ban == null ? null : banned(world.name(), ban);
    }

    /**
     * Tell a player about any death ban they picked up in the last ten minutes in any world.
     */
    static void greet(ServerPlayer player) {
        long now = System.currentTimeMillis();
        for (var world : HubConfig.worlds()) {
            var ban = ban(world.name(), player.getUUID());
            // Only bans made within ten minutes, 600,000 ms, are announced.
            if (ban == null || now - ban.at() > 10 * 60 * 1000L) continue;
            // Once per ban, not once per arrival.
            if (!TOLD.add(player.getUUID() + ":" + ban.at())) continue;
            player.sendSystemMessage(banned(world.name(), ban));
        }
    }

    // ------------------------------------------------------------------ commands

    static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Anyone may see the status, gamemasters or staff players may list bans, and only
        // gamemasters may unban.
        dispatcher.register(Commands.literal("hardcore")
                .executes(WorldRules::status)
                .then(Commands.literal("bans")
                        .requires(
                                source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS)
                                        || isStaff(source))
                        .executes(WorldRules::list))
                .then(Commands.literal("unban")
                        .requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.argument("player", GameProfileArgument.gameProfile())
                                .executes(WorldRules::unban))));
    }

    private static boolean isStaff(CommandSourceStack source) {
        // A console or other source without a player is never staff here.
        return source.getPlayer() != null && Moderation.staff(source.getPlayer());
    }

    /**
     * Returns 0 when hardcore is off, so the command reports failure.
     */
    private static int status(CommandContext<CommandSourceStack> context) {
        if (!HubConfig.hardcore()) {
            context.getSource().sendFailure(Component.literal("This is not a hardcore world."));
            return 0;
        }
        context.getSource()
                .sendSuccess(
                        () -> Component.literal(HubConfig.worldName()
                                        + " is hardcore: die to another player and you may not come back for "
                                        + HubConfig.hardcoreBanHours() + " hours.")
                                .withStyle(ChatFormatting.GOLD),
                        false);
        return 1;
    }

    /**
     * The count of active bans is returned, so an empty list gives 1 from the branch below.
     */
    private static int list(CommandContext<CommandSourceStack> context) {
        var bans = bans(HubConfig.worldName());
        if (bans.isEmpty()) {
            context.getSource()
                    .sendSuccess(() -> Component.literal("Nobody is banned from " + HubConfig.worldName() + " for a death."), false);
            return 1;
        }
        // Captured once so every line's time left is measured against the same instant.
        long now = System.currentTimeMillis();
        context.getSource()
                .sendSuccess(
                        () -> Component.literal(bans.size() + " death ban(s) on " + HubConfig.worldName() + ":")
                                .withStyle(ChatFormatting.GOLD),
                        false);
        for (var ban : bans) {
            context.getSource()
                    .sendSuccess(
                            () -> Component.literal(" " + ban.name() + ", killed by " + ban.killer()
                                    + ", " + Moderation.span(ban.until() - now) + " left"),
                            false);
        }
        return bans.size();
    }

    /**
     * Each named profile is handled on its own. A file error on one does not stop the rest, and
     * the result counts only bans actually lifted.
     */
    private static int unban(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        int lifted = 0;
        for (var profile : GameProfileArgument.getGameProfiles(context, "player")) {
            try {
                if (lift(HubConfig.worldName(), profile.getId())) {
                    lifted++;
                    context.getSource()
                            .sendSuccess(
                                    () -> Component.literal(profile.getName() + " may come back to " + HubConfig.worldName() + '.'),
                                    true);
                } else {
                    context.getSource()
                            .sendFailure(Component.literal(profile.getName() + " has no death ban here."));
                }
            } catch (IOException failure) {
                context.getSource().sendFailure(Component.literal("Could not change the bans file; see the server log."));
                ArcanaHub.LOG.error("[Arcana Hub] Could not lift {}'s death ban", profile.getName(), failure);
            }
        }
        return lifted;
    }

    private static String text(JsonObject o, String key) {
        // A missing or JSON null value gives an empty string; a number or boolean is returned as
        // its text.
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static long number(JsonObject o, String key) {
        // A missing or non-primitive value gives 0, which active treats as expired and record
        // prunes.
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsLong() : 0;
    }
}
