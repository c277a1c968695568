/*
 * Passes the styled names the titles class builds for chat and for the tab list through
 * SupporterRankVisibility.withoutRank, so both places show whatever that method returns for the
 * player. Each hook takes the result of a TitleStyle.name overload right after it is built, before
 * the surrounding method uses it. @Pseudo lets loading continue when the target class is absent.
 */
package dev.pelderex.arcanahub.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;

import dev.pelderex.arcanahub.supporter.SupporterRankVisibility;

import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(targets = "dev.arcana.magic.titles.PlayerTitles", remap = false)
abstract class SupporterRankVisibilityMixin {
    /**
     * Targets the overload taking rank, string, int and component; require = 1 fails loading if
     * name stops calling it. argsOnly takes the ServerPlayer parameter of the hooked method, not a
     * local.
     */
    @ModifyExpressionValue(
            method = "name",
            at = @At(
                    value = "INVOKE",
                    target = "Ldev/arcana/magic/titles/TitleStyle;name(Ldev/arcana/magic/data/MagicCatalog$Rank;Ljava/lang/String;ILnet/minecraft/network/chat/Component;)Lnet/minecraft/network/chat/MutableComponent;"),
            require = 1)
    private static MutableComponent arcanaHub$hideChatRank(
            MutableComponent original,
            @Local(argsOnly = true) ServerPlayer player) {
        return SupporterRankVisibility.withoutRank(player, original);
    }

    /**
     * The tab overload differs only by its extra List argument, so the descriptor must name it
     * exactly or the injection finds no call site.
     */
    @ModifyExpressionValue(
            method = "tabName",
            at = @At(
                    value = "INVOKE",
                    target = "Ldev/arcana/magic/titles/TitleStyle;name(Ldev/arcana/magic/data/MagicCatalog$Rank;Ljava/lang/String;ILjava/util/List;Lnet/minecraft/network/chat/Component;)Lnet/minecraft/network/chat/MutableComponent;"),
            require = 1)
    private static MutableComponent arcanaHub$hideTabRank(
            MutableComponent original,
            @Local(argsOnly = true) ServerPlayer player) {
        return SupporterRankVisibility.withoutRank(player, original);
    }
}
