/*
 * Stores supporter auction data alongside the auction data. After save builds its tag,
 * SupporterAuctionHooks writes into that returned tag. After load builds its object,
 * SupporterAuctionHooks reads supporter data back from the same root tag for that object.
 */
package dev.pelderex.arcanahub.mixin;

import dev.pelderex.arcanahub.auction.SupporterAuctionHooks;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "dev.pelderex.arcanahub.auction.AuctionData")
public abstract class SupporterAuctionStorageMixin {

    @Inject(method = "save", at = @At("RETURN"))
    private void arcanaHub$save(CompoundTag root, HolderLookup.Provider provider,
            CallbackInfoReturnable<CompoundTag> out) {
        // Hooking at RETURN means the base tag is complete before the supporter data is added to
        // it.
        SupporterAuctionHooks.save(this, out.getReturnValue());
    }

    @Inject(method = "load", at = @At("RETURN"))
    private static void arcanaHub$load(CompoundTag root, HolderLookup.Provider provider,
            CallbackInfoReturnable<Object> out) {
        // The load hook is static, so it reaches the loaded object through the return value rather
        // than through this.
        SupporterAuctionHooks.load(out.getReturnValue(), root);
    }
}
