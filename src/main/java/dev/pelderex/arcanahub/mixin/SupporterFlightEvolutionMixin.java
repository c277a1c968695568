/*
 * Keeps borrowed flight spells out of progression. ascend and chooseForm throw before running when
 * the player only borrows the spell. unlocked reports the tier the player has earned instead of
 * its normal lookup. All three checks go through LobbySupporterFlight.borrowed with the same
 * player and spell id.
 */
package dev.pelderex.arcanahub.mixin;

import dev.pelderex.arcanahub.LobbySupporterFlight;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "dev.arcana.magic.server.SpellEvolution", remap = false)
abstract class SupporterFlightEvolutionMixin {

    @Inject(method = "ascend", at = @At("HEAD"), remap = false)
    private static void arcanaHub$loanAscension(
            ServerPlayer player, String spellId, int tier, CallbackInfo ci) {
        // Throwing at HEAD stops ascend before any of its body runs. The caller receives an
        // exception whose message is the shared refusal text.
        if (LobbySupporterFlight.borrowed(player, spellId)) {
            throw new IllegalStateException(
                    LobbySupporterFlight.progressionRefusal());
        }
    }

    @Inject(method = "chooseForm", at = @At("HEAD"), remap = false)
    private static void arcanaHub$loanForm(
            ServerPlayer player, String spellId, String form, CallbackInfo ci) {
        // This is the same refusal as for ascend, applied to choosing a form, with the same
        // message.
        if (LobbySupporterFlight.borrowed(player, spellId)) {
            throw new IllegalStateException(
                    LobbySupporterFlight.progressionRefusal());
        }
    }

    @Inject(method = "unlocked", at = @At("HEAD"),
            cancellable = true, remap = false)
    private static void arcanaHub$earnedFlightTier(
            ServerPlayer player, String spellId,
            CallbackInfoReturnable<Integer> out) {
        if (LobbySupporterFlight.borrowed(player, spellId)) {
            // The replacement is made only for a borrowed spell. Any other spell falls through to
            // the real unlocked lookup.
            out.setReturnValue(LobbySupporterFlight.earnedTier(player, spellId));
        }
    }
}
