/*
 * Accessor mixin that lets a CommandSourceStack, cast to this interface, return its private source
 * field.
 */
package dev.pelderex.arcanahub.mixin;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(CommandSourceStack.class)
public interface CommandSourceAccess {
    @Accessor("source") CommandSource arcanaHub$source();
}
