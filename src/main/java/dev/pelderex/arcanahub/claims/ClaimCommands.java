/*
 * Registers the player and admin chat commands for chunk claiming on a Brigadier dispatcher, and
 * implements each one as a static handler over the server's shared ClaimData. Every handler first
 * calls off, which reports a failure and stops the command when HubConfig.claims() is false. Most
 * handlers then resolve the calling player and read or change ClaimData, either directly or
 * through Claims. Handlers return 1 or the number of changes on success and 0 when nothing
 * happened, replying to the source with coloured chat lines. The admin subtree is gated by
 * game-master permission in register, so the admin handlers do not check permission again.
 */
package dev.pelderex.arcanahub.claims;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.pelderex.arcanahub.HubConfig;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/** /claim, /unclaim, /claims, /trust, /untrust, /claims admin owner|unclaim|list|limit. */
public final class ClaimCommands {

    private ClaimCommands() {}

    /**
     * Each literal is registered as its own root. Bare /trust runs the same listing as /claims,
     * while /untrust needs a player argument. The parser bounds the chunks argument to 0..100000,
     * so limit never receives a negative value.
     */
    public static void register(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.literal("claim").executes(c -> here(c, true)));
        d.register(Commands.literal("unclaim").executes(c -> here(c, false))
                .then(Commands.literal("all").executes(ClaimCommands::unclaimAll)));
        d.register(Commands.literal("claims").executes(ClaimCommands::mine)
                .then(Commands.literal("admin").requires(s -> s.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.literal("owner").executes(ClaimCommands::owner))
                        .then(Commands.literal("unclaim").executes(ClaimCommands::adminUnclaim))
                        .then(Commands.literal("list")
                                .then(Commands.argument("player", GameProfileArgument.gameProfile())
                                        .executes(ClaimCommands::list)))
                        .then(Commands.literal("limit")
                                .then(Commands.argument("player", GameProfileArgument.gameProfile())
                                        .then(Commands.argument("chunks", IntegerArgumentType.integer(0, 100_000))
                                                .executes(ClaimCommands::limit))))));
        d.register(Commands.literal("trust").executes(ClaimCommands::mine)
                .then(Commands.argument("player", GameProfileArgument.gameProfile())
                        .executes(c -> trust(c, true))));
        d.register(Commands.literal("untrust")
                .then(Commands.argument("player", GameProfileArgument.gameProfile())
                        .executes(c -> trust(c, false))));
    }

    /** All claim commands are no-ops on servers where land can't be claimed. */
    private static boolean off(CommandContext<CommandSourceStack> c) {
        // Returns true, meaning stop, only when claims are disabled and after sending the failure,
        // so every caller can write if (off(c)) return 0.
        if (HubConfig.claims()) return false;
        c.getSource().sendFailure(Component.literal("Land can't be claimed on this server."));
        return true;
    }

    private static int here(CommandContext<CommandSourceStack> c, boolean claim)
            throws CommandSyntaxException {
        if (off(c)) return 0;
        // getPlayerOrException makes these commands throw a syntax exception when run from the
        // console or another non-player source.
        ServerPlayer p = c.getSource().getPlayerOrException();
        ServerLevel level = p.serverLevel();
        // Shared by /claim and /unclaim on the chunk the player stands in; the boolean returned by
        // Claims becomes the command result, 1 or 0.
        return (claim ? Claims.claim(p, level, p.chunkPosition())
                : Claims.unclaim(p, level, p.chunkPosition())) ? 1 : 0;
    }

    private static int unclaimAll(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        if (off(c)) return 0;
        ServerPlayer p = c.getSource().getPlayerOrException();
        ClaimData data = Claims.data(p.server);
        // owned builds a new list, so unclaiming inside the loop does not disturb the iteration,
        // and the size reported afterwards equals the number removed. For example, three owned
        // chunks produce "Unclaimed all 3 of your chunks." and a result of 3.
        List<Map.Entry<ResourceKey<Level>, ChunkPos>> mine = data.owned(p.getUUID());
        // ClaimData.unclaim lowers the count and marks the data dirty once for each chunk.
        for (Map.Entry<ResourceKey<Level>, ChunkPos> e : mine) data.unclaim(e.getKey(), e.getValue());
        c.getSource().sendSuccess(() -> Component.literal(
                "Unclaimed all " + mine.size() + " of your chunks.").withStyle(ChatFormatting.YELLOW), false);
        return mine.size();
    }

    private static int mine(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        if (off(c)) return 0;
        ServerPlayer p = c.getSource().getPlayerOrException();
        // own=true switches the trust line to "You trust" and adds the /trust hint when the player
        // trusts nobody.
        describe(c, p.getUUID(), "You have", true);
        return 1;
    }

    /** Lists a player's chunks with coordinates, plus their trusted players. */
    private static void describe(CommandContext<CommandSourceStack> c, UUID owner, String who, boolean own) {
        MinecraftServer server = c.getSource().getServer();
        ClaimData data = Claims.data(server);
        // Both the list and the count in the header come from the same owned scan.
        List<Map.Entry<ResourceKey<Level>, ChunkPos>> chunks = data.owned(owner);
        int limit = Claims.limit(server, owner);
        c.getSource().sendSuccess(() -> Component.literal(
                who + " claimed " + chunks.size() + " of " + limit + " chunks.").withStyle(ChatFormatting.GOLD), false);
        // Show at most 20 chunks, then summarise the rest.
        int shown = 0;
        for (Map.Entry<ResourceKey<Level>, ChunkPos> e : chunks) {
            // With 25 chunks, entries 1 to 20 print; the 21st raises shown to 21, prints " ...and
            // 5 more." and stops. With exactly 20 chunks, the loop ends before shown passes 20, so
            // no summary appears.
            if (++shown > 20) {
                int more = chunks.size() - 20;
                c.getSource().sendSuccess(() -> Component.literal(
                        " ...and " + more + " more.").withStyle(ChatFormatting.GRAY), false);
                break;
            }
            ChunkPos p = e.getValue();
            // Only the path of the dimension id is shown, with underscores turned into spaces, so
            // the namespace is dropped. The coordinates are the middle block of the chunk followed
            // by the chunk's own x and z.
            String dim = e.getKey().location().getPath().replace('_', ' ');
            c.getSource().sendSuccess(() -> Component.literal(
                    " " + dim + ": " + p.getMiddleBlockX() + ", " + p.getMiddleBlockZ()
                            + " (chunk " + p.x + ", " + p.z + ")").withStyle(ChatFormatting.GRAY), false);
        }
        // An owner with no entry gets an empty set. ClaimData never stores an empty set, so an
        // entry means at least one trusted player.
        Set<UUID> trustedSet = data.trusted.getOrDefault(owner, Set.of());
        if (!trustedSet.isEmpty()) {
            c.getSource().sendSuccess(() -> Component.literal((own ? "You trust " : "Trusted: ")
                    + String.join(", ", trustedSet.stream().map(id -> Claims.name(server, id)).toList())
                    + ".").withStyle(ChatFormatting.GRAY), false);
        } else if (own) {
            c.getSource().sendSuccess(() -> Component.literal(
                    "/trust <player> lets a friend build on your land.").withStyle(ChatFormatting.DARK_GRAY), false);
        }
    }

    private static int trust(CommandContext<CommandSourceStack> c, boolean add)
            throws CommandSyntaxException {
        if (off(c)) return 0;
        ServerPlayer src = c.getSource().getPlayerOrException();
        ClaimData data = Claims.data(src.server);
        int changed = 0;
        for (var profile : GameProfileArgument.getGameProfiles(c, "player")) {
            // Trusting or untrusting yourself is skipped silently, with no message and no count.
            if (profile.getId().equals(src.getUUID())) continue;
            boolean did = data.trust(src.getUUID(), profile.getId(), add);
            // putIfAbsent keeps any stored name for the source, while the target's name is always
            // refreshed from the profile so listings work offline. Because names may change,
            // setDirty runs even when did is false.
            data.names.putIfAbsent(src.getUUID(), src.getGameProfile().getName());
            data.names.put(profile.getId(), profile.getName());
            data.setDirty();
            if (did) changed++;
            String name = profile.getName();
            c.getSource().sendSuccess(() -> Component.literal(add
                            ? (did ? name + " may now build on your land." : name + " was already trusted.")
                            : (did ? name + " may no longer build on your land." : name + " wasn't trusted."))
                    .withStyle(add ? ChatFormatting.GREEN : ChatFormatting.YELLOW), false);
            // getPlayer returns null for offline players, so only an online player whose status
            // actually changed gets a message.
            ServerPlayer notified = src.server.getPlayerList().getPlayer(profile.getId());
            if (did && notified != null) {
                notified.sendSystemMessage(Component.literal(src.getGameProfile().getName()
                        + (add ? " trusts you on their land." : " no longer trusts you on their land.")
                ).withStyle(ChatFormatting.GRAY));
            }
        }
        // Counts only profiles whose trust actually changed, so re-trusting someone already
        // trusted returns 0.
        return changed;
    }

    private static int owner(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        if (off(c)) return 0;
        ServerPlayer p = c.getSource().getPlayerOrException();
        UUID o = Claims.owner(p.serverLevel(), p.chunkPosition());
        c.getSource().sendSuccess(() -> Component.literal(o == null
                ? "Nobody has claimed this chunk."
                : "This chunk belongs to " + Claims.name(p.server, o) + " (" + o + ").")
                .withStyle(ChatFormatting.GOLD), false);
        // Returns 1 only when the chunk has an owner, so the result doubles as a claimed test.
        return o == null ? 0 : 1;
    }

    private static int adminUnclaim(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        if (off(c)) return 0;
        ServerPlayer p = c.getSource().getPlayerOrException();
        // Removes the claim regardless of who owns it, and the returned previous owner drives the
        // reply. Passing true to sendSuccess also logs the action to other operators.
        UUID prev = Claims.data(p.server).unclaim(p.serverLevel().dimension(), p.chunkPosition());
        if (prev == null) {
            c.getSource().sendFailure(Component.literal("Nobody has claimed this chunk."));
            return 0;
        }
        c.getSource().sendSuccess(() -> Component.literal(
                "Took this chunk from " + Claims.name(p.server, prev) + "."), true);
        return 1;
    }

    private static int list(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        if (off(c)) return 0;
        // own=false omits the /trust hint. The result is 1 however many profiles the argument
        // matched.
        for (var profile : GameProfileArgument.getGameProfiles(c, "player"))
            describe(c, profile.getId(), profile.getName() + " has", false);
        return 1;
    }

    private static int limit(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        if (off(c)) return 0;
        int chunks = IntegerArgumentType.getInteger(c, "chunks");
        ClaimData data = Claims.data(c.getSource().getServer());
        for (var profile : GameProfileArgument.getGameProfiles(c, "player")) {
            // The same override goes to every matched profile and is kept in limits, which save
            // writes out; 0 is an accepted value.
            data.limits.put(profile.getId(), chunks);
            data.names.put(profile.getId(), profile.getName());
            data.setDirty();
            c.getSource().sendSuccess(() -> Component.literal(
                    profile.getName() + " may now claim " + chunks + " chunks."), true);
        }
        return 1;
    }
}
