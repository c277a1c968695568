/*
 * Refuses two progression steps for borrowed flight by throwing the shared refusal message. One is
 * salvaging a borrowed book, and the other is a mastery step on a borrowed spell.
 */
package dev.pelderex.arcanahub.mixin;

import dev.pelderex.arcanahub.LobbySupporterFlight;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "dev.arcana.magic.progression.ProgressionContent", remap = false)
abstract class SupporterFlightStudyMixin {

    @Inject(method = "salvage", at = @At("HEAD"), remap = false)
    private static void arcanaHub$loanSalvage(
            ServerPlayer player, String book, CallbackInfo ci) {
        // Salvage is checked by book through borrowedBook. The mastery hook below checks by spell
        // id through borrowed instead.
        if (LobbySupporterFlight.borrowedBook(player, book)) {
            throw new IllegalStateException(
                    LobbySupporterFlight.progressionRefusal());
        }
    }

    @Inject(method = "mastery", at = @At("HEAD"), remap = false)
    private static void arcanaHub$loanMasteryBook(
            ServerPlayer player, String spell, int grade, CallbackInfo ci) {
        // The grade is not consulted, so every grade of mastery is refused for a borrowed spell.
        if (LobbySupporterFlight.borrowed(player, spell)) {
            throw new IllegalStateException(
                    LobbySupporterFlight.progressionRefusal());
        }
    }
}
