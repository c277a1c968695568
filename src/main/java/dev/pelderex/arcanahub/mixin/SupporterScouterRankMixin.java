/*
 * Filters the rank label the scouter service shows for a player through
 * SupporterInspectionPrivacy.rankLabel, the same helper the eye-power hook uses.
 */
package dev.pelderex.arcanahub.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;

import dev.pelderex.arcanahub.supporter.SupporterInspectionPrivacy;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(targets = "dev.arcana.magic.scouter.ScouterService", remap = false)
abstract class SupporterScouterRankMixin {
    /**
     * ordinal counts ServerPlayer parameters in declaration order, so the first is taken as viewer
     * and the second as target; swapping them would check privacy against the wrong player.
     */
    @ModifyExpressionValue(
            method = "player",
            at = @At(
                    value = "INVOKE",
                    target = "Ldev/arcana/magic/data/MagicCatalog$Rank;label()Ljava/lang/String;"),
            require = 1)
    private static String arcanaHub$hideScouterRank(
            String original,
            @Local(argsOnly = true, ordinal = 0) ServerPlayer viewer,
            @Local(argsOnly = true, ordinal = 1) ServerPlayer target) {
        return SupporterInspectionPrivacy.rankLabel(original, viewer, target);
    }
}
