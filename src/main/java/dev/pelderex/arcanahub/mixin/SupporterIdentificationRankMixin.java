/*
 * Replaces the rank label read by the eye-power describe method with whatever
 * SupporterInspectionPrivacy.rankLabel returns for that label, the viewer and the inspected
 * entity. @Pseudo lets the mixin load even when the target class is absent.
 */
package dev.pelderex.arcanahub.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;

import dev.pelderex.arcanahub.supporter.SupporterInspectionPrivacy;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(targets = "dev.arcana.magic.eyes.EyePowers", remap = false)
abstract class SupporterIdentificationRankMixin {
    /**
     * require = 1 makes loading fail if describe stops calling Rank.label, rather than silently
     * applying nothing.
     */
    @ModifyExpressionValue(
            method = "describe",
            at = @At(
                    value = "INVOKE",
                    target = "Ldev/arcana/magic/data/MagicCatalog$Rank;label()Ljava/lang/String;"),
            require = 1)
    private static String arcanaHub$hideIdentificationRank(
            String original,
            @Local(argsOnly = true) ServerPlayer viewer,
            @Local(argsOnly = true) Entity target) {
        return SupporterInspectionPrivacy.rankLabel(original, viewer, target);
    }
}
