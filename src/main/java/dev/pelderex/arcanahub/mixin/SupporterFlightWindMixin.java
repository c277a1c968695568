/*
 * Gates wind-flight input on LobbySupporterFlight.controlAllowed and lets sustained players boost
 * without paying mana. The HEAD injection runs first, and the wrapped ManaPool.spend call is
 * reached only when input was not cancelled.
 */
package dev.pelderex.arcanahub.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.pelderex.arcanahub.LobbySupporterFlight;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "dev.arcana.magic.server.WindFlight", remap = false)
abstract class SupporterFlightWindMixin {
    @Inject(method = "input", at = @At("HEAD"), cancellable = true, remap = false)
    private static void arcanaHub$flightInput(ServerPlayer player, boolean boost, boolean kicked, CallbackInfo ci) {
        // Cancelling at the head drops the whole input, boost and kick flags included, for players
        // not allowed control.
        if (!LobbySupporterFlight.controlAllowed(player)) ci.cancel();
    }

    @WrapOperation(method = "input", at = @At(value = "INVOKE",
            target = "Ldev/arcana/ability/server/ManaPool;spend(Lnet/minecraft/server/level/ServerPlayer;D)Z"),
            remap = false)
    private static boolean arcanaHub$flightBoostCost(ServerPlayer player, double amount,
            Operation<Boolean> original) {
        // The || short-circuits, so sustained players never reach spend, lose no mana, and input
        // still sees a successful charge.
        return LobbySupporterFlight.sustained(player, "arcana:wind_flight") || original.call(player, amount);
    }
}
