/*
 * Routes spatial-anchor placement, chunk holding and ticket validation through
 * SupporterSpatialAnchors. On place, a head hook runs checkPlacement and the value returned by
 * most(II) is swapped for placementLimit. On hold, the head hook may cancel the call and the tail
 * hook reports the hold, so held does not run when allowHold has cancelled it. Each injection has
 * require = 1, so loading fails if its target is gone.
 */
package dev.pelderex.arcanahub.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;

import dev.pelderex.arcanahub.supporter.SupporterSpatialAnchors;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.world.chunk.TicketHelper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "dev.arcana.magic.arts.anchor.SpatialAnchor", remap = false)
abstract class SupporterSpatialAnchorMixin {
    /* Runs at the head of placement, before the upstream limit check. */
    @Inject(method = "place", at = @At("HEAD"), require = 1)
    private static void arcanaHub$anchorPlacement(ServerPlayer player, @Coerce Object cast, boolean now, CallbackInfo ci) {
        // Not cancellable, so this check can act only through side effects or an exception;
        // placement continues afterwards.
        SupporterSpatialAnchors.checkPlacement(player);
    }

    @ModifyExpressionValue(
            method = "place",
            at = @At(
                    value = "INVOKE",
                    target = "Ldev/arcana/magic/arts/anchor/SpatialAnchor;most(II)I"),
            require = 1)
    private static int arcanaHub$anchorLimit(int original, @Local(argsOnly = true) ServerPlayer player) {
        // original is the limit most(II) computed; passing the player lets the limit differ per
        // player.
        return SupporterSpatialAnchors.placementLimit(player, original);
    }

    @Inject(method = "hold", at = @At("HEAD"), cancellable = true, require = 1)
    private static void arcanaHub$anchorHold(ServerLevel level, BlockPos position, boolean add, CallbackInfo ci) {
        // When allowHold returns false, the hold is skipped entirely, whether adding or removing.
        if (!SupporterSpatialAnchors.allowHold(level, position, add)) ci.cancel();
    }

    @Inject(method = "hold", at = @At("TAIL"), require = 1)
    private static void arcanaHub$anchorHeld(ServerLevel level, BlockPos position, boolean add, CallbackInfo ci) {
        SupporterSpatialAnchors.held(level, position, add);
    }

    @Inject(method = "validate", at = @At("HEAD"), require = 1)
    private static void arcanaHub$anchorTickets(ServerLevel level, TicketHelper helper, CallbackInfo ci) {
        // Runs before validate's own logic, so SupporterSpatialAnchors sees the ticket helper
        // first.
        SupporterSpatialAnchors.validateTickets(level, helper);
    }
}
