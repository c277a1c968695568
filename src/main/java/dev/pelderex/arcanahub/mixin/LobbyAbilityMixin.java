/*
 * Checks each AbilityManager.start call at its head against LobbyMagic.abilityAllowed and refuses
 * disallowed abilities by throwing.
 */
package dev.pelderex.arcanahub.mixin;

import dev.pelderex.arcanahub.LobbyMagic;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Refuses sealed abilities on the server side. */
@Mixin(targets = "dev.arcana.ability.server.AbilityManager", remap = false)
abstract class LobbyAbilityMixin {
    /**
     * The injection is not cancellable; refusal works by the IllegalStateException leaving start,
     * so callers get that exception instead of a UUID.
     */
    @Inject(method = "start(Lnet/minecraft/server/level/ServerPlayer;Ljava/lang/String;Z)Ljava/util/UUID;",
            at = @At("HEAD"), remap = false)
    private void arcanaHub$sealed(ServerPlayer player, String abilityId, boolean opening,
                                  CallbackInfoReturnable<UUID> result) {
        if (!LobbyMagic.abilityAllowed(player, abilityId))
            throw new IllegalStateException("Magic is sealed in the lobby; only Air Dash works here.");
    }
}
