/*
 * Hooks the server's permission lookup for a game profile so that a rank can raise the level it
 * reports but never lower it.
 */
package dev.pelderex.arcanahub.mixin;

import com.mojang.authlib.GameProfile;

import dev.pelderex.arcanahub.Ranks;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Raises a profile's permission level to its rank level when the rank is higher. */
@Mixin(MinecraftServer.class)
public abstract class ProfilePermissionsMixin implements Ranks.Levels {

    @Inject(method = "getProfilePermissions", at = @At("RETURN"), cancellable = true, require = 1)
    private void arcanaHub$rankLevel(GameProfile profile, CallbackInfoReturnable<Integer> cir) {
        int level = Ranks.level(profile);
        // The rank is compared with the level the server already found. A vanilla 4 with rank 2
        // stays 4, and a vanilla 0 with rank 2 becomes 2.
        if (level > cir.getReturnValueI()) cir.setReturnValue(level);
    }
}
