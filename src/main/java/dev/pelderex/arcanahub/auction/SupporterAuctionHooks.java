/*
 * Attaches supporter terms to auction listings, reading and writing them through a cast of
 * AuctionData.Listing to SupporterListingTerms. listed must run just after a player's new listing
 * is stored, since it takes the listing at nextId − 1 as that player's newest one. fee charges a
 * buyer using the rate stored on the listing. save and load copy that rate into and out of the
 * saved "listings" entries, matched by id, so they need data.listings already filled.
 */
package dev.pelderex.arcanahub.auction;

import dev.pelderex.arcanahub.supporter.SupporterBenefits;
import dev.pelderex.arcanahub.supporter.SupporterEntitlement;
import dev.pelderex.arcanahub.supporter.SupporterListingTerms;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;

public final class SupporterAuctionHooks {
    private SupporterAuctionHooks() {}

    public static void listed(ServerPlayer player) {
        AuctionData data = AuctionData.get(player.server);
        // Relies on nextId having just advanced past the new listing; a missing listing, or one
        // with another seller, throws instead of giving terms to the wrong listing.
        AuctionData.Listing listing = data.listings.get(data.nextId - 1L);
        if (listing == null || !listing.seller.equals(player.getUUID())) {
            throw new IllegalStateException("Missing new auction listing");
        }
        SupporterEntitlement.Auction terms = SupporterBenefits.auction(player);
        SupporterListingTerms listingTerms = (SupporterListingTerms) (Object) listing;
        listingTerms.arcanaHub$feeBasisPoints(terms.feeBasisPoints());
        // Expiry is the creation time plus whole days in ms; for example, 3 days adds 259,200,000.
        listingTerms.arcanaHub$expires(listing.created + terms.listingDays() * 86_400_000L);
    }

    public static long fee(ServerPlayer buyer, long listingId, long price) {
        AuctionData.Listing listing = AuctionData.get(buyer.server).listings.get(listingId);
        // Unknown listings fall back to 500 basis points.
        int feeBps = listing == null ? 500
            : ((SupporterListingTerms) (Object) listing).arcanaHub$feeBasisPoints();
        // A listing that no longer exists still yields a fee, using the fallback rate.
        return SupporterBenefits.fee(price, feeBps);
    }

    /**
     * Writes only into entries already in the tag's "listings" list whose id matches a live
     * listing; entries with no match are left as they are.
     */
    public static void save(Object source, CompoundTag tag) {
        AuctionData data = (AuctionData) source;
        for (Tag raw : tag.getList("listings", Tag.TAG_COMPOUND)) {
            CompoundTag saved = (CompoundTag) raw;
            AuctionData.Listing listing = data.listings.get(saved.getLong("id"));
            if (listing != null) {
                saved.putInt("supporterFeeBasisPoints",
                    ((SupporterListingTerms) (Object) listing).arcanaHub$feeBasisPoints());
            }
        }
    }

    public static void load(Object source, CompoundTag tag) {
        AuctionData data = (AuctionData) source;
        for (Tag raw : tag.getList("listings", Tag.TAG_COMPOUND)) {
            CompoundTag saved = (CompoundTag) raw;
            AuctionData.Listing listing = data.listings.get(saved.getLong("id"));
            // When the key is absent, the listing keeps whatever rate it already had.
            if (listing != null && saved.contains("supporterFeeBasisPoints", Tag.TAG_INT)) {
                ((SupporterListingTerms) (Object) listing).arcanaHub$feeBasisPoints(
                    saved.getInt("supporterFeeBasisPoints"));
            }
        }
    }
}
