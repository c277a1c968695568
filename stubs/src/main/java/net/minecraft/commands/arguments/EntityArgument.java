// Stand-in for net.minecraft.commands.arguments.EntityArgument: plain, written from Arcana Hub's callers alone.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.server.level.ServerPlayer;

/** Players by name, or the selectors @s (the source) and @a (everyone online). */
public class EntityArgument implements com.mojang.brigadier.arguments.ArgumentType<EntityArgument.Selector> {
    static final SimpleCommandExceptionType NO_PLAYER = error("No player was found");
    static final SimpleCommandExceptionType TOO_MANY = error("Only one player is allowed, but the provided selector allows more than one");
    static final SimpleCommandExceptionType BAD_NAME = error("Invalid name or UUID");
    static final SimpleCommandExceptionType BAD_SELECTOR = error("Unknown selector type; use @s or @a");

    /** What was typed: a name, or a selector kind ('s' or 'a') with a null name. */
    public record Selector(String name, char kind) {
        public List<ServerPlayer> findPlayers(CommandSourceStack source) {
            if (name != null) {
                ServerPlayer player = source.getServer().getPlayerList().getPlayerByName(name);
                return player == null ? List.of() : List.of(player);
            }
            if (kind == 's') return source.getEntity() instanceof ServerPlayer self ? List.of(self) : List.of();
            return new ArrayList<>(source.getServer().getPlayerList().getPlayers());
        }
    }

    private final boolean single;

    private EntityArgument(boolean single) { this.single = single; }

    static SimpleCommandExceptionType error(String text) { return new SimpleCommandExceptionType(Message.of(text)); }

    public static EntityArgument player() { return new EntityArgument(true); }
    public static EntityArgument players() { return new EntityArgument(false); }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        List<ServerPlayer> found = context.getArgument(name, Selector.class).findPlayers(context.getSource());
        if (found.isEmpty()) throw NO_PLAYER.create();
        if (found.size() > 1) throw TOO_MANY.create();
        return found.getFirst();
    }

    public static Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        List<ServerPlayer> found = context.getArgument(name, Selector.class).findPlayers(context.getSource());
        if (found.isEmpty()) throw NO_PLAYER.create();
        return found;
    }

    /** Reads "@s", "@a" or a player name. */
    static Selector read(StringReader reader, boolean single) throws CommandSyntaxException {
        int start = reader.getCursor();
        // Only @s and @a, with no bracketed options; Minecraft also takes @p, @r and @e and
        // options such as @a[distance=..5].
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            char kind = reader.canRead() ? reader.read() : ' ';
            if (kind != 's' && kind != 'a') {
                reader.setCursor(start);
                throw BAD_SELECTOR.createWithContext(reader);
            }
            if (single && kind == 'a') {
                reader.setCursor(start);
                throw TOO_MANY.createWithContext(reader);
            }
            return new Selector(null, kind);
        }
        // Only names of 1 to 16 characters pass; a UUID, which Minecraft accepts here, is read
        // whole with its hyphens and fails as too long.
        String name = reader.readUnquotedString();
        if (name.isEmpty() || name.length() > 16) {
            reader.setCursor(start);
            throw BAD_NAME.createWithContext(reader);
        }
        return new Selector(name, 'n');
    }

    @Override
    public Selector parse(StringReader reader) throws CommandSyntaxException { return read(reader, single); }

    static <S> CompletableFuture<Suggestions> suggestPlayers(CommandContext<S> context, SuggestionsBuilder builder, boolean single) {
        List<String> names = new ArrayList<>();
        if (context.getSource() instanceof SharedSuggestionProvider provider) names.addAll(provider.getOnlinePlayerNames());
        // Only @s and @a are offered; Minecraft suggests its other selectors too.
        names.add("@s");
        if (!single) names.add("@a");
        return SharedSuggestionProvider.suggest(names, builder);
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        return suggestPlayers(context, builder, single);
    }
}
