// Stand-in for net.minecraft.commands.arguments.GameProfileArgument: plain, written from Arcana Hub's callers alone.
package net.minecraft.commands.arguments;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Profiles by name: online players first, then the server's profile cache; or @s / @a. */
public class GameProfileArgument implements com.mojang.brigadier.arguments.ArgumentType<GameProfileArgument.Result> {
    static final SimpleCommandExceptionType UNKNOWN = EntityArgument.error("Unknown player");

    @FunctionalInterface
    public interface Result {
        Collection<GameProfile> getNames(CommandSourceStack source) throws CommandSyntaxException;
    }

    public static GameProfileArgument gameProfile() { return new GameProfileArgument(); }

    public static Collection<GameProfile> getGameProfiles(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        return context.getArgument(name, Result.class).getNames(context.getSource());
    }

    @Override
    public Result parse(StringReader reader) throws CommandSyntaxException {
        EntityArgument.Selector selector = EntityArgument.read(reader, false);
        if (selector.name() == null) {
            return source -> {
                List<ServerPlayer> players = selector.findPlayers(source);
                if (players.isEmpty()) throw EntityArgument.NO_PLAYER.create();
                return players.stream().map(ServerPlayer::getGameProfile).toList();
            };
        }
        return source -> {
            MinecraftServer server = source.getServer();
            // Names are matched against online players before the profile cache here; vanilla
            // resolves a plain name through the server's profile cache alone.
            ServerPlayer online = server.getPlayerList().getPlayerByName(selector.name());
            if (online != null) return List.of(online.getGameProfile());
            if (server.getProfileCache() == null) throw UNKNOWN.create();
            return List.of(server.getProfileCache().get(selector.name()).orElseThrow(UNKNOWN::create));
        };
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        return EntityArgument.suggestPlayers(context, builder, false);
    }
}
