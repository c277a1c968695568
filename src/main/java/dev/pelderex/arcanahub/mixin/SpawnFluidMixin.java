/*
 * Vetoes fluid flow at the start of the spread check whenever SpawnFluids says the step from the
 * source position to the target position crosses a spawn boundary. In every other case the normal
 * check runs unchanged. Because of require = 1, the mod fails to load if canSpreadTo cannot be
 * found.
 */
package dev.pelderex.arcanahub.mixin;

import dev.pelderex.arcanahub.SpawnFluids;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Stops fluids from spreading where SpawnFluids reports a spawn boundary crossing. */
@Mixin(FlowingFluid.class)
public abstract class SpawnFluidMixin {

    @Inject(method = "canSpreadTo",
            at = @At("HEAD"), cancellable = true, require = 1)
    private void arcanaHub$keepOut(BlockGetter level, BlockPos from, BlockState fromState,
            Direction direction, BlockPos to, BlockState toState, FluidState toFluid,
            Fluid fluid, CallbackInfoReturnable<Boolean> cir) {
        // Only a ServerLevel is checked, because SpawnFluids.crosses takes one. Any other
        // BlockGetter falls through to the normal spread rules.
        if (level instanceof ServerLevel serverLevel
                && SpawnFluids.crosses(serverLevel, from, to)) {
            // Setting the return value at HEAD cancels the rest of canSpreadTo, so the fluid does
            // not spread across the boundary.
            cir.setReturnValue(false);
        }
    }
}
