/*
 * Puts spawn protection under SpawnProtection whenever HubConfig reports a network. The mixin
 * targets both the base server and the dedicated server, because each declares its own
 * isUnderSpawnProtection and require = 1 applies to each.
 */
package dev.pelderex.arcanahub.mixin;

import dev.pelderex.arcanahub.HubConfig;
import dev.pelderex.arcanahub.SpawnProtection;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** On a network, spawn protection is decided by SpawnProtection instead of the vanilla check. */
@Mixin({MinecraftServer.class, DedicatedServer.class})
public abstract class SpawnProtectionMixin {

    @Inject(method = "isUnderSpawnProtection", at = @At("HEAD"), cancellable = true, require = 1)
    private void arcanaHub$byRank(ServerLevel level, BlockPos pos, Player player,
            CallbackInfoReturnable<Boolean> cir) {
        // When there is no network, nothing is set and the vanilla check runs unchanged. On a
        // network, the answer from SpawnProtection is final for any level, position and player,
        // because setting the return value at HEAD cancels the vanilla body.
        if (HubConfig.network()) {
            cir.setReturnValue(SpawnProtection.protects(
                    (MinecraftServer) (Object) this, level, pos, player));
        }
    }
}
