/*
 * Keeps the client auction screen in step with the supporter settings received from the server.
 * Each tick compares the current listing limit with the one last applied. When the limit changes,
 * it relabels the five tab buttons and lays them out again from left to right. The second tab's
 * text, the sell view's labels and its received amounts all come from SupporterAuctionClient.
 */
package dev.pelderex.arcanahub.mixin;

import dev.pelderex.arcanahub.client.AuctionScreen;
import dev.pelderex.arcanahub.client.SupporterAuctionClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Adapts the auction screen to the server's supporter settings. */
@Mixin(AuctionScreen.class)
public abstract class SupporterAuctionScreenMixin {

    /**
     * Holds the limit last applied to the tab labels. Starting at -1 makes the first tick relabel
     * the tabs unless the current limit is also -1.
     */
    @Unique private int arcanaHub$shownLimit = -1;

    /**
     * This is a shadow of the screen's own tabLabel, so calls to it run through the tab hook below
     * as well.
     */
    @Shadow private String tabLabel(int tab) { throw new AssertionError(); }

    @Inject(method = "tick", at = @At("RETURN"))
    private void arcanaHub$refreshLabels(CallbackInfo ci) {
        int limit = SupporterAuctionClient.current().maxListings();
        // Nothing is rebuilt while the limit is unchanged, so the search through the screen's
        // children runs only after a change.
        if (limit == arcanaHub$shownLimit) return;
        AuctionScreen screen = (AuctionScreen) (Object) this;
        Font font = Minecraft.getInstance().font;
        String[] ids = {"browse", "mine", "sell", "collect", "sales"};
        int x = 0;
        for (int i = 0; i < ids.length; i++) {
            String id = "auction.tab." + ids[i];
            AuctionScreen.Pick button = screen.children().stream()
                    .filter(child -> child instanceof AuctionScreen.Pick pick
                            && pick.id().equals(id))
                    .map(child -> (AuctionScreen.Pick) child).findFirst().orElse(null);
            // If a tab button is missing, the pass stops without recording the limit, so the next
            // tick tries again. Buttons already moved keep their new text and position.
            if (button == null) return;
            // The layout starts where the first tab already sits. Each tab is its text width plus
            // 14 pixels wide, and the next tab starts 3 pixels after it. For example, texts 30 and
            // 40 pixels wide, starting at x 10, give tabs at 10 and 57.
            if (i == 0) x = button.getX();
            String label = tabLabel(i);
            button.setMessage(Component.literal(label));
            button.setWidth(font.width(label) + 14);
            button.setX(x);
            x += button.getWidth() + 3;
        }
        arcanaHub$shownLimit = limit;
    }

    @Inject(method = "tabLabel",
            at = @At("RETURN"), cancellable = true)
    private void arcanaHub$tab(int tab, CallbackInfoReturnable<String> out) {
        // Only index 1, which is "mine" in the id list above, passes through the supporter label.
        if (tab == 1) out.setReturnValue(SupporterAuctionClient.label(out.getReturnValue()));
    }

    @ModifyArg(method = "drawSell",
            at = @At(value = "INVOKE",
                    target = "Ldev/pelderex/arcanahub/client/HubDraw;fit(Ljava/lang/String;I)Ljava/lang/String;"),
            index = 0)
    private String arcanaHub$labels(String label) {
        // Every string that drawSell hands to HubDraw.fit is relabelled before it is fitted.
        return SupporterAuctionClient.label(label);
    }

    @Redirect(method = "drawSell",
            at = @At(value = "INVOKE",
                    target = "Ldev/pelderex/arcanahub/auction/AuctionRules;received(J)J"))
    private long arcanaHub$received(long price) {
        // The sell view shows the received amount from SupporterAuctionClient instead of
        // AuctionRules.received.
        return SupporterAuctionClient.received(price);
    }
}
