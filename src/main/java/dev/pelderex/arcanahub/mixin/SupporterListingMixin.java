/*
 * Adds a per-listing fee rate and an expiry setter to auction listings through the
 * SupporterListingTerms interface.
 */
package dev.pelderex.arcanahub.mixin;

import dev.pelderex.arcanahub.supporter.SupporterListingTerms;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

@Mixin(targets = "dev.pelderex.arcanahub.auction.AuctionData$Listing")
public abstract class SupporterListingMixin implements SupporterListingTerms {
    @Unique
    private int arcanaHub$feeBasisPoints = 500;

    @Shadow @Final @Mutable
    long expires;

    @Override
    public int arcanaHub$feeBasisPoints() {
        return arcanaHub$feeBasisPoints;
    }

    @Override
    public void arcanaHub$feeBasisPoints(int value) {
        // Clamped to 0 through 10,000, that is 0% to 100%; 12,000 is stored as 10,000 and -5 as 0.
        arcanaHub$feeBasisPoints = Math.clamp(value, 0, 10_000);
    }

    @Override
    public void arcanaHub$expires(long value) {
        expires = value;
    }
}
