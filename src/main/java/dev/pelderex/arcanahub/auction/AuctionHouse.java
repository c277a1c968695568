package dev.pelderex.arcanahub.auction;

import com.google.gson.Gson;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import dev.pelderex.arcanahub.ArcanaBridge;
import dev.pelderex.arcanahub.ArcanaHub;
import dev.pelderex.arcanahub.HubConfig;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.item.ItemArgument;
import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The auction house: list a held stack for a price in Insight or in items,
 * browse what everyone else has up, buy, and pick up what waits for you. It
 * runs on the server: every count in these transactions is checked against
 * the stacks in this world, never taken on a client's word.
 *
 * <p>Every list, cancel, sale, claim and expiry is recorded in a monthly log
 * before the items or Insight move.
 */
public final class AuctionHouse {

    /** Feature name handed to {@link ArcanaHub#safe}. */
    public static final String FEATURE = "Auction house";

    private static final Gson GSON = new Gson();
    private static final int DEFAULT_ROWS = 7;

    /** In-memory rate stamps per player, dropped at logout. */
    private static final java.util.Map<UUID, long[]> PACE = new java.util.HashMap<>();

    /**
     * Added on top of the system clock: every deadline here is an epoch-millis
     * value and the clock is read in exactly one place, {@link #now()}.
     */
    static long clockShift = 0L;

    static long now() {
        return System.currentTimeMillis() + clockShift;
    }

    private AuctionHouse() {}

    /** Whether the house is serving: switched on AND Arcana present. */
    public static boolean enabled(MinecraftServer server) {
        return HubConfig.auction() && AuctionArcana.ready();
    }

    // ------------------------------------------------------------------
    // Commands

    public static void commands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> d = event.getDispatcher();
        d.register(Commands.literal("auction")
                .requires(s -> HubConfig.auction())
                .executes(c -> {
                    open(c.getSource().getPlayerOrException());
                    return 1;
                }));

        d.register(Commands.literal("auctionadmin")
                .requires(s -> s.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("remove")
                        .then(Commands.argument("id", LongArgumentType.longArg(1))
                                .executes(c -> remove(c.getSource(),
                                        LongArgumentType.getLong(c, "id")))))
                .then(Commands.literal("removeall")
                        .then(Commands.argument("seller", StringArgumentType.word())
                                .executes(c -> removeAll(c.getSource(),
                                        StringArgumentType.getString(c, "seller")))))
                .then(Commands.literal("listings")
                        .then(Commands.argument("seller", StringArgumentType.word())
                                .executes(c -> listings(c.getSource(),
                                        StringArgumentType.getString(c, "seller")))))
                .then(Commands.literal("blacklist")
                        .then(Commands.literal("add").then(Commands.argument("item",
                                ItemArgument.item(event.getBuildContext()))
                                .executes(c -> blacklist(c.getSource(),
                                        ItemArgument.getItem(c, "item").getItem(), true))))
                        .then(Commands.literal("remove").then(Commands.argument("item",
                                ItemArgument.item(event.getBuildContext()))
                                .executes(c -> blacklist(c.getSource(),
                                        ItemArgument.getItem(c, "item").getItem(), false))))
                        .then(Commands.literal("list").executes(c -> {
                            var list = AuctionData.get(c.getSource().getServer()).blacklist;
                            c.getSource().sendSuccess(() -> Component.literal(list.isEmpty()
                                    ? "Nothing is blacklisted."
                                    : "Blacklisted (" + list.size() + "): "
                                            + String.join(", ", list)), false);
                            return 1;
                        })))
                .then(Commands.literal("info")
                        .then(Commands.argument("id", LongArgumentType.longArg(1))
                                .executes(c -> info(c.getSource(),
                                        LongArgumentType.getLong(c, "id")))))
                .then(Commands.literal("stats").executes(c -> {
                    AuctionData data = AuctionData.get(c.getSource().getServer());
                    c.getSource().sendSuccess(() -> Component.literal(
                            "Auction house: " + data.debug()), false);
                    return 1;
                })));
    }

    /** Open the house on the player's screen, after checking the house and the client can serve it. */
    public static void open(ServerPlayer p) {
        ArcanaHub.safe(FEATURE, () -> {
            if (!enabled(p.server)) {
                p.sendSystemMessage(Component.literal("There is no auction house on this "
                        + "server.").withStyle(ChatFormatting.RED));
                return;
            }
            // A client without the view channel gets a chat message instead of a screen. send()
            // would drop the view silently.
            if (!p.connection.hasChannel(AuctionPackets.View.TYPE)) {
                p.sendSystemMessage(Component.literal("The auction house needs Arcana Hub "
                        + "1.2.1 or newer in your game: update the "
                        + "modpack.").withStyle(ChatFormatting.RED));
                return;
            }
            // Close any other open menu first.
            if (p.containerMenu != p.inventoryMenu) {
                p.closeContainer();
            }
            // Stamping the view clock on open means a view request within 350 ms of opening is
            // dropped.
            pace(p)[0] = now();
            send(p, true, AuctionPackets.BROWSE, 0, DEFAULT_ROWS, "", "", false);
        });
    }

    /** Staff command: take one listing down. */
    static int remove(CommandSourceStack source, long id) {
        MinecraftServer server = source.getServer();
        AuctionData data = AuctionData.get(server);
        AuctionData.Listing l = data.listings.get(id);
        if (l == null) {
            source.sendFailure(Component.literal("No listing " + id + "."));
            return 0;
        }
        takeDown(server, data, l, "Taken down by staff", source.getTextName());
        source.sendSuccess(() -> Component.literal("Listing " + id + " taken down; its "
                + "item waits in " + l.sellerName + "'s Collect tab."), true);
        return 1;
    }

    /** Clear every listing a seller has up. */
    static int removeAll(CommandSourceStack source, String seller) {
        MinecraftServer server = source.getServer();
        AuctionData data = AuctionData.get(server);
        int n = 0;
        // The loop iterates over a copy because takeDown() removes from the map being walked.
        for (AuctionData.Listing l : new ArrayList<>(data.listings.values())) {
            if (sellerIs(l, seller)) {
                takeDown(server, data, l, "Taken down by staff", source.getTextName());
                n++;
            }
        }
        if (n == 0) {
            source.sendFailure(Component.literal(seller + " has nothing listed."));
            return 0;
        }
        int count = n;
        source.sendSuccess(() -> Component.literal("Took down " + count + (count == 1
                ? " listing" : " listings") + " of " + seller + "; the items wait in their Collect tab."), true);
        return count;
    }

    /** A seller's listings, each with a link that suggests the takedown command. */
    static int listings(CommandSourceStack source, String seller) {
        AuctionData data = AuctionData.get(source.getServer());
        MutableComponent out = Component.literal("Listings of " + seller + ":");
        int n = 0;
        for (AuctionData.Listing l : data.listings.values()) {
            if (!sellerIs(l, seller)) continue;
            n++;
            out.append(Component.literal("\n #" + l.id + " "
                    + (l.loaded() ? describe(l.item) : "(item from a removed mod)")
                    + " for " + price(l) + " "));
            // Paste the takedown into the command box rather than running it.
            out.append(Component.literal("[take down]").withStyle(s -> s
                    .withColor(ChatFormatting.RED)
                    .withClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND,
                            "/auctionadmin remove " + l.id))
                    .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                            Component.literal("Puts /auctionadmin remove " + l.id
                                    + " in the chat box")))));
        }
        if (n == 0) {
            source.sendFailure(Component.literal(seller + " has nothing listed."));
            return 0;
        }
        source.sendSuccess(() -> out, false);
        return n;
    }

    /** By the seller's recorded name first, by UUID when given one. */
    private static boolean sellerIs(AuctionData.Listing l, String seller) {
        // Matching ignores case, so "steve" matches a recorded "Steve", and a full UUID string
        // matches too.
        return l.sellerName.equalsIgnoreCase(seller)
                || l.seller.toString().equalsIgnoreCase(seller);
    }

    /**
     * Take a listing off the house: delete it, then put its item in the
     * seller's Collect tab. Used by staff removal and blacklisting an item.
     * Safe even for an item from a mod no longer loaded, because the raw
     * data was kept.
     */
    static void takeDown(MinecraftServer server, AuctionData data,
            AuctionData.Listing l, String note, String by) {
        // Removing first, and returning when the removal finds nothing, makes this a no-op for a
        // listing that was already sold, expired or taken down.
        if (data.listings.remove(l.id) == null) return;
        // A loaded item is stored as a one-item prototype with the real count. An item from an
        // unloaded mod keeps its raw data and counts as 1.
        data.waiting(l.seller).add(new AuctionData.Waiting(data.nextId(),
                l.loaded() ? l.item.copyWithCount(1) : ItemStack.EMPTY, l.raw,
                l.loaded() ? l.item.getCount() : 1, note, now()));
        data.setDirty();
        log(server, "staff_remove", fields("id", l.id, "seller", l.seller.toString(),
                "by", by, "note", note, "item", item(server, l)));
        ServerPlayer seller = server.getPlayerList().getPlayer(l.seller);
        if (seller != null) {
            seller.sendSystemMessage(Component.literal("Staff took down your "
                    + (l.loaded() ? describe(l.item) : "listing") + ": it waits in your "
                    + "Collect tab (/auction).").withStyle(ChatFormatting.GOLD));
        }
    }

    /** The auction house blacklist: an item id that can be neither listed nor paid with. */
    static int blacklist(CommandSourceStack source, Item item, boolean add) {
        MinecraftServer server = source.getServer();
        AuctionData data = AuctionData.get(server);
        String id = BuiltInRegistries.ITEM.getKey(item).toString();
        if (!add) {
            if (!data.blacklist.remove(id)) {
                source.sendFailure(Component.literal(id + " is not blacklisted."));
                return 0;
            }
            data.setDirty();
            log(server, "blacklist_remove", fields("item", id,
                    "by", source.getTextName()));
            source.sendSuccess(() -> Component.literal(id + " can be sold at the "
                    + "auction house again."), true);
            return 1;
        }
        if (!data.blacklist.add(id)) {
            source.sendFailure(Component.literal(id + " is already blacklisted."));
            return 0;
        }
        // The id is added first and removed again when the set grows past 512, so the blacklist
        // never holds more than 512 ids.
        if (data.blacklist.size() > AuctionPackets.MAX_BLOCKED) {
            data.blacklist.remove(id);
            source.sendFailure(Component.literal("The blacklist is full (512 items)."));
            return 0;
        }
        data.setDirty();
        log(server, "blacklist_add", fields("item", id, "by", source.getTextName()));

        // Pull up what the item is already listed as, either way: as the
        // thing sold, or as what the buyer pays with. A listing paid in a
        // blacklisted item could no longer be bought.
        int pulled = 0;
        // The loop iterates over a copy for the same reason as in removeAll().
        for (AuctionData.Listing l : new ArrayList<>(data.listings.values())) {
            // A listing is pulled when it sells the item or when it asks for it as payment. The
            // payment side is a plain id string compare.
            if ((l.loaded() && l.item.is(item)) || l.priceItem.equals(id)) {
                takeDown(server, data, l, "Taken off the auction house by staff",
                        source.getTextName());
                pulled++;
            }
        }
        int count = pulled;
        source.sendSuccess(() -> Component.literal(id + " is blacklisted"
                + (count == 0 ? "." : ": " + count + (count == 1
                ? " listing was" : " listings were")
                + " taken down and returned to the sellers.")), true);
        return 1;
    }

    /**
     * Why {@code item} can be neither listed nor paid with, by the staff
     * ruling, as a sentence the player reads; null when it is allowed.
     */
    @Nullable
    static String blacklisted(MinecraftServer server, @Nullable Item item) {
        if (item == null) return null;
        return AuctionData.get(server).blacklist
                .contains(BuiltInRegistries.ITEM.getKey(item).toString())
                ? itemName(item) + " has been taken off the auction house by staff."
                : null;
    }

    /** The screen's version of {@code /auctionadmin remove}: staff only. */
    static String staffTakeDown(ServerPlayer p, long id) {
        if (!p.hasPermissions(Commands.LEVEL_GAMEMASTERS)) {
            throw new Refused("Only staff can take down someone else's listing.");
        }
        AuctionData data = AuctionData.get(p.server);
        AuctionData.Listing l = data.listings.get(id);
        if (l == null) {
            throw new Refused("That listing is gone.");
        }
        takeDown(p.server, data, l, "Taken down by staff", name(p));
        return "Taken down: " + (l.loaded() ? describe(l.item) : "the listing")
                + " went back to " + l.sellerName + "'s Collect tab.";
    }

    /** What is known about one listing, readable in-game. */
    private static int info(CommandSourceStack source, long id) {
        AuctionData.Listing l = AuctionData.get(source.getServer()).listings.get(id);
        if (l == null) {
            source.sendFailure(Component.literal("No listing " + id + "."));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("Listing " + id + ": "
                + (l.loaded() ? describe(l.item) : "(item from a removed mod)")
                + " by " + l.sellerName + " (" + l.seller + ") for " + price(l)
                + ", ends " + Instant.ofEpochMilli(l.expires) + "."), false);
        return 1;
    }

    // ------------------------------------------------------------------
    // Client requests

    /** A screen request: decided here, answered with a freshly computed view. */
    static void request(ServerPlayer p, AuctionPackets.Request r) {
        ArcanaHub.safe(FEATURE, () -> {
            // With the house off, requests go unanswered rather than refused.
            if (!enabled(p.server)) return;

            // Whatever the client sends, the tab is clamped to 0..3 and the page size to 4..8
            // rows.
            int tab = Math.clamp(r.tab(), AuctionPackets.BROWSE, AuctionPackets.SALES);
            int size = Math.clamp(r.size(), AuctionRules.PAGE_MIN, AuctionRules.PAGE_MAX);
            String search = clean(r.search());
            long now = now();
            long[] pace = pace(p);
            switch (r.op()) {
                case "view", "reload" -> {
                    boolean reload = r.op().equals("reload");
                    // Views closer than 350 ms apart, and reloads closer than 2 s apart, are
                    // dropped without an answer. The screen simply keeps what it had.
                    if (now - pace[0] < AuctionRules.VIEW_GAP_MS || (reload && now - pace[1] < AuctionRules.RELOAD_GAP_MS)) return;
                    pace[0] = now;
                    if (reload) pace[1] = now;
                    send(p, false, tab, r.page(), size, search, "", false);
                }
                case "takedown" -> {
                    // Staff only; staffTakeDown checks the permission.
                    if (now - pace[2] < AuctionRules.ACTION_GAP_MS) {
                        send(p, false, tab, r.page(), size, search, "Slow down a little.", true);
                        return;
                    }
                    pace[2] = now;
                    try {
                        send(p, false, tab, r.page(), size, search,
                                staffTakeDown(p, r.id()), false);
                    } catch (Refused no) {
                        send(p, false, tab, r.page(), size, search, no.getMessage(), true);
                    }
                }
                case "list", "cancel", "buy", "claim", "claim_all" -> {
                    if (now - pace[2] < AuctionRules.ACTION_GAP_MS) {
                        send(p, false, tab, r.page(), size, search, "Slow down a little.", true);
                        return;
                    }
                    pace[2] = now;
                    int answerTab = tab;
                    String done;
                    try {
                        standing(p);

                        done = switch (r.op()) {
                            case "list" -> list(p, r);
                            case "cancel" -> cancel(p, r.id());
                            case "buy" -> buy(p, r);
                            case "claim" -> claim(p, r.id());
                            default -> claimAll(p);
                        };
                        // Listing moves the player to the tab that shows it.
                        if (r.op().equals("list")) answerTab = AuctionPackets.MINE;
                    } catch (Refused no) {
                        send(p, false, tab, r.page(), size, search, no.getMessage(), true);
                        return;
                    }
                    // After a list, the answer moves to tab 1. Because the tab changed, the page
                    // resets to 0 and the search is cleared.
                    send(p, false, answerTab, answerTab == tab ? r.page() : 0, size,
                            answerTab == tab ? search : "", done, false);
                }
                // An unknown op gets no answer at all.
                default -> { }
            }
        });
    }

    /**
     * Rate stamps per player: last view, last reload, last action. Started
     * far in the past without overflowing the subtraction against now.
     */
    private static long[] pace(ServerPlayer p) {
        // Each stamp starts at Long.MIN_VALUE / 2 so that "now - stamp" cannot overflow. With now
        // near 1.7e12, the difference is about 4.6e18, still below Long.MAX_VALUE of about 9.2e18.
        // Starting at Long.MIN_VALUE itself would wrap negative and throttle the first request.
        return PACE.computeIfAbsent(p.getUUID(), id -> new long[] { Long.MIN_VALUE / 2,
                Long.MIN_VALUE / 2, Long.MIN_VALUE / 2 });
    }

    private static String clean(String search) {
        String s = search == null ? "" : search.strip().toLowerCase(Locale.ROOT);
        // The search is stripped and lowercased, then cut to 32 characters. matches() relies on it
        // being lowercase already.
        return s.length() > AuctionRules.SEARCH_MAX ? s.substring(0, AuctionRules.SEARCH_MAX) : s;
    }

    /**
     * Refuse a transaction while dead, outside survival or adventure,
     * combat-tagged, knocked down, imprisoned, or with another menu open.
     */
    static void standing(ServerPlayer p) {
        if (!p.isAlive() || p.isDeadOrDying()) {
            throw new Refused("Not while dead.");
        }
        if (p.isSpectator() || p.isCreative()) {
            throw new Refused("Only in survival or adventure.");
        }
        if (ArcanaBridge.combatRefusal(p) != null) {
            throw new Refused("Not while combat-tagged.");
        }
        if (AuctionArcana.knocked(p)) {
            throw new Refused("Not while knocked down.");
        }
        if (AuctionArcana.captured(p)) {
            throw new Refused("Not while imprisoned.");
        }
        // The other menu is closed here, but the request is still refused, so the player has to
        // send it again.
        if (p.containerMenu != p.inventoryMenu) {
            // Close the other menu and let the player retry.
            p.doCloseContainer();
            throw new Refused("Another menu was open: try again.");
        }
    }

    // ------------------------------------------------------------------
    // Transactions

    /** Put the named stack up for sale; the chosen count moves out of the inventory. */
    static String list(ServerPlayer p, AuctionPackets.Request r) {
        AuctionData data = AuctionData.get(p.server);
        // There are two caps: at most 10 live listings per seller, and no new listing while 120 or
        // more entries wait in Collect.
        if (data.listed(p.getUUID()) >= AuctionRules.MAX_LISTINGS) {
            throw new Refused("You already have 10 listings up.");
        }
        if (data.waiting(p.getUUID()).size() >= AuctionRules.MAX_WAITING) {
            throw new Refused("Your Collect tab is full: claim what waits there first.");
        }
        Inventory inventory = p.getInventory();
        if (r.slot() < 0 || r.slot() >= inventory.items.size()) {
            throw new Refused("Choose an item from your inventory.");
        }
        ItemStack stack = inventory.items.get(r.slot());
        // The registry id the client expected must still be in that slot. This refuses a request
        // built from a view that is now stale.
        if (stack.isEmpty() || !BuiltInRegistries.ITEM.getKey(stack.getItem()).toString()
                .equals(r.expected())) {
            throw new Refused("That slot changed: choose the item again.");
        }
        // The count must be between 1 and what the slot holds right now, whatever the client
        // claims.
        if (r.count() < 1 || r.count() > stack.getCount()) {
            throw new Refused("Choose how many to sell (1 to " + stack.getCount() + ").");
        }

        // Client or not, the server decides what may be listed.
        String reason = AuctionRules.refusal(stack);
        // The blacklist is only consulted when the general rules passed, so the player sees the
        // first reason that applies.
        if (reason == null) reason = blacklisted(p.server, stack.getItem());
        if (reason != null) {
            throw new Refused(reason);
        }
        RegistryAccess.Frozen registries = p.server.registryAccess();
        if (AuctionRules.holdsItems(stack, registries)) {
            throw new Refused("Empty it first: it holds items.");
        }
        if (AuctionRules.tooHeavy(stack, registries)) {
            throw new Refused("That item carries too much data to list.");
        }

        // Paying in items or in Insight, chosen by which field was filled.
        int insight = 0;
        int priceCount = 0;
        String priceItem = "";
        // A positive item count selects an item price. Otherwise the Insight field must be between
        // 1 and maxInsight().
        if (r.priceCount() > 0) {
            Item item = AuctionRules.priceItem(r.priceItem());
            if (item == null) {
                throw new Refused("Choose the item you want in return.");
            }
            String no = AuctionRules.priceRefusal(item, r.priceCount());
            if (no == null) no = blacklisted(p.server, item);
            if (no != null) {
                throw new Refused(no);
            }
            priceItem = BuiltInRegistries.ITEM.getKey(item).toString();
            priceCount = r.priceCount();
        } else {
            if (r.insight() < 1
                    || r.insight() > AuctionRules.maxInsight()) {
                throw new Refused(String.format(Locale.ROOT, "Set a price of 1 to %,d Insight.",
                        AuctionRules.maxInsight()));
            }
            insight = r.insight();
        }

        long now = now();
        // The listed stack is split from the server's stack; the client's
        // count was only accepted after checking it against what is here.
        long id = data.nextId();
        // The log line is written before the split, using a copy with the chosen count, so the
        // record exists before the inventory changes.
        log(p.server, "list", fields("id", id, "seller", p.getUUID().toString(),
                "sellerName", name(p), "item", stack.copyWithCount(r.count())
                        .save(registries).toString(), "insight", insight,
                "priceItem", priceItem, "priceCount", priceCount));
        // split() takes the count out of the live inventory stack and returns it as a new stack.
        // That returned stack becomes the listing's item.
        ItemStack sold = stack.split(r.count());
        inventory.setChanged();

        AuctionData.Listing listing = new AuctionData.Listing(id, p.getUUID(), name(p),
                sold, null, insight, priceItem, priceCount, now,
                now + AuctionRules.DURATION_MS);
        data.listings.put(listing.id, listing);
        data.setDirty();
        return "Listed " + describe(sold) + " for " + price(listing) + ".";
    }

    /** Call a still-live listing back; its item goes to the Collect tab if there is no room. */
    static String cancel(ServerPlayer p, long id) {
        AuctionData data = AuctionData.get(p.server);
        AuctionData.Listing l = data.listings.get(id);
        // Another player's listing gets the same answer as a missing one.
        if (l == null || !l.seller.equals(p.getUUID())) {
            throw new Refused("That listing is gone.");
        }
        log(p.server, "cancel", fields("id", id, "seller", p.getUUID().toString(),
                "item", item(p.server, l)));
        // The listing is removed before its item is returned, so a failure while delivering cannot
        // leave it both listed and returned.
        data.listings.remove(id);
        int back = deliver(p, data, l, "Taken down");
        data.setDirty();
        return back > 0
                ? "Taken down: no room for all of it, so " + back + " waits in Collect."
                : "Taken down: " + describe(l.item) + " is back in your inventory.";
    }

    /** Buy a listing: the price taken, the stack granted, the seller paid. */
    static String buy(ServerPlayer p, AuctionPackets.Request r) {
        MinecraftServer server = p.server;
        AuctionData data = AuctionData.get(server);
        AuctionData.Listing l = data.listings.get(r.id());
        // A listing whose item comes from an unloaded mod cannot be bought, and reads as gone.
        if (l == null || !l.loaded()) {
            throw new Refused("That listing is gone: someone bought it or it was taken down.");
        }
        long now = now();
        // A listing past its deadline that the sweep has not reached yet is expired here, on the
        // spot, so it can never be bought late.
        if (now >= l.expires) {
            expire(server, data, l);
            throw new Refused("That listing just ran out.");
        }
        if (l.seller.equals(p.getUUID())) {
            throw new Refused("That is your own listing.");
        }
        String barred = blacklisted(server, l.item.getItem());
        // Both the item sold and, for an item price, the item asked for must be off the blacklist.
        if (barred == null && l.forItems()) {
            barred = blacklisted(server, AuctionRules.priceItem(l.priceItem));
        }
        if (barred != null) {
            throw new Refused(barred);
        }
        // The price the screen showed is re-checked here, so a click never
        // pays a price other than the one the player saw.
        if (l.insight != r.insight() || !l.priceItem.equals(r.priceItem())
                || l.priceCount != r.priceCount()) {
            throw new Refused("That listing changed: reload and look again.");
        }
        int insight = AuctionArcana.insight(p);

        Item pay = null;
        if (l.forItems()) {
            pay = AuctionRules.priceItem(l.priceItem);
            if (pay == null || AuctionRules.priceRefusal(pay, l.priceCount) != null) {
                throw new Refused("That listing asks for something that cannot be traded.");
            }
            // The item count is verified before the listing is touched. take() throws if it still
            // comes up short, so a successful check here is what keeps that throw from firing.
            if (plainCount(p, pay) < l.priceCount) {
                throw new Refused("You need " + l.priceCount + " plain "
                        + itemName(pay) + " in your inventory.");
            }
        } else if (insight < l.insight) {
            throw new Refused(String.format(Locale.ROOT, "You need %,d Insight.", l.insight));
        }

        ServerPlayer seller = server.getPlayerList().getPlayer(l.seller);
        boolean away = seller == null;

        // An Insight price reaches the seller less the fee; an item price
        // goes whole to their Collect tab.
        long received = pay != null ? 0L : AuctionRules.received(l.insight);
        log(server, "buy", fields("id", l.id, "seller", l.seller.toString(),
                "buyer", p.getUUID().toString(), "buyerName", name(p),
                "item", item(server, l), "insight", l.insight,
                "fee", pay != null ? 0L : AuctionRules.fee(l.insight), "received", received,
                "priceItem", l.priceItem, "priceCount", l.priceCount,
                "sellerAway", away));

        // Order matters here. The log line is written and the listing is removed before anything
        // moves. Then the price is taken, the stack is granted, and the seller is paid last. A
        // second buy of the same id after this point finds no listing.
        data.listings.remove(l.id);
        if (pay != null) {
            take(p, pay, l.priceCount);
        } else {
            // The subtraction is done in long. The earlier check guarantees insight >= l.insight,
            // so the result is never negative.
            AuctionArcana.setInsight(p, (long) insight - l.insight);
        }
        int kept = give(p, data, l.item.copy(), "Bought from " + l.sellerName);
        // Paid in items, the seller's payment waits in their Collect tab like
        // anything else owed.
        if (pay != null) {
            // The prototype has count 1 and the entry carries priceCount separately, so a payment
            // larger than one stack still fits in a single Collect entry.
            data.waiting(l.seller).add(new AuctionData.Waiting(data.nextId(), new ItemStack(pay),
                    null, l.priceCount, "Paid by " + name(p) + " for " + describe(l.item), now));
        } else {
            credit(server, data, l.seller, received);
        }
        data.sold(l.seller, new AuctionData.Sale(now, l.item.copy(), name(p), l.insight,
                l.priceItem, l.priceCount, received, away));
        if (away) {
            // An offline seller gets a counter bump, which arrive() reports and clears at their
            // next login.
            data.unseen.merge(l.seller, 1, Integer::sum);
        }
        data.setDirty();

        if (seller != null) {
            seller.sendSystemMessage(Component.literal(name(p) + " bought your "
                    + describe(l.item) + (l.forItems() ? ": " + l.priceCount + " "
                    + itemName(pay) + " wait in your Collect tab (/auction)."
                    : String.format(Locale.ROOT, ": +%,d Insight (after the 5%% fee).",
                            received)))
                    .withStyle(ChatFormatting.GOLD));
        }
        return "Bought " + describe(l.item) + (kept > 0
                ? ": no room for all of it, so " + kept + " waits in Collect." : ".");
    }

    /**
     * Pay an online seller up to the Insight cap; the rest, or all of it
     * when the seller is offline, is held in the ledger.
     */
    private static void credit(MinecraftServer server, AuctionData data, UUID seller, long amount) {
        if (amount <= 0) return;
        ServerPlayer online = server.getPlayerList().getPlayer(seller);
        if (online == null) {
            data.credits.merge(seller, amount, Long::sum);
            return;
        }
        long held = AuctionArcana.insight(online);
        // Room is clamped at zero when the seller already holds more than the cap. For example,
        // with cap 1000, held 900 and 300 owed, 100 is paid now and 200 goes to the ledger.
        long room = Math.max(0, AuctionArcana.insightCap() - held);
        long given = Math.min(room, amount);
        AuctionArcana.setInsight(online, held + given);
        if (amount > given) {
            data.credits.merge(seller, amount - given, Long::sum);
        }
    }

    /** How many of {@code item} a buyer can pay with: only stacks {@link AuctionRules#plain} accepts count. */
    static int plainCount(ServerPlayer p, Item item) {
        long n = 0;
        for (ItemStack stack : p.getInventory().items) {
            if (stack.is(item) && AuctionRules.plain(stack)) n += stack.getCount();
        }
        // The sum is kept in long so many large stacks cannot overflow int, and the result is
        // capped at Integer.MAX_VALUE.
        return (int) Math.min(Integer.MAX_VALUE, n);
    }

    /**
     * Take exactly {@code count} plain matches. The count was verified before
     * the listing was touched, so a short take is a bug this refuses to
     * paper over.
     */
    private static void take(ServerPlayer p, Item item, int count) {
        int left = count;
        NonNullList<ItemStack> items = p.getInventory().items;
        // Slots are emptied in inventory order, and only stacks that plain() accepts are touched.
        for (int i = 0; i < items.size() && left > 0; i++) {
            ItemStack stack = items.get(i);
            if (stack.is(item) && AuctionRules.plain(stack)) {
                int n = Math.min(left, stack.getCount());
                stack.shrink(n);
                left -= n;
            }
        }
        // Failing loudly beats paying a seller out of a bug.
        if (left != 0) throw new IllegalStateException("Auction payment came up short by " + left);
        p.getInventory().setChanged();
    }

    /** Take one entry of your Collect tab, as much as fits. */
    static String claim(ServerPlayer p, long id) {
        AuctionData data = AuctionData.get(p.server);
        List<AuctionData.Waiting> box = data.waiting(p.getUUID());
        AuctionData.Waiting w = null;
        // The loop does not stop at a match. If an id appeared twice, the last entry would win.
        for (AuctionData.Waiting each : box) {
            if (each.id == id) w = each;
        }
        // An entry whose item comes from a mod that is no longer loaded cannot be claimed. It
        // stays in the box.
        if (w == null || !w.loaded()) {
            throw new Refused("Nothing waits under that.");
        }
        int given = hand(p, w.prototype, w.count);
        if (given == 0) {
            throw new Refused("No room in your inventory.");
        }
        w.count -= given;
        // A partly claimed entry stays in the box with its reduced count.
        if (w.count <= 0) box.remove(w);
        data.setDirty();
        log(p.server, "claim", fields("entry", id, "player", p.getUUID().toString(),
                "item", w.prototype.save(p.server.registryAccess()).toString(),
                "count", given, "left", Math.max(0, w.count)));
        return w.count > 0
                ? "Took " + given + "; " + w.count + " still wait (no more room)."
                : "Took " + given + " " + w.prototype.getHoverName().getString() + ".";
    }

    /** Take everything, for as long as the inventory will accept it. */
    static String claimAll(ServerPlayer p) {
        AuctionData data = AuctionData.get(p.server);
        List<AuctionData.Waiting> box = data.waiting(p.getUUID());
        int total = 0;
        boolean full = false;
        // The loop iterates over a copy because entries are removed from the box during it.
        for (AuctionData.Waiting w : new ArrayList<>(box)) {
            if (!w.loaded()) continue;
            int given = hand(p, w.prototype, w.count);
            total += given;
            w.count -= given;
            if (w.count <= 0) box.remove(w);
            if (given > 0) {
                log(p.server, "claim", fields("entry", w.id, "player", p.getUUID().toString(),
                        "item", w.prototype.save(p.server.registryAccess()).toString(),
                        "count", given, "left", Math.max(0, w.count)));
            }
            // The first entry that does not fit completely ends the run. Later entries are left
            // untouched.
            if (w.count > 0) {
                full = true;
                break;
            }
        }
        if (total == 0) {
            // "Nothing waits" only when the box is truly empty. A box holding only entries it
            // cannot hand out reads as no room.
            throw new Refused(box.isEmpty() ? "Nothing waits for you."
                    : "No room in your inventory.");
        }
        data.setDirty();
        return full ? "Took " + total + " items; the rest wait (no more room)."
                : "Took everything (" + total + " items).";
    }

    /** Hand up to {@code count} of a prototype to the player, returning how many it took. */
    private static int hand(ServerPlayer p, ItemStack prototype, int count) {
        int given = 0;
        // A max stack size of 0 would make every chunk empty and loop forever, so it is floored at
        // 1.
        int max = Math.max(1, prototype.getMaxStackSize());
        while (given < count) {
            // The count is handed out one stack at a time. For example, 130 with a max of 64 goes
            // in as 64, 64 and 2.
            int n = Math.min(max, count - given);
            ItemStack stack = prototype.copyWithCount(n);
            // If the inventory throws, count only what it actually took, so
            // the Collect entry is never shrunk by items that never arrived.
            try {
                p.getInventory().add(stack);
            } catch (RuntimeException failure) {
                given += n - stack.getCount();
                AuctionArcana.LOG.error("[Arcana Hub] Auction house: an inventory failed", failure);
                break;
            }
            // add() shrinks the stack by what it placed, so n minus the leftover is what actually
            // arrived.
            given += n - stack.getCount();
            // A leftover means the inventory is full. Further chunks would not fit either, so the
            // loop stops.
            if (!stack.isEmpty()) break; // added what there was room for
        }
        if (given > 0) {
            p.getInventory().setChanged();
        }
        return given;
    }

    /**
     * Give a stack: inventory first, Collect for the remainder, so a full
     * inventory never loses it. Returns how many went to Collect.
     */
    private static int give(ServerPlayer p, AuctionData data, ItemStack stack, String note) {
        int count = stack.getCount();
        // Collect keeps a one-item prototype plus a count, so one entry can hold more than a
        // stack.
        ItemStack prototype = stack.copyWithCount(1);
        int given = hand(p, prototype, count);
        int left = count - given;
        if (left > 0) {
            data.waiting(p.getUUID()).add(new AuctionData.Waiting(data.nextId(),
                    prototype, null, left, note, now()));
        }
        return left;
    }

    /**
     * Return a cancelled listing: inventory first, Collect for the rest; an
     * item from a mod no longer loaded goes to Collect whole.
     */
    private static int deliver(ServerPlayer p, AuctionData data,
            AuctionData.Listing l, String note) {
        // An item from an unloaded mod skips the inventory entirely, since there is no stack to
        // hand, and goes to Collect as its raw data.
        if (!l.loaded()) {
            data.waiting(l.seller).add(new AuctionData.Waiting(data.nextId(),
                    ItemStack.EMPTY, l.raw, 1, note, now()));
            return 1;
        }
        return give(p, data, l.item.copy(), note);
    }

    // ------------------------------------------------------------------
    // Expiry

    /** A listing not sold in time goes back to its seller's Collect tab. */
    public static void tick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Every 100 ticks is plenty for a three-day lifetime.
        if (server.getTickCount() % 100 != 0 || !HubConfig.auction()) return;
        ArcanaHub.safe(FEATURE, () -> sweep(server));
    }

    static void sweep(MinecraftServer server) {
        AuctionData data = AuctionData.get(server);
        long now = now();
        for (AuctionData.Listing l : new ArrayList<>(data.listings.values())) {
            if (now >= l.expires) expire(server, data, l);
        }
    }

    private static void expire(MinecraftServer server, AuctionData data,
            AuctionData.Listing l) {
        // Same guard as takeDown(). Expiring twice, or expiring after a takedown, changes nothing.
        if (data.listings.remove(l.id) == null) return; // already taken down
        data.waiting(l.seller).add(new AuctionData.Waiting(data.nextId(),
                l.loaded() ? l.item.copyWithCount(1) : ItemStack.EMPTY, l.raw,
                l.loaded() ? l.item.getCount() : 1, "Unsold after 3 days", now()));
        data.setDirty();
        log(server, "expire", fields("id", l.id, "seller", l.seller.toString(),
                "item", item(server, l)));
        ServerPlayer seller = server.getPlayerList().getPlayer(l.seller);
        if (seller != null) {
            seller.sendSystemMessage(Component.literal("Your " + (l.loaded()
                    ? describe(l.item) : "listing") + " did not sell in 3 days: it waits "
                    + "in your Collect tab (/auction).").withStyle(ChatFormatting.GRAY));
        }
    }

    // ------------------------------------------------------------------
    // Join and leave

    /** Refresh a renamed seller's listings, pay out held Insight, and tell them what happened while away. */
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            ArcanaHub.safe(FEATURE, () -> arrive(p));
        }
    }

    static void arrive(ServerPlayer p) {
        if (!enabled(p.server)) return;
        AuctionData data = AuctionData.get(p.server);
        UUID id = p.getUUID();

        // Bring the seller name on their listings up to date after a rename.
        for (AuctionData.Listing l : data.listings.values()) {
            // Only the display name is rewritten. The seller is matched by UUID, so a rename never
            // loses ownership.
            if (l.seller.equals(id) && !l.sellerName.equals(name(p))) {
                l.sellerName = name(p);
                data.setDirty();
            }
        }

        // Whatever the ledger collected while they were away, paid as far
        // as the Insight cap allows; the rest stays in the ledger.
        long held = data.credits.getOrDefault(id, 0L);
        long landed = 0;
        if (held > 0) {
            int has = AuctionArcana.insight(p);
            // Same cap rule as credit(). For example, with 500 in the ledger, cap 1000 and 800
            // held, 200 lands and 300 stays in the ledger.
            landed = Math.min(held, Math.max(0L, (long) AuctionArcana.insightCap() - has));
            AuctionArcana.setInsight(p, has + landed);
            if (held > landed) {
                data.credits.put(id, held - landed);
            } else {
                data.credits.remove(id);
            }
            data.setDirty();
            log(p.server, "credit", fields("player", id.toString(),
                    "insight", landed, "stillHeld", held - landed));
        }

        int sold = data.unseen.getOrDefault(id, 0);
        // Only entries whose item is loaded are counted, so the number matches what the Collect
        // tab can show.
        int waiting = (int) data.waiting(id).stream().filter(AuctionData.Waiting::loaded).count();
        if (sold > 0) {
            data.unseen.remove(id);
            data.setDirty();
        }
        if (sold > 0 || landed > 0 || waiting > 0) {
            StringBuilder line = new StringBuilder("Auction house: ");
            if (sold > 0) {
                line.append(sold).append(sold == 1 ? " item sold while you were away"
                        : " items sold while you were away");
            }
            if (landed > 0) {
                line.append(sold > 0 ? ", " : "")
                        .append(String.format(Locale.ROOT, "+%,d Insight", landed));
            }
            if (waiting > 0) {
                line.append(sold > 0 || landed > 0 ? ". " : "")
                        .append(waiting).append(waiting == 1 ? " thing waits" : " things wait")
                        .append(" in your Collect tab");
            }
            p.sendSystemMessage(Component.literal(line.append(" (/auction).").toString())
                    .withStyle(ChatFormatting.GOLD));
        }
    }

    /** The pacing stamps leave with the player; the store is saved on logout. */
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            ArcanaHub.safe(FEATURE, () -> {
                PACE.remove(p.getUUID());
                // The store is saved at each logout while the house is switched on.
                if (HubConfig.auction()) AuctionData.get(p.server).saveNow(p.server);
            });
        }
    }

    // ------------------------------------------------------------------
    // Views

    private static void send(ServerPlayer p, boolean open, int tab, int page, int size,
            String search, String notice, boolean error) {
        // A client without the view channel is sent nothing.
        if (!p.connection.hasChannel(AuctionPackets.View.TYPE)) return;
        PacketDistributor.sendToPlayer(p, view(p, open, tab, page, size, search, notice, error));
    }

    /** Compute what a player sees, fresh from the store. */
    static AuctionPackets.View view(ServerPlayer p, boolean open, int tab, int page, int size,
            String search, String notice, boolean error) {
        MinecraftServer server = p.server;
        AuctionData data = AuctionData.get(server);
        UUID id = p.getUUID();
        long now = now();

        ArrayList<AuctionPackets.Entry> entries = new ArrayList<>();
        // The start row is worked out in long, then capped at Integer.MAX_VALUE / 2, so "first +
        // size" below cannot overflow int. For example, page 3 with size 7 gives row 21, and a
        // huge page number lands on the cap.
        int first = (int) Math.min((long) Math.max(0, page) * size, Integer.MAX_VALUE / 2);
        int total;

        switch (tab) {
            case AuctionPackets.BROWSE, AuctionPackets.MINE -> {
                // Newest on top; tab 1 shows only the player's own listings,
                // tab 0 everything that matches the search.
                ArrayList<AuctionData.Listing> all = new ArrayList<>();
                for (AuctionData.Listing l : data.listings.values()) {
                    // Listings that are expired but not yet swept are hidden from every listing
                    // tab.
                    if (!l.loaded() || now >= l.expires) continue;
                    if (tab == AuctionPackets.MINE ? l.seller.equals(id) : matches(l, search)) all.add(l);
                }
                Collections.reverse(all);
                total = all.size();
                // Pull an out-of-range page back to the start of the last page. For example, 10
                // rows at size 7 make 2 pages, so first is at most 7. With no rows, pages is 1 and
                // first becomes 0.
                first = Math.min(first, Math.max(0, (pages(total, size) - 1) * size));
                for (int i = first; i < Math.min(total, first + size); i++) {
                    AuctionData.Listing l = all.get(i);
                    entries.add(new AuctionPackets.Entry(l.id, l.item.copy(), l.item.getCount(),
                            l.sellerName, online(server, l.seller), l.insight,
                            l.forItems() ? priceStack(l.priceItem) : ItemStack.EMPTY,
                            l.priceCount, Math.max(0L, l.expires - now), "",
                            l.seller.equals(id)));
                }
            }
            case AuctionPackets.COLLECT -> {
                ArrayList<AuctionData.Waiting> all = new ArrayList<>();
                for (AuctionData.Waiting w : data.waiting(id)) if (w.loaded()) all.add(w);
                Collections.reverse(all);
                total = all.size();
                first = Math.min(first, Math.max(0, (pages(total, size) - 1) * size));
                for (int i = first; i < Math.min(total, first + size); i++) {
                    AuctionData.Waiting w = all.get(i);
                    // The shown stack is capped at one full stack; the row
                    // still carries the whole count.
                    entries.add(new AuctionPackets.Entry(w.id, w.prototype.copyWithCount(
                            Math.min(w.count, w.prototype.getMaxStackSize())), w.count, "", false,
                            0, ItemStack.EMPTY, 0, Math.max(0L, now - w.time), w.note, true));
                }
            }
            default -> {
                ArrayList<AuctionData.Sale> all = new ArrayList<>(
                        data.sales.getOrDefault(id, new ArrayDeque<>()));
                total = all.size();
                first = Math.min(first, Math.max(0, (pages(total, size) - 1) * size));
                for (int i = first; i < Math.min(total, first + size); i++) {
                    AuctionData.Sale s = all.get(i);
                    // On the sales tab, the entry id is the row index rather than a listing id,
                    // and the seller's take is carried in the note field as text.
                    entries.add(new AuctionPackets.Entry(i, s.item().copy(), s.item().getCount(),
                            s.buyer(), s.away(), s.insight(),
                            s.priceCount() > 0 ? priceStack(s.priceItem()) : ItemStack.EMPTY,
                            s.priceCount(), Math.max(0L, now - s.time()),
                            String.valueOf(s.received()), true));
                }
            }
        }

        int pages = pages(total, size);
        // The page sent back comes from the clamped first row, not from the page the client asked
        // for, so the screen shows the page it actually got.
        return new AuctionPackets.View(open, tab, Math.min(first / size, pages - 1), pages,
                search, AuctionArcana.insight(p), data.listed(id),
                (int) data.waiting(id).stream().filter(AuctionData.Waiting::loaded).count(),
                notice, error, entries, p.hasPermissions(Commands.LEVEL_GAMEMASTERS),
                List.copyOf(data.blacklist));
    }

    private static int pages(int total, int size) {
        // This is ceiling division with a floor of one page. 0 rows give 1 page, 7 rows at size 7
        // give 1, and 15 rows give 3.
        return Math.max(1, (total + size - 1) / size);
    }

    /** Whether a seller is shown as online: on the server and not vanished. */
    private static boolean online(MinecraftServer server, UUID id) {
        ServerPlayer sellerPlayer = server.getPlayerList().getPlayer(id);
        // A vanished seller must not read as online.
        return sellerPlayer != null && !vanished(sellerPlayer);
    }

    // ------------------------------------------------------------------
    // The VanishMod dependency is optional, so all access is by reflection
    // and never a link against its classes: the mod being absent must
    // degrade to "nobody is vanished", not a NoClassDefFoundError.

    private static Method vanishCheck;
    private static boolean vanishLooked;

    private static boolean vanished(ServerPlayer player) {
        // The lookup runs once per server run, and its result is cached even when the class is
        // missing.
        if (!vanishLooked) {
            vanishLooked = true;
            try {
                for (Method m : Class.forName("redstonedubstep.mods.vanishmod.VanishUtil")
                        .getMethods()) {
                    // If several methods fit this shape, the last one found is used.
                    if (m.getName().equals("isVanished")
                            && java.lang.reflect.Modifier.isStatic(m.getModifiers())
                            && m.getParameterCount() == 1
                            && m.getParameterTypes()[0].isAssignableFrom(ServerPlayer.class)
                            && m.getReturnType() == boolean.class) {
                        vanishCheck = m;
                    }
                }
            } catch (ReflectiveOperationException | LinkageError absent) {
                vanishCheck = null;
            }
        }
        if (vanishCheck == null) return false;
        try {
            return (boolean) vanishCheck.invoke(null, player);
        } catch (ReflectiveOperationException | RuntimeException failure) {
            // Any failure of the call reads as not vanished.
            return false;
        }
    }

    private static boolean matches(AuctionData.Listing l, String search) {
        if (search.isEmpty()) return true;
        // The id path is matched with underscores read as spaces, so "diamond sword" finds
        // minecraft:diamond_sword. Only the path is searched, not the namespace.
        String id = BuiltInRegistries.ITEM.getKey(l.item.getItem()).getPath().replace('_', ' ');
        return l.item.getHoverName().getString().toLowerCase(Locale.ROOT).contains(search)
                || id.contains(search)
                || l.sellerName.toLowerCase(Locale.ROOT).contains(search);
    }

    private static ItemStack priceStack(String id) {
        Item item = AuctionRules.priceItem(id);
        return item == null ? ItemStack.EMPTY : new ItemStack(item);
    }

    // ------------------------------------------------------------------
    // Log and text helpers

    static String name(ServerPlayer p) {
        return p.getGameProfile().getName();
    }

    static String describe(ItemStack stack) {
        // A single item is named without a count, for example "Diamond" against "5 Diamond".
        return (stack.getCount() > 1 ? stack.getCount() + " " : "")
                + stack.getHoverName().getString();
    }

    static String itemName(Item item) {
        return new ItemStack(item).getHoverName().getString();
    }

    /** "150 Insight" or "5 Diamond": the one place a listing's price is worded. */
    static String price(AuctionData.Listing l) {
        if (!l.forItems()) {
            return String.format(Locale.ROOT, "%,d Insight", l.insight);
        }
        Item item = AuctionRules.priceItem(l.priceItem);
        return l.priceCount + " " + (item == null ? l.priceItem : itemName(item));
    }

    private static String item(MinecraftServer server, AuctionData.Listing l) {
        // The raw data is preferred, so the log can still describe an item from a mod that is no
        // longer loaded.
        return l.raw != null ? l.raw.toString()
                : l.item.save(server.registryAccess()).toString();
    }

    private static java.util.Map<String, Object> fields(Object... pairs) {
        java.util.LinkedHashMap<String, Object> out = new java.util.LinkedHashMap<>();
        // Keys and values alternate. An odd trailing key is dropped, and keys keep their call
        // order in the JSON.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            out.put(String.valueOf(pairs[i]), pairs[i + 1]);
        }
        return out;
    }

    /**
     * {@code <world>/arcana-hub/auction/log-YYYY-MM.jsonl}, UTC so the file
     * a transaction lands in never depends on where the server lives.
     */
    static Path logFile(MinecraftServer server) {
        Path dir = server.getWorldPath(LevelResource.ROOT).resolve("arcana-hub").resolve("auction");
        // YearMonth prints as yyyy-MM, for example "log-2024-03.jsonl". Taking it in UTC pins the
        // month boundary to UTC midnight.
        return dir.resolve("log-" + YearMonth.now(ZoneOffset.UTC) + ".jsonl");
    }

    private static void log(MinecraftServer server, String op,
            java.util.Map<String, Object> fields) {
        try {
            Path file = logFile(server);
            Files.createDirectories(file.getParent());
            java.util.LinkedHashMap<String, Object> line = new java.util.LinkedHashMap<>();
            // The log stamp and the monthly file read the system clock directly, so clockShift
            // moves deadlines but never log times.
            line.put("time", Instant.ofEpochMilli(System.currentTimeMillis()).toString());
            line.put("op", op);
            line.putAll(fields);
            Files.writeString(file, GSON.toJson(line) + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Exception failure) {
            // A failed write must not stop the house: the log loses a line
            // and everything still works.
            AuctionArcana.LOG.error("[Arcana Hub] Auction house: the log could not "
                    + "be written", failure);
        }
    }

    /** Debug state of the store. */
    public static Map<String, Object> debug(MinecraftServer server) {
        return AuctionData.get(server).debug();
    }

    /** The live listing with this id, if any. */
    @Nullable
    static AuctionData.Listing listing(MinecraftServer server, long id) {
        return AuctionData.get(server).listings.get(id);
    }

    /** A transaction that could not run; the message is shown to the player. */
    static final class Refused extends RuntimeException {
        Refused(String message) {
            // There is no suppression and no stack trace: a refusal is routine control flow, and
            // only its message is used.
            super(message, null, false, false);
        }
    }
}
