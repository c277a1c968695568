/*
 * Checks each login at the head of PlayerList.canPlayerLogin, before the vanilla checks.
 * Moderation.refusal is asked first and WorldRules.refusal only when it returned null; a non-null
 * message becomes the refusal and skips the vanilla checks, while null lets them run.
 */
package dev.pelderex.arcanahub.mixin;

import com.mojang.authlib.GameProfile;

import dev.pelderex.arcanahub.Moderation;
import dev.pelderex.arcanahub.WorldRules;

import java.net.SocketAddress;

import net.minecraft.network.chat.Component;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Refuses banned or otherwise disallowed players at login. */
@Mixin(PlayerList.class)
public abstract class LoginRefusalMixin implements Moderation.Bans {
    /**
     * require = 1 makes startup fail if this hook cannot be applied.
     */
    @Inject(method = "canPlayerLogin", at = @At("HEAD"), cancellable = true, require = 1)
    private void arcanaHub$networkBan(SocketAddress address, GameProfile profile,
                                      CallbackInfoReturnable<Component> result) {
        Component refusal = Moderation.refusal(profile);
        // The cast through Object is how the mixin reaches its target instance as PlayerList.
        if (refusal == null) refusal = WorldRules.refusal(((PlayerList) (Object) this).getServer(), profile);
        if (refusal != null) result.setReturnValue(refusal);
    }
}
