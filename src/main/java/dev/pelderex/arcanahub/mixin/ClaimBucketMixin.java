/*
 * Injects at the head of BucketItem's emptyContents and, on the server only, asks SpawnFluids
 * about the target position; a yes ends the method early with false, so its vanilla body never
 * runs.
 */
package dev.pelderex.arcanahub.mixin;

import dev.pelderex.arcanahub.SpawnFluids;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** A bucket, a player's or a dispenser's (no player), places nothing where SpawnFluids keeps it out. */
@Mixin(BucketItem.class)
abstract class ClaimBucketMixin {
    @Inject(method = "emptyContents", at = @At("HEAD"), cancellable = true, require = 1)
    private void arcanaHub$keepOut(Player player, Level level, BlockPos pos, BlockHitResult hit,
                                   CallbackInfoReturnable<Boolean> result) {
        // Client levels fall through to vanilla because SpawnFluids takes a ServerLevel; player is
        // passed on as given, even when it is null.
        if (level instanceof ServerLevel server && SpawnFluids.keepsBucketOut(server, pos, player)) {
            // Setting a return value cancels the method before its body, and false reports that
            // the bucket was not emptied.
            result.setReturnValue(false);
        }
    }
}
