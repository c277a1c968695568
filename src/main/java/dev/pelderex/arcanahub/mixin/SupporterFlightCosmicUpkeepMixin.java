/*
 * In the method named second of the cosmic flight anonymous class, the mana charge is skipped
 * while LobbySupporterFlight sustains cosmic flight for the player.
 */
package dev.pelderex.arcanahub.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.pelderex.arcanahub.LobbySupporterFlight;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(targets = "dev.arcana.magic.arts.cosmicflight.CosmicFlight$1", remap = false)
abstract class SupporterFlightCosmicUpkeepMixin {

    @WrapOperation(method = "second", remap = false,
            at = @At(value = "INVOKE",
                    target = "Ldev/arcana/ability/server/ManaPool;"
                            + "spend(Lnet/minecraft/server/level/ServerPlayer;D)Z"))
    private boolean arcanaHub$cosmicUpkeep(ServerPlayer player, double amount,
            Operation<Boolean> original) {
        // Returning true without calling spend means no mana is taken, and the caller sees the
        // charge as paid. When the flight is not sustained, the real spend decides both the charge
        // and the result.
        return LobbySupporterFlight.sustained(player, "arcana:cosmic_flight")
                || original.call(player, amount);
    }
}
