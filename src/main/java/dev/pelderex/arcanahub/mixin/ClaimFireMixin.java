/*
 * Two hooks on FireBlock ask Claims.fireproof about the position at hand. One cancels checkBurnOut
 * outright, and the other filters the setBlock calls inside tick. Both use require = 1, so if a
 * target is missing the mixin fails at load rather than doing nothing.
 */
package dev.pelderex.arcanahub.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.pelderex.arcanahub.claims.Claims;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.FireBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Fire leaves claimed land alone: claimed blocks don't burn away, and fire doesn't spread onto them. */
@Mixin(FireBlock.class)
abstract class ClaimFireMixin {
    @Inject(method = "checkBurnOut", at = @At("HEAD"), cancellable = true, require = 1)
    private void arcanaHub$noBurning(Level level, BlockPos pos, Direction face, CallbackInfo ci) {
        // Cancelling at HEAD skips the whole burn-out check, so the block at pos is left as it is.
        if (Claims.fireproof(level, pos)) ci.cancel();
    }

    /**
     * With no ordinal, every matching ServerLevel.setBlock call in tick is wrapped, whatever block
     * state it writes.
     */
    @WrapOperation(method = "tick", require = 1, at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/level/ServerLevel;setBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;I)Z"))
    private boolean arcanaHub$noSpreading(ServerLevel level, BlockPos pos, BlockState state, int flags,
                                          Operation<Boolean> original) {
        // Order matters: a fireproof position returns false without calling the original, so
        // nothing is set; otherwise the original's own result is passed through.
        return !Claims.fireproof(level, pos) && original.call(level, pos, state, flags);
    }
}
