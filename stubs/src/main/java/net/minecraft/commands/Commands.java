// Stand-in for net.minecraft.commands.Commands: plain, written from Arcana Hub's callers alone.
package net.minecraft.commands;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.CommandEvent;

/** The server's command dispatcher, with the few vanilla commands the mod removes, inspects or blocks. */
public class Commands {
    public static final int LEVEL_ALL = 0;
    public static final int LEVEL_MODERATORS = 1;
    public static final int LEVEL_GAMEMASTERS = 2;
    public static final int LEVEL_ADMINS = 3;
    public static final int LEVEL_OWNERS = 4;

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    /** Vanilla /ban's own list (uuid to "name: reason"), separate from the mod's network bans. */
    private final Map<UUID, String> bans = new LinkedHashMap<>();

    public Commands() {
        registerVanilla();
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) { return LiteralArgumentBuilder.literal(name); }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }

    public static <S> CommandSyntaxException getParseException(ParseResults<S> parse) {
        return CommandDispatcher.parseError(parse);
    }

    /** Runs a typed command line ("/" optional) as the source. */
    public int performPrefixedCommand(CommandSourceStack source, String command) {
        command = command.startsWith("/") ? command.substring(1) : command;
        return performCommand(dispatcher.parse(command, source), command);
    }

    /** Posts CommandEvent; unless cancelled, runs the (possibly replaced) parse and reports errors to the source. */
    public int performCommand(ParseResults<CommandSourceStack> parse, String command) {
        CommandSourceStack source = parse.getContext().getSource();
        try {
            CommandEvent event = new CommandEvent(parse);
            NeoForge.EVENT_BUS.post(event);
            if (event.isCanceled()) return 0;
            Throwable thrown = event.getException();
            if (thrown instanceof Exception exception) throw exception;
            if (thrown instanceof Error error) throw error;
            return dispatcher.execute(event.getParseResults());
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
            return 0;
        } catch (Exception e) {
            System.err.println("[Commands] '" + command + "' failed for " + source.getTextName() + ": " + e);
            e.printStackTrace();
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command: " + e.getMessage()));
            return 0;
        }
    }

    /** Sends the player the root commands it may now use. */
    public void sendCommands(ServerPlayer player) {
        CommandSourceStack source = player.createCommandSourceStack();
        List<String> usable = new ArrayList<>();
        dispatcher.getRoot().getChildren().forEach(node -> { if (node.canUse(source)) usable.add(node.getName()); });
        // Sends only the names of the usable root literals; Minecraft sends the whole command
        // tree, pruned to the nodes the player may use.
        player.connection.send(new net.minecraft.network.protocol.game.ClientboundCommandsPacket(usable));
    }

    // The vanilla commands Arcana Hub removes (kick, ban, pardon, banlist) or blocks for muted players, and save-all.
    private void registerVanilla() {
        dispatcher.register(literal("kick").requires(s -> s.hasPermission(LEVEL_ADMINS))
            .then(argument("targets", EntityArgument.players())
                .executes(c -> kick(c, "Kicked by an operator"))
                .then(argument("reason", StringArgumentType.greedyString())
                    .executes(c -> kick(c, StringArgumentType.getString(c, "reason"))))));
        dispatcher.register(literal("ban").requires(s -> s.hasPermission(LEVEL_ADMINS))
            .then(argument("targets", GameProfileArgument.gameProfile())
                .executes(c -> ban(c, "Banned by an operator"))
                .then(argument("reason", StringArgumentType.greedyString())
                    .executes(c -> ban(c, StringArgumentType.getString(c, "reason"))))));
        dispatcher.register(literal("pardon").requires(s -> s.hasPermission(LEVEL_ADMINS))
            .then(argument("targets", GameProfileArgument.gameProfile()).executes(c -> {
                int n = 0;
                for (GameProfile profile : GameProfileArgument.getGameProfiles(c, "targets")) {
                    if (bans.remove(profile.getId()) == null) continue;
                    n++;
                    c.getSource().sendSuccess(() -> Component.literal("Unbanned " + profile.getName()), true);
                }
                if (n == 0) c.getSource().sendFailure(Component.literal("Nothing changed. The player isn't banned"));
                return n;
            })));
        dispatcher.register(literal("banlist").requires(s -> s.hasPermission(LEVEL_ADMINS)).executes(c -> {
            c.getSource().sendSuccess(() -> Component.literal(bans.isEmpty() ? "There are no bans"
                : "There are " + bans.size() + " ban(s): " + String.join("; ", bans.values())), false);
            return bans.size();
        }));
        for (String name : new String[] {"msg", "tell", "w"}) {
            dispatcher.register(literal(name).then(argument("targets", EntityArgument.players())
                .then(argument("message", StringArgumentType.greedyString()).executes(c -> {
                    String text = StringArgumentType.getString(c, "message");
                    var targets = EntityArgument.getPlayers(c, "targets");
                    for (ServerPlayer target : targets) {
                        target.sendSystemMessage(Component.literal(c.getSource().getTextName() + " whispers to you: " + text));
                        c.getSource().sendSuccess(() -> Component.literal("You whisper to "
                            + target.getGameProfile().getName() + ": " + text), false);
                    }
                    return targets.size();
                }))));
        }
        dispatcher.register(literal("me").then(argument("action", StringArgumentType.greedyString()).executes(c -> {
            // Goes out as a plain system line, as /say's does below; Minecraft's /me and /say send
            // a signed player chat message with their own chat type.
            c.getSource().getServer().getPlayerList().broadcastSystemMessage(
                Component.literal("* " + c.getSource().getTextName() + " " + StringArgumentType.getString(c, "action")), false);
            return 1;
        })));
        dispatcher.register(literal("say").requires(s -> s.hasPermission(LEVEL_GAMEMASTERS))
            .then(argument("message", StringArgumentType.greedyString()).executes(c -> {
                c.getSource().getServer().getPlayerList().broadcastSystemMessage(
                    Component.literal("[" + c.getSource().getTextName() + "] " + StringArgumentType.getString(c, "message")), false);
                return 1;
            })));
        dispatcher.register(literal("save-all").requires(s -> s.hasPermission(LEVEL_OWNERS)).executes(c -> {
            c.getSource().getServer().saveEverything(false, true, true);
            c.getSource().sendSuccess(() -> Component.literal("Saved the game"), true);
            return 1;
        }));
        for (String name : new String[] {"teammsg", "tm"}) {
            dispatcher.register(literal(name).then(argument("message", StringArgumentType.greedyString()).executes(c -> {
                ServerPlayer sender = c.getSource().getPlayerOrException();
                Object team = sender.getTeam();
                if (team == null) {
                    c.getSource().sendFailure(Component.literal("You are not on a team"));
                    return 0;
                }
                Component line = Component.literal("-> [team] <" + sender.getGameProfile().getName() + "> "
                    + StringArgumentType.getString(c, "message"));
                int n = 0;
                for (ServerPlayer member : c.getSource().getServer().getPlayerList().getPlayers()) {
                    if (member.getTeam() != team) continue;
                    member.sendSystemMessage(line);
                    n++;
                }
                return n;
            })));
        }
    }

    private int kick(CommandContext<CommandSourceStack> c, String reason) throws CommandSyntaxException {
        var targets = EntityArgument.getPlayers(c, "targets");
        for (ServerPlayer player : targets) {
            player.connection.disconnect(Component.literal(reason));
            c.getSource().sendSuccess(() -> Component.literal("Kicked " + player.getGameProfile().getName() + ": " + reason), true);
        }
        return targets.size();
    }

    private int ban(CommandContext<CommandSourceStack> c, String reason) throws CommandSyntaxException {
        int n = 0;
        for (GameProfile profile : GameProfileArgument.getGameProfiles(c, "targets")) {
            if (bans.containsKey(profile.getId())) continue;
            // Bans live only in this private map, so they last as long as this object and nothing
            // outside this class reads them; Minecraft keeps /ban entries in banned-players.json
            // and refuses banned players at login.
            bans.put(profile.getId(), profile.getName() + ": " + reason);
            n++;
            c.getSource().sendSuccess(() -> Component.literal("Banned " + profile.getName() + ": " + reason), true);
            ServerPlayer online = c.getSource().getServer().getPlayerList().getPlayer(profile.getId());
            if (online != null) online.connection.disconnect(Component.literal("You are banned from this server."));
        }
        if (n == 0) c.getSource().sendFailure(Component.literal("Nothing changed. The player is already banned"));
        return n;
    }
}
