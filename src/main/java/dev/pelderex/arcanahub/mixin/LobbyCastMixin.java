/*
 * Gates MagicServer's entry points: both begin overloads, by bar slot and by spell, are cancelled
 * and reported through LobbyRules.sealed unless LobbyMagic allows the cast; leave releases
 * supporter flight; reading or completing a book covered by the supporter loan is refused.
 */
package dev.pelderex.arcanahub.mixin;

import dev.pelderex.arcanahub.LobbyMagic;
import dev.pelderex.arcanahub.LobbyRules;
import dev.pelderex.arcanahub.LobbySupporterFlight;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Cancels casts and readings that are sealed in the lobby. */
@Mixin(targets = "dev.arcana.magic.server.MagicServer", remap = false)
abstract class LobbyCastMixin {
    @Inject(method = "begin(Lnet/minecraft/server/level/ServerPlayer;I)V", at = @At("HEAD"),
            cancellable = true, remap = false)
    private void arcanaHub$onlyAirDash(ServerPlayer player, int slot, CallbackInfo ci) {
        // Allowed slots return early so the original begin runs untouched.
        if (LobbyMagic.barCastAllowed(player, slot)) return;
        ci.cancel();
        LobbyRules.sealed(player);
    }

    @Inject(method = "begin(Lnet/minecraft/server/level/ServerPlayer;Ldev/arcana/magic/data/MagicCatalog$Spell;ZZ)V",
            at = @At("HEAD"), cancellable = true, remap = false)
    private void arcanaHub$supporterCast(ServerPlayer player, @Coerce Object spell,
                                         boolean automatic, boolean spoken, CallbackInfo ci) {
        // The spell arrives as Object through @Coerce, so LobbySupporterFlight.spellId extracts
        // its id first; the automatic and spoken flags play no part.
        if (LobbyMagic.spellCastAllowed(player, LobbySupporterFlight.spellId(spell))) return;
        ci.cancel();
        LobbyRules.sealed(player);
    }

    /**
     * Runs at the head of leave and cannot cancel it, so supporter state is released before
     * MagicServer's own logout handling.
     */
    @Inject(method = "leave(Lnet/minecraft/server/level/ServerPlayer;)V", at = @At("HEAD"), remap = false)
    private void arcanaHub$supporterLogout(ServerPlayer player, CallbackInfo ci) {
        LobbySupporterFlight.release(player);
    }

    /**
     * Not cancellable: read is refused by throwing, with the text from progressionRefusal.
     */
    @Inject(method = "read", at = @At("HEAD"), remap = false)
    private void arcanaHub$loanReading(ServerPlayer player, String bookId, CallbackInfo ci) {
        if (LobbySupporterFlight.borrowedBook(player, bookId))
            throw new IllegalStateException(LobbySupporterFlight.progressionRefusal());
    }

    @Inject(method = "completeReading", at = @At("HEAD"), cancellable = true, remap = false)
    private void arcanaHub$loanReadingComplete(ServerPlayer player, @Coerce Object book, CallbackInfo ci) {
        // Unlike read, completion is cancelled quietly and the player gets an explanation instead
        // of an exception.
        if (LobbySupporterFlight.borrowedTome(player, book)) {
            ci.cancel();
            LobbySupporterFlight.explainProgression(player);
        }
    }
}
