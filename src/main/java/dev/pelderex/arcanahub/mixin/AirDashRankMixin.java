/*
 * Intercepts both rank checks in RankProgression: require, given a player, and canUse, given a
 * magic profile. A spell passes only when it is exempt, as a free lobby spell or one the supporter
 * grants, and ArcanaBridge.knows reports it as known; otherwise the original check runs unchanged.
 */
package dev.pelderex.arcanahub.mixin;

import dev.pelderex.arcanahub.ArcanaBridge;
import dev.pelderex.arcanahub.LobbyMagic;
import dev.pelderex.arcanahub.LobbySupporterFlight;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Lets known lobby and supporter spells skip the rank requirements. */
@Mixin(targets = "dev.arcana.magic.progression.RankProgression", remap = false)
abstract class AirDashRankMixin {
    /**
     * Cancelling the void require skips its whole rank check, so no refusal is raised for the
     * exempt spell.
     */
    @Inject(method = "require(Lnet/minecraft/server/level/ServerPlayer;Ljava/lang/String;)V", at = @At("HEAD"),
            cancellable = true, remap = false)
    private static void arcanaHub$noRank(ServerPlayer player, String spellId, CallbackInfo ci) {
        if ((LobbyMagic.free(player, spellId) || LobbySupporterFlight.allows(player, spellId)) && ArcanaBridge.knows(player, spellId))
            ci.cancel();
    }

    @Inject(method = "canUse(Ldev/arcana/magic/server/MagicProfile;Ljava/lang/String;)Z", at = @At("HEAD"),
            cancellable = true, remap = false)
    private static void arcanaHub$noRankChant(@Coerce Object profile, String chantId,
                                              CallbackInfoReturnable<Boolean> result) {
        // LobbyMagic.free gets only the chant id here, since canUse receives no player; setting
        // true cancels the original method.
        if ((LobbyMagic.free(chantId) || LobbySupporterFlight.allowsProfile(profile, chantId)) && ArcanaBridge.knows(profile, chantId))
            result.setReturnValue(true);
    }
}
