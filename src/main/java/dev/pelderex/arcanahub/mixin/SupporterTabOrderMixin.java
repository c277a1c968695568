/*
 * Replaces the tab-list player ordering of the titles client with the comparator
 * SupporterPresentationClient.order builds from it.
 */
package dev.pelderex.arcanahub.mixin;

import dev.pelderex.arcanahub.client.SupporterPresentationClient;

import java.util.Comparator;

import net.minecraft.client.multiplayer.PlayerInfo;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "dev.arcana.magic.titles.client.TitlesClient", remap = false)
abstract class SupporterTabOrderMixin {
    @Shadow @Final @Mutable public static Comparator<PlayerInfo> ORDER;

    @Inject(method = "<clinit>", at = @At("TAIL"), remap = false)
    private static void arcanaHub$supporterOrder(CallbackInfo info) {
        // Runs at the end of static initialization, after ORDER holds its original comparator, so
        // order receives that value to wrap or replace.
        ORDER = SupporterPresentationClient.order(ORDER);
    }
}
