/*
 * Hooks the start of ManaPool.pay so that a nonzero charge for a spell that LobbyMagic.free or
 * LobbySupporterFlight.allows accepts is settled by ArcanaBridge.payFree with the same cooldown,
 * and the original payment does not run.
 */
package dev.pelderex.arcanahub.mixin;

import dev.pelderex.arcanahub.ArcanaBridge;
import dev.pelderex.arcanahub.LobbyMagic;
import dev.pelderex.arcanahub.LobbySupporterFlight;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * remap = false because the target is a class of the other mod found by name, not a Minecraft
 * class with mapped names.
 */
@Mixin(targets = "dev.arcana.ability.server.ManaPool", remap = false)
abstract class AirDashCostMixin {
    /**
     * Zero-cost calls are left to ManaPool, so payFree only sees calls that would have charged
     * mana; its boolean becomes pay's result.
     */
    @Inject(method = "pay(Lnet/minecraft/server/level/ServerPlayer;Ljava/lang/String;II)Z", at = @At("HEAD"),
            cancellable = true, remap = false)
    private static void arcanaHub$free(ServerPlayer player, String ability, int amount, int cooldownTicks,
            CallbackInfoReturnable<Boolean> result) {
        // Free casting: lobby spells and supporter-allowed spells cost no mana.
        if (amount != 0 && (LobbyMagic.free(player, ability) || LobbySupporterFlight.allows(player, ability)))
            result.setReturnValue(ArcanaBridge.payFree(player, ability, cooldownTicks));
    }
}
