/*
 * Wraps the two disk steps of PlayerDataStorage.save, writing the compressed tag to a temp file
 * and swapping it into place, so PlayerSaves can take over either one; any step it declines falls
 * back to vanilla. Loading first calls PlayerSaves.await for that player, so a read cannot
 * overtake a write still pending. In save the tag write comes before the replace, so PlayerSaves
 * sees the tag before it is asked to swap the file.
 */
package dev.pelderex.arcanahub.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.pelderex.arcanahub.PlayerSaves;

import java.nio.file.Path;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.storage.PlayerDataStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Hands player file writes to PlayerSaves and waits for them before loading. */
@Mixin(PlayerDataStorage.class)
abstract class PlayerSaveMixin {
    @WrapOperation(
            method = "save",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/nbt/NbtIo;writeCompressed(Lnet/minecraft/nbt/CompoundTag;Ljava/nio/file/Path;)V"))
    private void arcanaHub$hold(CompoundTag tag, Path temp, Operation<Void> original) {
        // True means PlayerSaves has taken the tag and the temp file is not written here.
        if (!PlayerSaves.hold(tag))
            original.call(tag, temp);
    }

    @WrapOperation(
            method = "save",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/Util;safeReplaceFile(Ljava/nio/file/Path;Ljava/nio/file/Path;Ljava/nio/file/Path;)V"))
    private void arcanaHub$swap(Path file, Path temp, Path old, Operation<Void> original) {
        // False lets vanilla's safeReplaceFile move temp over file, keeping old as the backup.
        if (!PlayerSaves.write(file, temp, old))
            original.call(file, temp, old);
    }

    /** The pending key is the file name without ".dat": the player's UUID. */
    @Inject(method = "load(Lnet/minecraft/world/entity/player/Player;)Ljava/util/Optional;", at = @At("HEAD"))
    private void arcanaHub$awaitWrite(Player player, CallbackInfoReturnable<Optional<CompoundTag>> cir) {
        // Runs before any file is read, and it may hold up the loading thread until the pending
        // write ends.
        PlayerSaves.await(player.getStringUUID());
    }
}
