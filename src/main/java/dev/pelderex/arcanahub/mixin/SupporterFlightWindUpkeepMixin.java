/*
 * Wraps the ManaPool.spend call in the tick method of WindFlight's anonymous inner class, so
 * players sustained for wind flight keep flying without upkeep.
 */
package dev.pelderex.arcanahub.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.pelderex.arcanahub.LobbySupporterFlight;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(targets = "dev.arcana.magic.server.WindFlight$1", remap = false)
abstract class SupporterFlightWindUpkeepMixin {
    @WrapOperation(method = "tick", at = @At(value = "INVOKE",
            target = "Ldev/arcana/ability/server/ManaPool;spend(Lnet/minecraft/server/level/ServerPlayer;D)Z"),
            remap = false)
    private boolean arcanaHub$windUpkeep(ServerPlayer player, double amount, Operation<Boolean> original) {
        // Uses the same id as the boost-cost hook, so boost and upkeep costs are waived together.
        return LobbySupporterFlight.sustained(player, "arcana:wind_flight") || original.call(player, amount);
    }
}
