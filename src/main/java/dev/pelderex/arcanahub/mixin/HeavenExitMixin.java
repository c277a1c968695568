/*
 * Makes RealmTravel.leaveHeaven return false without running while HeavenExits.waiting reports the
 * player; otherwise the original exit runs.
 */
package dev.pelderex.arcanahub.mixin;

import dev.pelderex.arcanahub.HeavenExits;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Holds off leaving heaven while a landing is still pending. */
@Mixin(targets = "dev.arcana.magic.realms.RealmTravel", remap = false)
abstract class HeavenExitMixin {
    @Inject(method = "leaveHeaven(Lnet/minecraft/server/level/ServerPlayer;Z)Z", at = @At("HEAD"),
            cancellable = true, remap = false)
    private static void arcanaHub$landingFirst(ServerPlayer player, boolean punishment,
                                               CallbackInfoReturnable<Boolean> result) {
        // Setting the return value cancels the method, so the punishment flag has no effect on a
        // held-off exit and callers just see false.
        if (HeavenExits.waiting(player)) result.setReturnValue(false);
    }
}
