/*
 * Swaps the auction house's fixed listing cap, its fee, and the messages about both for per-player
 * supporter values. It also tells SupporterAuctionHooks about each listing that succeeds. In buy,
 * both fee and received are redirected to one supporter fee, so the seller's amount is always the
 * price minus that same fee. Every send of the auction screen data is preceded by the player's
 * supporter settings packet.
 */
package dev.pelderex.arcanahub.mixin;

import dev.pelderex.arcanahub.auction.AuctionHouse;
import dev.pelderex.arcanahub.auction.AuctionPackets;
import dev.pelderex.arcanahub.auction.AuctionRules;
import dev.pelderex.arcanahub.auction.SupporterAuctionHooks;
import dev.pelderex.arcanahub.supporter.SupporterAuctionPackets;
import dev.pelderex.arcanahub.supporter.SupporterBenefits;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Applies supporter listing limits and fees to the auction house. */
@Mixin(AuctionHouse.class)
public abstract class SupporterAuctionMixin {

    /**
     * Only the first occurrence of the MAX_LISTINGS constant in list is replaced. The trailing
     * player and request parameters are list's own arguments, which Mixin captures.
     */
    @ModifyConstant(method = "list", constant = @Constant(intValue = AuctionRules.MAX_LISTINGS, ordinal = 0))
    private static int arcanaHub$limit(int old, ServerPlayer player, AuctionPackets.Request req) {
        return SupporterBenefits.auction(player).maxListings();
    }

    @ModifyConstant(method = "list",
            constant = @Constant(stringValue = "You already have 10 listings up."))
    private static String arcanaHub$limitMessage(String old, ServerPlayer player,
            AuctionPackets.Request req) {
        // This message must follow the same limit as the cap above. A supporter limit of 15
        // produces "You already have 15 listings up."
        return "You already have " + SupporterBenefits.auction(player).maxListings() + " listings up.";
    }

    @ModifyConstant(method = "buy",
            constant = @Constant(stringValue = ": +%,d Insight (after the 5%% fee)."))
    private static String arcanaHub$feeMessage(String old) {
        // The fixed percentage is removed from the text because the supporter fee can differ from
        // it. The %,d placeholder stays so the amount is still formatted into the message.
        return ": +%,d Insight (after the auction fee).";
    }

    /**
     * Runs where list returns, after the new listing is added. A refused listing throws instead,
     * so listed is not called for it.
     */
    @Inject(method = "list",
            at = @At("RETURN"))
    private static void arcanaHub$listing(ServerPlayer player, AuctionPackets.Request req,
            CallbackInfoReturnable<String> out) {
        SupporterAuctionHooks.listed(player);
    }

    @Redirect(method = "buy",
            at = @At(value = "INVOKE",
                    target = "Ldev/pelderex/arcanahub/auction/AuctionRules;received(J)J"))
    private static long arcanaHub$received(long price, ServerPlayer player,
            AuctionPackets.Request req) {
        // The amount is derived through the same fee method, so the fee and the received amount
        // always agree. A negative price counts as zero before the fee is taken. For example, a
        // price of 1,000 with a fee of 50 gives 950.
        return Math.max(0L, price) - arcanaHub$fee(price, player, req);
    }

    @Redirect(method = "buy",
            at = @At(value = "INVOKE",
                    target = "Ldev/pelderex/arcanahub/auction/AuctionRules;fee(J)J"))
    private static long arcanaHub$fee(long price, ServerPlayer player,
            AuctionPackets.Request req) {
        // The fee is looked up from the calling player, the listing id carried in the request, and
        // the price.
        return SupporterAuctionHooks.fee(player, req.id(), price);
    }

    @Inject(method = "send", at = @At("HEAD"))
    private static void arcanaHub$settings(ServerPlayer player, boolean open, int tab,
            int page, int size, String search, String notice, boolean error, CallbackInfo ci) {
        // Runs at HEAD, before send's own body, on every call, whether the screen is opening or
        // only refreshing.
        SupporterAuctionPackets.send(player);
    }
}
