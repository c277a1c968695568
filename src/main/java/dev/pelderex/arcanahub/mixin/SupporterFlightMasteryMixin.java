/*
 * Cancels mastery awards for a spell the player only borrows, so practising borrowed flight earns
 * nothing.
 */
package dev.pelderex.arcanahub.mixin;

import dev.pelderex.arcanahub.LobbySupporterFlight;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "dev.arcana.magic.server.SpellMastery", remap = false)
abstract class SupporterFlightMasteryMixin {

    @Inject(method = "award", at = @At("HEAD"), cancellable = true, remap = false)
    private static void arcanaHub$noLoanPractice(ServerPlayer player,
            String spellId, int amount, CallbackInfo ci) {
        // award returns nothing, so cancelling simply skips it. Spells that are not borrowed are
        // awarded normally.
        if (LobbySupporterFlight.borrowed(player, spellId)) ci.cancel();
    }
}
