// Stand-in for net.minecraft.commands.arguments.DimensionArgument: plain, written from Arcana Hub's callers alone.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

/** A dimension id, resolved against the server's levels when the command runs. */
public class DimensionArgument implements com.mojang.brigadier.arguments.ArgumentType<ResourceLocation> {
    static final SimpleCommandExceptionType BAD_ID = EntityArgument.error("Invalid ID");

    public static DimensionArgument dimension() { return new DimensionArgument(); }

    public static ServerLevel getDimension(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        ResourceLocation id = context.getArgument(name, ResourceLocation.class);
        ServerLevel level = context.getSource().getServer().getLevel(ResourceKey.create(Registries.DIMENSION, id));
        if (level == null) throw EntityArgument.error("No such dimension: " + id).create();
        return level;
    }

    /** Reads a namespaced id such as minecraft:the_nether. */
    static ResourceLocation readId(StringReader reader, SimpleCommandExceptionType error) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ' && reader.peek() != '[' && reader.peek() != '{') reader.skip();
        // Takes everything up to a space, '[' or '{', then hands it to tryParse; Minecraft stops
        // at the first character not allowed in an id, so "a:b,c" fails whole here but reads a:b
        // there.
        ResourceLocation id = ResourceLocation.tryParse(reader.getString().substring(start, reader.getCursor()));
        if (id == null) {
            reader.setCursor(start);
            throw error.createWithContext(reader);
        }
        return id;
    }

    @Override
    public ResourceLocation parse(StringReader reader) throws CommandSyntaxException { return readId(reader, BAD_ID); }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        // Other sources get no suggestions; Minecraft's argument suggests dimensions for any
        // SharedSuggestionProvider, the client's included.
        if (!(context.getSource() instanceof CommandSourceStack source)) return Suggestions.empty();
        return SharedSuggestionProvider.suggest(source.getServer().levelKeys().stream().map(key -> key.location().toString()), builder);
    }
}
