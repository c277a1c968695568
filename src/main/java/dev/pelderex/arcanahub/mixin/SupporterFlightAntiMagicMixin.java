/*
 * Lets LobbySupporterFlight make an exception to the anti-magic check. The wildcard method pattern
 * covers every method of that class that calls AntiMagicVersions.allows.
 */
package dev.pelderex.arcanahub.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.pelderex.arcanahub.LobbySupporterFlight;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(targets = "dev.arcana.magic.antimagic.AntiMagic", remap = false)
abstract class SupporterFlightAntiMagicMixin {

    @WrapOperation(method = "*", remap = false,
            at = @At(value = "INVOKE",
                    target = "Ldev/arcana/magic/antimagic/AntiMagicVersions;"
                            + "allows(Lnet/minecraft/server/level/ServerPlayer;Ljava/lang/String;)Z"))
    private static boolean arcanaHub$lobbyFlightException(ServerPlayer player,
            String spell, Operation<Boolean> original) {
        // The supporter check runs first and short-circuits, so the original check is called only
        // when no exception applies. The spell is allowed if either check allows it.
        return LobbySupporterFlight.allows(player, spell)
                || original.call(player, spell);
    }
}
