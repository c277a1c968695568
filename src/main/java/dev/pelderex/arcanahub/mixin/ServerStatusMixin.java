/*
 * Replaces the player list the server builds for status pings with one that NetworkStatus merges
 * from this server and the vanilla result, so pings report the players of the whole network.
 */
package dev.pelderex.arcanahub.mixin;

import dev.pelderex.arcanahub.NetworkStatus;

import net.minecraft.network.protocol.status.ServerStatus;
import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Reports the players of the whole network in the server status. */
@Mixin(MinecraftServer.class)
public abstract class ServerStatusMixin {

    @Inject(method = "buildPlayerStatus", at = @At("RETURN"), cancellable = true, require = 1)
    private void arcanaHub$wholeNetwork(CallbackInfoReturnable<ServerStatus.Players> cir) {
        // The double cast through Object is how a mixin reaches its target instance. The vanilla
        // players value is handed to merge as input rather than thrown away.
        cir.setReturnValue(NetworkStatus.merge((MinecraftServer) (Object) this, cir.getReturnValue()));
    }
}
