// Stand-in for net.minecraft.commands.arguments.item.ItemArgument: plain, written from Arcana Hub's callers alone.
package net.minecraft.commands.arguments.item;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** An item id from the built-in item registry, e.g. minecraft:diamond. */
public class ItemArgument implements com.mojang.brigadier.arguments.ArgumentType<ItemInput> {
    static final DynamicCommandExceptionType UNKNOWN = new DynamicCommandExceptionType(id -> Message.of("Unknown item '" + id + "'"));

    /**
     * The build context is ignored in this stub; vanilla uses it to look up items and the
     * components that can follow the id.
     */
    public ItemArgument(CommandBuildContext context) {}

    public static ItemArgument item(CommandBuildContext context) { return new ItemArgument(context); }

    public static <S> ItemInput getItem(CommandContext<S> context, String name) { return context.getArgument(name, ItemInput.class); }

    @Override
    public ItemInput parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        String text = reader.getString().substring(start, reader.getCursor());
        ResourceLocation id = ResourceLocation.tryParse(text);
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) {
            reader.setCursor(start);
            throw UNKNOWN.createWithContext(reader, text);
        }
        return new ItemInput(BuiltInRegistries.ITEM.get(id));
    }
}
