/*
 * Hooks the cosmetic armor mod's InventoryManager, which @Pseudo allows to be absent. Its
 * NbtIo.write call in saveInventory is offered to PlayerSaves.writeFile first, and loadInventory
 * first waits through PlayerSaves.await on a key built from the player UUID.
 */
package dev.pelderex.arcanahub.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.pelderex.arcanahub.PlayerSaves;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Hands cosmetic armor writes to PlayerSaves and waits for them before loading. */
@Pseudo
@Mixin(targets = "lain.mods.cos.impl.InventoryManager")
abstract class CosmeticArmorSaveMixin {
    /**
     * require = 0 keeps startup going if saveInventory no longer makes this call.
     */
    @WrapOperation(
            method = "saveInventory",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/nbt/NbtIo;write(Lnet/minecraft/nbt/CompoundTag;Ljava/nio/file/Path;)V"),
            require = 0)
    private void arcanaHub$writeLater(CompoundTag tag, Path path, Operation<Void> original) {
        // When writeFile returns false the write runs here synchronously with the same tag and
        // path.
        if (!PlayerSaves.writeFile(tag, path))
            original.call(tag, path);
    }

    @Inject(method = "loadInventory", at = @At("HEAD"), require = 0)
    private void arcanaHub$awaitWrite(UUID uuid, @Coerce Object inventory, CallbackInfo ci) {
        // The key is the UUID's string form with .cosarmor appended; waiting at HEAD means it
        // finishes before any reading starts.
        PlayerSaves.await(uuid + ".cosarmor");
    }
}
