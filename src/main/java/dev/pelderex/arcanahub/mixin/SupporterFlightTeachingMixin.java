/*
 * Hooks three static methods of the spell-teaching class at their head and, when
 * LobbySupporterFlight reports a spell as borrowed or allowed for the player, sets their result so
 * the normal bodies are skipped. The spell object is turned into an id through spellId, except in
 * apprenticed, which already receives a string. When a check fails the callback is left alone and
 * the target method runs as usual.
 */
package dev.pelderex.arcanahub.mixin;

import dev.pelderex.arcanahub.LobbySupporterFlight;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "dev.arcana.magic.teach.SpellTeaching", remap = false)
abstract class SupporterFlightTeachingMixin {
    @Inject(method = "cannotTeach", at = @At("HEAD"), cancellable = true, remap = false)
    private static void arcanaHub$loanTeaching(ServerPlayer player, @Coerce Object spell,
            CallbackInfoReturnable<String> result) {
        // A return value set in a cancellable HEAD injection is returned at once, so a borrowed
        // spell gets the refusal text instead of what cannotTeach would compute.
        if (LobbySupporterFlight.borrowed(player, LobbySupporterFlight.spellId(spell))) {
            result.setReturnValue(LobbySupporterFlight.progressionRefusal());
        }
    }

    @Inject(method = "practise", at = @At("HEAD"), cancellable = true, remap = false)
    private static void arcanaHub$loanPracticeCast(ServerPlayer player, @Coerce Object spell, boolean spoken,
            CallbackInfoReturnable<Boolean> result) {
        // For spells allows() accepts, practise reports false without running; other spells fall
        // through to the original logic.
        if (LobbySupporterFlight.allows(player, LobbySupporterFlight.spellId(spell))) {
            result.setReturnValue(false);
        }
    }

    @Inject(method = "apprenticed", at = @At("HEAD"), cancellable = true, remap = false)
    private static void arcanaHub$loanApprentice(ServerPlayer player, String spell,
            CallbackInfoReturnable<Boolean> result) {
        if (LobbySupporterFlight.borrowed(player, spell)) {
            // The answer comes from originalApprentice, because the hooked body never runs once a
            // return value is set.
            result.setReturnValue(LobbySupporterFlight.originalApprentice(player, spell));
        }
    }
}
