/*
 * Once the magic profile has saved, hands the player and this profile to LobbySupporterFlight so
 * the player's earned flight is saved as well.
 */
package dev.pelderex.arcanahub.mixin;

import dev.pelderex.arcanahub.LobbySupporterFlight;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "dev.arcana.magic.server.MagicProfile", remap = false)
abstract class SupporterFlightProfileMixin {

    /**
     * TAIL places the call after the profile's own save work, at its final return.
     */
    @Inject(method = "save", at = @At("TAIL"), remap = false)
    private void arcanaHub$saveEarnedFlight(
            ServerPlayer player, CallbackInfo ci) {
        LobbySupporterFlight.saveEarned(player, this);
    }
}
