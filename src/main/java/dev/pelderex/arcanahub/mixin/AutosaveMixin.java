/*
 * Wraps the saveEverything call made from tickServer so RollingChunkSaves has its autosave flag
 * set for exactly the duration of that call.
 */
package dev.pelderex.arcanahub.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.pelderex.arcanahub.RollingChunkSaves;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Marks autosave so chunk saves can be spread out (ChunkSaveMixin). */
@Mixin(MinecraftServer.class)
abstract class AutosaveMixin {
    /**
     * require = 0 lets the game start even if tickServer no longer makes this call, leaving
     * autosaves unmarked.
     */
    @WrapOperation(
            method = "tickServer",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/server/MinecraftServer;saveEverything(ZZZ)Z"),
            require = 0)
    private boolean arcanaHub$markAutosave(MinecraftServer server, boolean suppressLogs, boolean flush, boolean force,
                                       Operation<Boolean> original) {
        RollingChunkSaves.autosaving(true);
        try {
            return original.call(server, suppressLogs, flush, force);
        } finally {
            // The finally clears the flag even when saving throws, so it never stays set after the
            // call.
            RollingChunkSaves.autosaving(false);
        }
    }
}
