/*
 * Adds supporter decoration to the chat name that the player titles code builds. With @Pseudo, the
 * mixin can name that class without the class being on the build path.
 */
package dev.pelderex.arcanahub.mixin;

import dev.pelderex.arcanahub.supporter.SupporterPresentation;

import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Adds supporter decoration to the chat name built by player titles. */
@Pseudo
@Mixin(targets = "dev.arcana.magic.titles.PlayerTitles", remap = false)
abstract class SupporterChatMixin {

    @Inject(method = "chat", at = @At("RETURN"), cancellable = true, remap = false)
    private static void arcanaHub$supporterChat(ServerPlayer sender,
            ChatType.Bound bound, CallbackInfoReturnable<ChatType.Bound> out) {
        ChatType.Bound original = out.getReturnValue();
        // The decoration is built from the name the titles code has already produced, so any title
        // stays in the result.
        Component name = SupporterPresentation.decorate(sender, original.name());
        // This is a reference comparison. If decorate returns the very same object, the bound is
        // left as it was built. Otherwise a new bound keeps the chat type and target name and
        // swaps in the decorated name.
        if (name != original.name()) {
            out.setReturnValue(new ChatType.Bound(
                    original.chatType(), name, original.targetName()));
        }
    }
}
