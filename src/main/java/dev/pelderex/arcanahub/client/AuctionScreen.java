/*
 * Drives a client-side auction screen with five tabs: four show server views cached per server
 * tab, and the Sell tab builds a listing from the player's own inventory. Views come in through
 * the constructor and accept, which store them, clear pending confirmations and may reset the sell
 * draft; init then rebuilds every button for the active tab from the cached view. Outgoing traffic
 * goes through request, which paces view requests and holds at most one for tick to send later, or
 * act, which sends buy, claim, cancel, takedown and list actions at once. Buying and staff removal
 * each need a second click inside a timed window. render queues item drawing as runnables so
 * icons, overlays and the tooltip land above the widgets.
 */
package dev.pelderex.arcanahub.client;

import dev.pelderex.arcanahub.auction.AuctionPackets;
import dev.pelderex.arcanahub.auction.AuctionPackets.Entry;
import dev.pelderex.arcanahub.auction.AuctionPackets.Request;
import dev.pelderex.arcanahub.auction.AuctionPackets.View;
import dev.pelderex.arcanahub.auction.AuctionRules;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Five tabs, one sheet: what is for sale, what is yours, where you list, what waits for you, and
 * what has sold.
 */
public final class AuctionScreen extends Screen {

    /**
     * Row height in pixels; row frames and row buttons both sit at top() plus index times this.
     */
    private static final int ROW = 22;
    private static final String[] TABS = {"Browse", "My listings", "Sell", "Collect", "Sales"};
    private static final String[] KEYS = {"browse", "mine", "sell", "collect", "sales"};
    /**
     * Server tab id for each screen tab, parallel to TABS and KEYS; -1 marks Sell, which has no
     * server view, so current() is null there and no page buttons are built.
     */
    private static final int[] SERVER = {AuctionPackets.BROWSE, AuctionPackets.MINE, -1, AuctionPackets.COLLECT, AuctionPackets.SALES};
    private static final int AWAY_GREY = 0xFF5D5766;
    /** Overlay drawn over inventory slots that cannot be listed. */
    private static final int BLOCKED = 0xA0100C16;
    /** Least gap between two paced requests. */
    private static final long PACE_MS = 450L;
    /**
     * Window after a first click on Buy or Remove during which a second click on the same entry
     * goes through.
     */
    private static final long CONFIRM_MS = 3_000L;

    /**
     * Last view received for each server tab, so switching back to a tab shows it without a new
     * request; latest is whichever view came last and supplies header data such as Insight, the
     * staff flag and the blocked list.
     */
    private final Map<Integer, View> views = new HashMap<>();
    @Nullable private View latest;
    private int tab;

    /**
     * search is the term sent with Browse requests; searchDraft is what the box holds until
     * runSearch commits it or a Browse view overwrites both.
     */
    private String search = "";
    private String searchDraft = "";

    /**
     * Shown for eight seconds after noticeAt, in red when noticeError is set.
     */
    private String notice = "";
    private boolean noticeError;
    private long noticeAt;

    /**
     * Starts well below zero so that, with a clock reading of zero or more, the first paced
     * request passes the gap check and goes out at once.
     */
    private long lastSent = -10_000L;
    /**
     * Earliest time reload accepts another press; render also counts down to it.
     */
    private long reloadReady;
    /**
     * One deadline shared by both pending confirmations below.
     */
    private long confirmUntil;
    /**
     * Entry id awaiting a second Buy click; -1 means none, and tick treats any value of zero or
     * more as pending.
     */
    private long confirm = -1L;
    private long confirmRemove = -1L;
    /** The single request held while the pace interval passes; a newer one replaces it. */
    @Nullable private Request queued;
    /** Set after a listing is sent; the next view clears the sell draft unless it reports an error. */
    private boolean awaitingList;

    // Sell draft.
    private int slot = -1;
    /**
     * True when the price is an item and count rather than Insight.
     */
    private boolean byItem;
    @Nullable private Item priceItem;
    private String amountText = "";
    private String insightText = "";
    private String itemQuery = "";
    private String priceCountText = "1";
    /**
     * Up to six price item candidates from find, in the order their buttons show them.
     */
    private List<Item> results = List.of();
    /**
     * The six price candidate buttons, cleared on each init; render enables only as many as there
     * are results.
     */
    private final List<Pick> picks = new ArrayList<>();
    /**
     * Refusal text for each of the 36 main inventory slots, null where the slot is empty or can be
     * listed; judge refills it.
     */
    private final String[] reasons = new String[36];
    /**
     * Ticks spent on the Sell tab since the last judge; it is reset to zero whenever judge runs.
     */
    private int reasonsAge;

    /**
     * Set only while Browse is built, so keyPressed can tell whether Enter is meant for the
     * search.
     */
    @Nullable private EditBox searchBox;

    /**
     * Sheet bounds, worked out in init from the window size.
     */
    private int x;
    private int y;
    private int w;
    private int h;

    /**
     * Stores the first view through take; widgets come later from init.
     */
    public AuctionScreen(View first) {
        super(Component.literal("Auction House"));
        take(first);
    }

    /** A view has arrived: keep it and redraw. */
    void accept(View view) {
        // Rebuilding after take makes the buttons match the new entries and the cleared
        // confirmations.
        take(view);
        rebuildWidgets();
    }

    private void take(View view) {
        // Each view replaces the cached one for its own tab only.
        views.put(view.tab(), view);
        latest = view;
        // A Browse view reports the term it answered, so both the committed term and the box text
        // follow it.
        if (view.tab() == AuctionPackets.BROWSE) search = searchDraft = view.search();
        // An empty notice leaves the previous one on screen.
        if (!view.notice().isEmpty()) {
            notice = view.notice();
            noticeError = view.error();
            noticeAt = Util.getMillis();
        }
        // Any view after a listing settles it, whatever tab it is for; on success the slot and
        // typed amounts are cleared, while the price mode and chosen price item stay.
        if (awaitingList) {
            awaitingList = false;
            if (!view.error()) {
                slot = -1;
                amountText = "";
                insightText = "";
            }
        }
        // Entries may have changed, so any armed confirmation is dropped.
        confirm = -1L;
        confirmRemove = -1L;
    }

    private boolean staff() {
        // False until a view has arrived.
        return latest != null && latest.staff();
    }

    private boolean blocked(Item item) {
        // Compares the item's registry key string with the latest view's blocked list; false
        // before any view.
        return latest != null && latest.blocked().contains(BuiltInRegistries.ITEM.getKey(item).toString());
    }

    @Nullable
    private View current() {
        int s = SERVER[tab];
        return s < 0 ? null : views.get(s);
    }

    private int page(int serverTab) {
        View v = views.get(serverTab);
        return v == null ? 0 : v.page();
    }

    private int rows() {
        // Rows that fit between the header and the footer, held between 4 and 7. With h = 254 on
        // Browse: (254 - 72 - 26) / 22 = 7; with h = 200 on Browse: 102 / 22 = 4.
        return Math.clamp((h - (tab == 0 ? 72 : 56) - 26) / ROW, 4, 7);
    }

    private int top() {
        // Browse reserves 16 more pixels for its search box.
        return y + (tab == 0 ? 72 : 56);
    }

    /** Send now, or hold the request until the pace interval has passed; a newer request replaces
     *  a held one. */
    private void request(Request r) {
        // With lastSent = 1000 and now = 1300 the gap is 300 ms, so the request is held and tick
        // sends it at 1450 or later.
        long now = Util.getMillis();
        if (now - lastSent >= PACE_MS) {
            lastSent = now;
            queued = null;
            AuctionClient.send(r);
        } else {
            // Only the newest held request survives; older unsent ones are dropped.
            queued = r;
        }
    }

    private void act(Request r) {
        // Actions go out at once and restart the pace interval.
        lastSent = Util.getMillis();
        // A held paced request stays queued and goes out from tick once the gap since this action
        // has passed.
        AuctionClient.send(r);
    }

    private Request action(String op, long id) {
        // Sell's -1 is raised to 0; the remaining fields carry only the entry id, with no slot,
        // item or price.
        int s = Math.max(0, SERVER[tab]);
        return new Request(op, s, page(s), rows(), s == AuctionPackets.BROWSE ? search : "", id, -1, "", 0, 0, "", 0);
    }

    private void select(int index) {
        tab = index;
        // Switching tabs drops armed confirmations.
        confirm = -1L;
        confirmRemove = -1L;
        int s = SERVER[index];
        // Only a tab never loaded is requested, on page 0; a cached tab shows its stored view with
        // no traffic.
        if (s >= 0 && !views.containsKey(s)) {
            request(Request.view("view", s, 0, rows(), s == AuctionPackets.BROWSE ? search : ""));
        }
        rebuildWidgets();
    }

    private void reload() {
        long now = Util.getMillis();
        // Presses before reloadReady are ignored; the gap is the rule's reload gap plus 150 ms.
        if (now < reloadReady) return;
        reloadReady = now + AuctionRules.RELOAD_GAP_MS + 150L;

        // From Sell, which has no view of its own, reload refreshes My listings.
        int s = SERVER[tab] < 0 ? AuctionPackets.MINE : SERVER[tab];
        // Still goes through request, so pacing applies on top of the reload gap.
        request(Request.view("reload", s, page(s), rows(), s == AuctionPackets.BROWSE ? search : ""));
    }

    private void turn(int delta) {
        int s = SERVER[tab];
        View v = views.get(s);
        // Also covers Sell, where views.get(-1) is null.
        if (v == null) return;
        // Keeps the page within 0 to pages - 1. On page 0 of 3 with delta -1, clamp(-1, 0, 2) is
        // 0, equal to the current page, so nothing is sent; pages of 0 still gives a range of just
        // 0.
        int p = Math.clamp(v.page() + delta, 0, Math.max(0, v.pages() - 1));
        if (p != v.page()) request(Request.view("view", s, p, rows(), s == AuctionPackets.BROWSE ? search : ""));
    }

    private void runSearch() {
        // The committed term changes before the reply, so other Browse requests made meanwhile
        // already use it.
        search = searchDraft.strip();
        // A new search always starts from page 0.
        request(Request.view("view", AuctionPackets.BROWSE, 0, rows(), search));
    }

    private void buy(Entry e) {
        long now = Util.getMillis();
        // A first click, a click on another entry, or a click after the window has passed only
        // arms this entry and rebuilds so its button reads Confirm.
        if (confirm != e.id() || now > confirmUntil) {
            confirm = e.id();
            confirmUntil = now + CONFIRM_MS;
            rebuildWidgets();
            return;
        }
        confirm = -1L;
        // Carries the entry's shown Insight price, price item id and price count along with its id
        // and the current Browse page.
        act(new Request("buy", AuctionPackets.BROWSE, page(AuctionPackets.BROWSE), rows(), search, e.id(), -1, "", 0, e.insight(), itemId(e.price()), e.priceCount()));
    }

    private void remove(Entry e) {
        long now = Util.getMillis();
        if (confirmRemove != e.id() || now > confirmUntil) {
            confirmRemove = e.id();
            // Arming a removal cancels any armed buy, but arming a buy leaves an armed removal in
            // place.
            confirm = -1L;
            confirmUntil = now + CONFIRM_MS;
            rebuildWidgets();
            return;
        }
        confirmRemove = -1L;
        act(new Request("takedown", AuctionPackets.BROWSE, page(AuctionPackets.BROWSE), rows(), search, e.id(), -1, "", 0, 0, "", 0));
    }

    private void say(String text, boolean error) {
        // Local notices share the server notice's display and eight-second lifetime.
        notice = text;
        noticeError = error;
        noticeAt = Util.getMillis();
    }

    @Override
    public void tick() {
        // Sends the held request once the pace gap has passed.
        if (queued != null && Util.getMillis() - lastSent >= PACE_MS) {
            Request r = queued;
            queued = null;
            lastSent = Util.getMillis();
            AuctionClient.send(r);
        }
        // Once the shared deadline passes, both confirmations lapse and the buttons go back to
        // their plain labels.
        if ((confirm >= 0 || confirmRemove >= 0) && Util.getMillis() > confirmUntil) {
            confirm = -1L;
            confirmRemove = -1L;
            rebuildWidgets();
        }
        // The counter only advances while Sell is open, because the tab test short-circuits first;
        // judge then runs every fourth tick.
        if (tab != 2 || ++reasonsAge < 4) return;
        judge();
    }

    private void judge() {
        // Reset before the player check, so a missing player still waits another four ticks.
        reasonsAge = 0;
        if (minecraft == null || minecraft.player == null) return;
        net.minecraft.core.NonNullList<ItemStack> items = minecraft.player.getInventory().items;
        // Bounded by both the array and the inventory list.
        for (int i = 0; i < reasons.length && i < items.size(); i++) {
            reasons[i] = items.get(i).isEmpty() ? null : refusal(items.get(i));
        }
    }

    protected void init() {
        // Sheet is at most 396 by 254 and leaves a 6 px margin on each side of a smaller window,
        // centred.
        w = Math.min(396, width - 12);
        h = Math.min(254, height - 12);
        x = (width - w) / 2;
        y = (height - h) / 2;
        // Old pick buttons belong to the widgets being replaced.
        picks.clear();
        searchBox = null;

        int tx = x + 12;
        for (int i = 0; i < TABS.length; i++) {
            int index = i;
            String label = tabLabel(i);
            // Each tab is as wide as its label plus 14 px, laid left to right with 3 px gaps.
            int bw = font.width(label) + 14;
            addRenderableWidget(new Pick("auction.tab." + KEYS[i], label, tx, y + 26, bw, 18, () -> tab == index, () -> select(index)));
            tx += bw + 3;
        }
        addRenderableWidget(new Pick("auction.reload", "Reload", x + w - 70, y + 6, 58, 16, () -> false, this::reload));

        // Sales, tab 4, gets no row buttons.
        switch (tab) {
            case 0 -> initBrowse();
            case 1 -> rowButtons("auction.cancel.", e -> "Take down", e -> act(action("cancel", e.id())));
            case 2 -> initSell();
            case 3 -> {
                rowButtons("auction.claim.", e -> "Claim", e -> act(action("claim", e.id())));
                addRenderableWidget(new Pick("auction.claimall", "Claim all", x + w - 92, y + h - 24, 80, 16, () -> false,
                        () -> act(action("claim_all", 0L))));
            }
            default -> {
            }
        }
        // Every tab backed by a server view gets page arrows at the footer.
        if (SERVER[tab] >= 0) {
            addRenderableWidget(new Pick("auction.page.prev", "<", x + 12, y + h - 24, 18, 16, () -> false, () -> turn(-1)));
            addRenderableWidget(new Pick("auction.page.next", ">", x + 94, y + h - 24, 18, 16, () -> false, () -> turn(1)));
        }
    }

    private String tabLabel(int i) {
        if (latest == null) return TABS[i];
        // My listings always shows its count against ten; Collect shows a count only when
        // something waits.
        if (i == 1) return TABS[i] + " " + latest.listed() + "/10";
        if (i == 3 && latest.waiting() > 0) return TABS[i] + " (" + latest.waiting() + ")";
        return TABS[i];
    }

    private void initBrowse() {
        // The box writes into searchDraft only; the term is committed by the Search button or
        // Enter.
        searchBox = box(x + 12, y + 50, 150, "Search listings", searchDraft, v -> searchDraft = v, AuctionRules.SEARCH_MAX);
        searchBox.setHint(Component.literal("Item or seller..."));
        addRenderableWidget(new Pick("auction.search", "Search", x + 166, y + 50, 54, 16, () -> false, this::runSearch));

        View v = current();
        if (v == null) return;
        // Only the rows that fit get buttons, even if the view carries more entries.
        for (int i = 0; i < Math.min(rows(), v.entries().size()); i++) {
            Entry e = v.entries().get(i);
            // Captured while building, so the Confirm label and highlight change only through a
            // rebuild.
            boolean confirming = confirm == e.id();
            Pick b = addRenderableWidget(new Pick("auction.buy." + i, e.mine() ? "Yours"
                    : confirming ? "Confirm" : "Buy",
                    x + w - 70, top() + i * ROW + 3, 58, 16, () -> confirming, () -> buy(e)));
            // The seller's own entries show Yours and cannot be bought.
            b.active = !e.mine();
            // Staff get a Remove button to the left of Buy, using the same two-click pattern.
            if (staff()) {
                boolean removing = confirmRemove == e.id();
                addRenderableWidget(new Pick("auction.remove." + i, removing ? "Sure?" : "Remove",
                        x + w - 120, top() + i * ROW + 3, 46, 16, () -> removing, () -> remove(e)));
            }
        }
    }

    /**
     * Builds one right-hand button per shown row; label and action receive that row's entry.
     */
    private void rowButtons(String id, Function<Entry, String> label, Consumer<Entry> action) {
        View v = current();
        if (v == null) return;
        for (int i = 0; i < Math.min(rows(), v.entries().size()); i++) {
            Entry e = v.entries().get(i);
            addRenderableWidget(new Pick(id + i, label.apply(e), x + w - 82, top() + i * ROW + 3, 70, 16, () -> false,
                    () -> action.accept(e)));
        }
    }

    private void initSell() {
        if (minecraft == null || minecraft.player == null) return;
        // Refreshes refusals so the grid is right the moment Sell opens.
        judge();
        int gx = x + 12;
        int gy = y + 62;
        for (int i = 0; i < 36; i++) {
            int index = i;
            int col = i % 9;
            // Slots 9 to 35 fill rows 0 to 2 and the hotbar slots 0 to 8 go on row 3 with 4 px
            // extra gap: slot 9 is row 0 column 0, slot 35 is row 2 column 8, slot 4 is row 3
            // column 4 at gy + 58.
            int row = i < 9 ? 3 : (i - 9) / 9;
            addRenderableWidget(new Pick("auction.slot." + i, "", gx + col * 18, gy + row * 18 + (i < 9 ? 4 : 0), 18, 18,
                    () -> slot == index, () -> pick(index)));
        }

        int px = x + 190;
        // Amount text is capped at six characters.
        box(px + 52, y + 84, 44, "Amount", amountText, v -> amountText = v, 6);

        addRenderableWidget(new Pick("auction.price.insight", "Insight", px, y + 106, 62, 16, () -> !byItem, () -> {
            byItem = false;
            rebuildWidgets();
        }));
        addRenderableWidget(new Pick("auction.price.item", "An item", px + 66, y + 106, 62, 16, () -> byItem, () -> {
            byItem = true;
            rebuildWidgets();
        }));

        // Insight mode shows one price box; item mode shows a search, six candidate buttons and a
        // count box.
        if (!byItem) {
            box(px, y + 128, 110, "Insight price", insightText, v -> insightText = v, 13);
        } else {
            box(px, y + 128, 128, "Price item", itemQuery, v -> {
                itemQuery = v;
                // Each keystroke refilters the candidates.
                results = find(v, this::blocked);
            }, 32).setHint(Component.literal("Search an item..."));
            // Recomputed on every build so a rebuild keeps the list in step with the stored query.
            results = find(itemQuery, this::blocked);
            for (int i = 0; i < 6; i++) {
                int index = i;
                picks.add(addRenderableWidget(new Pick("auction.pick." + i, "", px + i * 20, y + 148, 18, 18,
                        () -> index < results.size() && results.get(index) == priceItem,
                        () -> {
                            // A button past the current results does nothing.
                            if (index < results.size()) priceItem = results.get(index);
                        })));
            }
            // The count is capped at five characters of text.
            box(px + 52, y + 168, 44, "Price amount", priceCountText, v -> priceCountText = v, 5);
        }
        addRenderableWidget(new Pick("auction.list", "List it", px, y + h - 44, 74, 18, () -> false, this::list));
    }

    private EditBox box(int bx, int by, int bw, String label, String value, Consumer<String> changed, int max) {
        Box b = new Box(font, bx, by, bw, 16, label);
        b.setMaxLength(max);
        // The value is set before the responder is attached, so restoring stored text does not
        // echo back through it.
        b.setValue(value);
        b.setResponder(changed);
        return addRenderableWidget(b);
    }

    private void pick(int index) {
        if (minecraft == null || minecraft.player == null) return;
        // Choosing a slot fills Amount with the whole stack; an empty slot clears it.
        slot = index;
        ItemStack stack = minecraft.player.getInventory().items.get(index);
        amountText = stack.isEmpty() ? "" : String.valueOf(stack.getCount());
        rebuildWidgets();
    }

    private static List<Item> find(String query, Predicate<Item> blocked) {
        String q = query.strip().toLowerCase(java.util.Locale.ROOT);
        // Fewer than two characters after trimming gives no candidates.
        if (q.length() < 2) return List.of();
        ArrayList<Item> found = new ArrayList<>();
        for (Item item : BuiltInRegistries.ITEM) {
            // Skips air, items the price rules refuse at a count of one, and staff-blocked items.
            if (item == Items.AIR || AuctionRules.priceRefusal(item, 1) != null || blocked.test(item)) continue;
            String name = new ItemStack(item).getHoverName().getString().toLowerCase(java.util.Locale.ROOT);
            // Matches the display name, or the registry path with spaces read as underscores, so
            // "iron in" also matches paths containing "iron_in".
            if (name.contains(q) || BuiltInRegistries.ITEM.getKey(item).getPath().contains(q.replace(' ', '_'))) {
                found.add(item);
            }
            // Scanning stops after 60 matches, in registry order.
            if (found.size() >= 60) break;
        }
        // Names that start with the query come first, then shorter names; the sort is stable, so
        // ties keep registry order.
        found.sort(Comparator.<Item>comparingInt(item -> new ItemStack(item).getHoverName().getString()
                        .toLowerCase(java.util.Locale.ROOT).startsWith(q) ? 0 : 1)
                .thenComparingInt(item -> new ItemStack(item).getHoverName().getString().length()));
        // Only the best six are kept.
        return List.copyOf(found.subList(0, Math.min(6, found.size())));
    }

    private void list() {
        if (minecraft == null || minecraft.player == null) return;
        net.minecraft.core.NonNullList<ItemStack> items = minecraft.player.getInventory().items;
        // Checks run in order: a chosen non-empty slot, listability, amount, then price; the first
        // failure becomes a red notice.
        if (slot < 0 || slot >= items.size() || items.get(slot).isEmpty()) {
            say("Choose an item from your inventory first.", true);
            return;
        }
        ItemStack stack = items.get(slot);
        String why = refusal(stack);
        if (why != null) {
            say(why, true);
            return;
        }
        // Unreadable text gives -1, which fails the range check.
        int amount = number(amountText);
        if (amount < 1 || amount > stack.getCount()) {
            say("Amount: 1 to " + stack.getCount() + ".", true);
            return;
        }
        int insight = 0;
        int count = 0;
        String item = "";
        if (byItem) {
            if (priceItem == null) {
                say("Pick the item you want in return.", true);
                return;
            }
            count = number(priceCountText);
            String no = AuctionRules.priceRefusal(priceItem, count);
            // The staff block is checked only after the rules accept the item.
            if (no == null && blocked(priceItem)) no = "Staff have taken that item off the auction house.";
            if (no != null) {
                say(no, true);
                return;
            }
            item = itemId(new ItemStack(priceItem));
        } else {
            insight = number(insightText);
            // Insight price must be from 1 up to the rules' maximum.
            if (insight < 1 || insight > AuctionRules.maxInsight()) {
                say(String.format(java.util.Locale.ROOT, "Set a price of 1 to %,d Insight.", AuctionRules.maxInsight()), true);
                return;
            }
        }
        // Set before sending, so the reply view decides whether the draft is cleared.
        awaitingList = true;
        // The reply is asked for as My listings page 0.
        act(new Request("list", AuctionPackets.MINE, 0, rows(), "", 0L, slot, itemId(stack), amount, insight, item, count));
    }

    @Nullable
    private String refusal(ItemStack stack) {
        // Order is the shared rules, then the staff block list, then whether the stack holds
        // items; null means it may be listed.
        String why = AuctionRules.refusal(stack);
        if (why != null) return why;
        if (blocked(stack.getItem())) return "Staff have taken this item off the auction house.";
        if (minecraft != null && minecraft.level != null
                && AuctionRules.holdsItems(stack, minecraft.level.registryAccess())) {
            return "Empty it first: it holds items.";
        }
        return null;
    }

    private static int number(String text) {
        try {
            // Commas and surrounding spaces are dropped and the result held to int range: "1,500"
            // gives 1500, "99999999999" gives Integer.MAX_VALUE, and "" or "12abc" give -1.
            return Math.clamp(Long.parseLong(text.replace(",", "").strip()), Integer.MIN_VALUE, Integer.MAX_VALUE);
        } catch (NumberFormatException bad) {
            return -1;
        }
    }

    private static String itemId(ItemStack stack) {
        // An empty stack gives an empty id.
        return stack.isEmpty() ? "" : BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        // The two checked keys run the search only while the search box has focus; anything else
        // takes the default handling.
        if ((key == 257 || key == 335) && searchBox != null && searchBox.isFocused()) {
            runSearch();
            return true;
        }
        return super.keyPressed(key, scan, modifiers);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this screen is open.
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float partial) {
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partial) {
        // Order matters: dim layer, sheet and text first, then widgets from super.render, then the
        // queued item icons and the tooltip, so icons sit on top of buttons.
        g.fill(0, 0, width, height, 0xA8090710);
        HubDraw.page(g, x, y, w, h);
        HubDraw.text(g, "AUCTION HOUSE", x + 14, y + 10, 0xFFDBC18A);
        String insight = String.format(java.util.Locale.ROOT, "%,d Insight",
                latest == null ? 0 : latest.insight());
        HubDraw.text(g, insight, x + w - 78 - font.width(insight), y + 10, 0xFFB29AE8);
        // Worked out before drawing and shown after the widgets, rounded up: 1200 ms left reads
        // "wait 2s".
        long wait = reloadReady - Util.getMillis();
        // Pick buttons past the current results are turned off.
        for (Pick picked : picks) picked.active = picks.indexOf(picked) < results.size();

        // A one-slot array lets the draw helpers report the hovered stack; the last match found
        // wins.
        ItemStack[] hover = {ItemStack.EMPTY};
        List<Runnable> items = new ArrayList<>();
        if (tab == 2) {
            drawSell(g, mx, my, items, hover);
        } else {
            drawRows(g, mx, my, items, hover);
        }
        View v = current();
        if (v != null) {
            HubDraw.text(g, "Page " + (v.page() + 1) + " / " + v.pages(), x + 34, y + h - 20, 0xFF99929F);
        }
        // Collect narrows the notice further to leave room for Claim all.
        if (!notice.isEmpty() && Util.getMillis() - noticeAt < 8_000L) {
            // Sell has no page counter, so the notice starts at the left edge there.
            int nx = tab == 2 ? x + 12 : x + 120;
            HubDraw.text(g, HubDraw.fit(notice, tab == 2 ? w - 24 : w - (tab == 3 ? 236 : 140)),
                    nx, y + h - 20, noticeError ? 0xFFD58996 : 0xFF8FD18F);
        }
        super.render(g, mx, my, partial);
        if (wait > 0L) {
            HubDraw.text(g, "wait " + ((wait + 999L) / 1000L) + "s",
                    x + w - 70 - 4 - font.width("wait 2s"), y + 10, 0xFF99929F);
        }
        for (Runnable item : items) item.run();
        if (!hover[0].isEmpty()) g.renderTooltip(font, hover[0], mx, my);
    }

    private void drawRows(GuiGraphics g, int mx, int my, List<Runnable> items, ItemStack[] hover) {
        View v = current();
        if (v == null) {
            HubDraw.text(g, "Loading...", x + 16, top() + 6, 0xFF99929F);
            return;
        }
        if (v.entries().isEmpty()) {
            String empty = switch (tab) {
                case 0 -> search.isEmpty() ? "Nothing is for sale right now." : "Nothing matches \"" + search + "\".";
                case 1 -> "You have nothing up for sale. List something from the Sell tab.";
                case 3 -> "Nothing waits for you.";
                default -> "You have not sold anything yet.";
            };
            HubDraw.text(g, empty, x + 16, top() + 6, 0xFF99929F);
        }
        // Right edge for row text: room for Buy, plus Remove for staff, on Browse; a small margin
        // on Sales, which has no buttons; room for the row button elsewhere.
        int right = x + w - (tab == 0 ? (staff() ? 126 : 76) : tab == 4 ? 14 : 88);
        for (int i = 0; i < Math.min(rows(), v.entries().size()); i++) {
            Entry e = v.entries().get(i);
            int ry = top() + i * ROW;
            HubDraw.frame(g, x + 10, ry, w - 20, 20, (i % 2 == 0 ? 0xFF16131F : 0xFF1A1724), 0xFF38303F);
            ItemStack stack = e.stack();
            int ix = x + 14;
            int iy = ry + 2;
            // Counts above one get a label, shortened by compact.
            String count = e.count() > 1 ? compact(e.count()) : null;
            items.add(() -> {
                g.renderItem(stack, ix, iy);
                g.renderItemDecorations(font, stack, ix, iy, count);
            });
            if (inside(mx, my, ix, iy, 16, 16)) hover[0] = stack;

            String name = (e.count() > 1 ? e.count() + " " : "") + stack.getHoverName().getString();
            String priceText = price(e);
            // Name and second line are cut to leave room for the price at the right.
            int priceWidth = font.width(priceText) + (e.price().isEmpty() ? 0 : 18);
            HubDraw.text(g, HubDraw.fit(name, right - priceWidth - 8 - (x + 36)), x + 36, ry + 2, 0xFFE4DDD3);

            switch (tab) {
                case 0 -> {
                    // Seller's online dot; grey while they are away.
                    g.fill(x + 36, ry + 13, x + 40, ry + 17, e.online() ? 0xFF8FD18F : AWAY_GREY);
                    // Browse's second line names the seller, whether they are away, and the time
                    // left.
                    String second = e.who() + (e.online() ? "" : " (away)") + "  ·  " + time(e.time()) + " left";
                    HubDraw.text(g, HubDraw.fit(second, right - priceWidth - 8 - (x + 44)), x + 44, ry + 11, 0xFF99929F);
                }
                case 1 -> HubDraw.text(g, time(e.time()) + " left", x + 36, ry + 11, 0xFF99929F);
                case 3 -> HubDraw.text(g, HubDraw.fit(e.note() + "  ·  " + time(e.time()) + " ago",
                        right - (x + 36) - 8), x + 36, ry + 11, 0xFF99929F);
                default -> {
                    // On Sales, the entry's online flag adds a note to the line rather than
                    // drawing a dot.
                    String second = "to " + e.who() + "  ·  " + time(e.time()) + " ago"
                            + (e.online() ? "  ·  while you were away" : "");
                    HubDraw.text(g, HubDraw.fit(second, right - priceWidth - 8 - (x + 36)), x + 36, ry + 11, 0xFF99929F);
                }
            }

            // Collect rows draw no price.
            if (tab != 3) {
                int px = right - priceWidth;
                if (!e.price().isEmpty()) {
                    ItemStack price = e.price();
                    items.add(() -> g.renderItem(price, px, ry + 2));
                    if (inside(mx, my, px, ry + 2, 16, 16)) hover[0] = price;
                    HubDraw.text(g, priceText, px + 18, ry + 6, 0xFFDBC18A);
                } else {
                    HubDraw.text(g, priceText, px, ry + 6, 0xFFDBC18A);
                }
            }
        }
    }

    private String price(Entry e) {
        if (tab == 4) {
            // On Sales, the note is read as the Insight received; unreadable or negative values
            // show as zero, so a note of "1,900" shows "+1,900 Insight".
            long received = number(e.note());
            return e.priceCount() > 0 ? "x" + e.priceCount() + " in Collect"
                    : String.format(java.util.Locale.ROOT, "+%,d Insight", Math.max(0L, received));
        }
        // Elsewhere an item price shows its count, such as "x4", and an Insight price shows
        // grouped digits, such as "12,000 Insight".
        return e.priceCount() > 0 ? "x" + e.priceCount()
                : String.format(java.util.Locale.ROOT, "%,d Insight", e.insight());
    }

    private void drawSell(GuiGraphics g, int mx, int my, List<Runnable> items, ItemStack[] hover) {
        if (minecraft == null || minecraft.player == null) return;
        net.minecraft.core.NonNullList<ItemStack> inventory = minecraft.player.getInventory().items;
        int gx = x + 12;
        int gy = y + 62;

        HubDraw.text(g, "Your inventory: pick what to sell", gx, y + 50, 0xFF99929F);
        // Same grid as initSell, one pixel inside each slot button.
        for (int i = 0; i < 36; i++) {
            ItemStack stack = inventory.get(i);
            int col = i % 9;
            int row = i < 9 ? 3 : (i - 9) / 9;
            int sx = gx + col * 18 + 1;
            int sy = gy + row * 18 + (i < 9 ? 4 : 0) + 1;
            if (!stack.isEmpty()) {
                boolean blocked = reasons[i] != null;
                items.add(() -> {
                    g.renderItem(stack, sx, sy);
                    g.renderItemDecorations(font, stack, sx, sy);
                    if (blocked) {
                        // Past the item layers, or this vanishes on the very slots it marks.
                        g.pose().pushPose();
                        g.pose().translate(0.0F, 0.0F, 300.0F);
                        g.fill(sx, sy, sx + 16, sy + 16, BLOCKED);
                        g.pose().popPose();
                    }
                });
                if (inside(mx, my, sx, sy, 16, 16)) hover[0] = stack;
            }
        }

        int px = x + 190;
        int pw = w - 202;
        // Guarded so an unchosen or out-of-range slot counts as nothing chosen.
        ItemStack chosen = slot >= 0 && slot < inventory.size() ? inventory.get(slot) : ItemStack.EMPTY;
        if (chosen.isEmpty()) {
            drawWrapped(g, "Choose an item on the left.", px, y + 56, pw, 0xFF99929F, 2);
        } else {
            items.add(() -> {
                g.renderItem(chosen, px, y + 54);
                g.renderItemDecorations(font, chosen, px, y + 54);
            });
            HubDraw.text(g, HubDraw.fit(chosen.getHoverName().getString(), pw - 22), px + 20, y + 54, 0xFFE4DDD3);
            String why = reasons[slot];
            // The refusal reason wraps onto at most two lines.
            drawWrapped(g, why != null ? why : "You have " + chosen.getCount() + ".",
                    px + 20, y + 64, pw - 22, why != null ? 0xFFD58996 : 0xFF99929F, 2);
        }
        HubDraw.text(g, "Amount", px, y + 88, 0xFFE4DDD3);

        if (!byItem) {
            // A positive typed price previews what the seller receives; otherwise a hint shows.
            int asked = number(insightText);
            HubDraw.text(g, asked > 0 ? HubDraw.fit(String.format(java.util.Locale.ROOT, "You get %,d (5%% fee)",
                    AuctionRules.received(asked)), pw) : "Insight for the whole amount.", px, y + 150, 0xFF99929F);
        } else {
            for (int i = 0; i < results.size() && i < 6; i++) {
                ItemStack shown = new ItemStack(results.get(i));
                int sx = px + i * 20 + 1;
                int sy = y + 149;
                items.add(() -> g.renderItem(shown, sx, sy));
                if (inside(mx, my, sx, sy, 16, 16)) hover[0] = shown;
            }
            // The hint says whether the query is too short or simply matched nothing.
            if (results.isEmpty()) {
                HubDraw.text(g, itemQuery.strip().length() < 2 ? "Type at least 2 letters." : "No item matches.",
                        px, y + 152, 0xFF99929F);
            }
            HubDraw.text(g, "Amount", px, y + 172, 0xFFE4DDD3);
            HubDraw.text(g, priceItem == null ? "Pick one above."
                            : HubDraw.fit("Wanted: " + new ItemStack(priceItem).getHoverName().getString(), pw),
                    px, y + 188, priceItem == null ? 0xFF99929F : 0xFFDBC18A);
            // Only shown when the sheet is tall enough for one more line.
            if (h >= 252) {
                HubDraw.text(g, HubDraw.fit("Paid with plain items only.", pw), px, y + 199, 0xFF99929F);
            }
        }

        // Current listing count against ten, beside the List it button.
        HubDraw.text(g, HubDraw.fit((latest == null ? 0 : latest.listed()) + "/10 up  ·  3 days", pw - 80),
                px + 80, y + h - 39, 0xFF99929F);
        drawWrapped(g, "Never sold: eyes, God spell books, Soul Prisms, "
                + "Race Picking Tokens, anything holding items.", gx, gy + 84, 162, 0xFF99929F, 3);
    }

    private static boolean inside(int mx, int my, int x, int y, int w, int h) {
        // Half-open box: the right and bottom edges are outside.
        return mx >= x && my >= y && mx < x + w && my < y + h;
    }

    private static int drawWrapped(GuiGraphics g, String value, int x, int y, int width, int color, int maxLines) {
        int count = 0;
        Font font = Minecraft.getInstance().font;
        for (net.minecraft.util.FormattedCharSequence line
                : font.split(Component.literal(value), width)) {
            // Lines beyond maxLines are dropped; with a limit of 2, the third line breaks the
            // loop.
            if (count++ >= maxLines) break;
            g.drawString(font, line, x, y, color, false);
            y += 11;
        }
        // Returns the y just below the last line drawn, each line taking 11 px.
        return y;
    }

    /** A button with an id for lookups, a selected state and an animated hover. */
    public static final class Pick extends Button {
        private final String id;
        private final BooleanSupplier selected;
        /**
         * Hover amount eased between 0 and 1 each frame.
         */
        private double hover;
        /**
         * Time of the last frame, used for the easing step.
         */
        private long frame = System.nanoTime();

        Pick(String id, String label, int x, int y, int w, int h, BooleanSupplier selected, Runnable action) {
            super(x, y, w, h, Component.literal(label), button -> action.run(), DEFAULT_NARRATION);
            this.id = id;
            this.selected = selected;
        }

        public String id() {
            return id;
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mx, int my, float partial) {
            long now = System.nanoTime();
            // Frame time is capped at 0.1 s so a long pause cannot jump the animation.
            double dt = Math.min(0.1, (now - frame) / 1_000_000_000.0);
            frame = now;
            // Moves hover toward 1 while active and hovered or focused, else toward 0, by 1 -
            // e^(-15 dt); at dt = 0.05 that is about 0.53, roughly half the distance per frame.
            hover += (((active && isHoveredOrFocused()) ? 1 : 0) - hover) * (1.0 - Math.exp(-dt * 15.0));

            boolean picked = selected.getAsBoolean();
            int border = picked ? 0xFFDBC18A : hover > 0.1 ? 0xFFB29AE8 : 0xFF38303F;
            int fill = picked ? 0xFF30263E
                    : 0xFF000000 | ((int) (27 + hover * 13) << 16) | ((int) (24 + hover * 9) << 8) | (int) (39 + hover * 17);
            HubDraw.frame(g, getX(), getY(), width, height, fill, active ? border : 0xFF292532);
            // Selected buttons get a bar on the left edge.
            if (picked) g.fill(getX(), getY() + 3, getX() + 2, getY() + height - 3, 0xFFDBC18A);
            if (hover > 0.02) {
                // An underline grows across the button with hover.
                g.fill(getX() + 3, getY() + height - 2, getX() + 3 + (int) ((width - 6) * hover), getY() + height - 1,
                        0xFFB29AE8);
            }
            Font font = Minecraft.getInstance().font;
            // The label is cut to the width minus 8 px.
            String label = HubDraw.fit(getMessage().getString(), width - 8);
            g.drawCenteredString(font, label, getX() + width / 2, getY() + (height - 8) / 2,
                    active ? 0xFFE4DDD3 : 0xFF716B7C);
        }
    }

    /**
     * A text box whose label doubles as its id, exposed for lookups.
     */
    public static final class Box extends EditBox {
        private final String id;

        Box(Font font, int x, int y, int w, int h, String id) {
            super(font, x, y, w, h, Component.literal(id));
            this.id = id;
        }

        public String id() {
            return id;
        }
    }

    private static String compact(int n) {
        // From 10,000 counts read in whole thousands, rounded down: 12,345 gives "12k", while
        // 9,999 stays "9999".
        return n >= 10_000 ? (n / 1000) + "k" : String.valueOf(n);
    }

    private static String time(long ms) {
        // Negative times count as zero. 90,061,000 ms is 1501 minutes, 25 hours, 1 day, shown as
        // "1d 1h"; anything under a minute shows "<1m".
        long minutes = Math.max(0L, ms) / 60_000L;
        long hours = minutes / 60L;
        long days = hours / 24L;
        if (days > 0L) return days + "d " + (hours % 24L) + "h";
        if (hours > 0L) return hours + "h " + (minutes % 60L) + "m";
        return minutes > 0L ? minutes + "m" : "<1m";
    }

    public Map<String, Object> debug() {
        // Ordered snapshot of screen state: tab, notice, sell draft, reload wait, figures from the
        // latest view, and the entries of the current tab's view when there is one.
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        out.put("tab", KEYS[tab]);
        out.put("notice", notice);
        out.put("noticeError", noticeError);
        out.put("slot", slot);
        out.put("byItem", byItem);
        out.put("priceItem", priceItem == null ? "" : BuiltInRegistries.ITEM.getKey(priceItem).toString());
        out.put("results", results.stream().map(item -> BuiltInRegistries.ITEM.getKey(item).toString()).toList());
        out.put("reloadWaitMs", Math.max(0L, reloadReady - Util.getMillis()));
        if (latest != null) {
            out.put("insight", latest.insight());
            out.put("listed", latest.listed());
            out.put("waiting", latest.waiting());
            out.put("staff", latest.staff());
            out.put("blocked", latest.blocked());
        }
        out.put("confirmRemove", confirmRemove);
        View v = current();
        if (v != null) {
            out.put("page", v.page());
            out.put("pages", v.pages());
            out.put("entries", v.entries().stream().<Map<String, Object>>map(e -> {
                LinkedHashMap<String, Object> m = new LinkedHashMap<>();
                m.put("id", e.id());
                m.put("item", itemId(e.stack()));
                m.put("count", e.count());
                m.put("who", e.who());
                m.put("online", e.online());
                m.put("insight", e.insight());
                m.put("price", itemId(e.price()));
                m.put("priceCount", e.priceCount());
                m.put("note", e.note());
                m.put("mine", e.mine());
                return m;
            }).toList());
        }
        return out;
    }
}
