/*
 * Lets SupporterPresentation decorate the tab-list display name NeoForge computes for each
 * server-side player.
 */
package dev.pelderex.arcanahub.mixin;

import dev.pelderex.arcanahub.supporter.SupporterPresentation;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.EventHooks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = EventHooks.class, remap = false)
abstract class SupporterTabNameMixin {
    /**
     * Injecting at RETURN decorates the name the hook has already produced, including changes made
     * by event listeners.
     */
    @Inject(method = "getPlayerTabListDisplayName", at = @At("RETURN"), cancellable = true, remap = false)
    private static void arcanaHub$supporterTab(Player player, CallbackInfoReturnable<Component> result) {
        // Client-side players keep their name unchanged; the returned value is handed to decorate
        // as is, even if null.
        if (player instanceof ServerPlayer serverPlayer) {
            result.setReturnValue(SupporterPresentation.decorate(serverPlayer, result.getReturnValue()));
        }
    }
}
