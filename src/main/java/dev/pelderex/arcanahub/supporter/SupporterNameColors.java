/*
 * Gives supporters a chosen name colour. A /namecolor command validates the colour and saves it
 * through SupporterServer, and server-side display names are recoloured from the player's current
 * entitlement. A per-tick loop keeps SHOWN as the colour last applied to each online player,
 * refreshing display and tab-list names when it changes. On any change, and otherwise every 20
 * ticks, it sends clients a snapshot of coloured players. All state belongs to the server held in
 * owner and is cleared when a different server ticks or that server stops.
 */
package dev.pelderex.arcanahub.supporter;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "arcana_hub")
public final class SupporterNameColors {
    /**
     * Colour last applied to each online player; no entry means no custom colour is shown.
     */
    private static final Map<UUID, Integer> SHOWN = new HashMap<>();
    /**
     * System.nanoTime deadline before which the player may not change colour again.
     */
    private static final Map<UUID, Long> NEXT_CHANGE = new HashMap<>();
    private static MinecraftServer owner;
    /**
     * Counter stamped on snapshots; it is reset with owner, so a new server's first snapshot
     * carries 1.
     */
    private static long sequence;

    private SupporterNameColors() {
    }

    /**
     * Yields null for no entitlement, an inactive one, no colour permission, no saved colour, or a
     * player SupporterPresentation treats as hidden. The saved colour is '#RRGGBB' as parse
     * produces it, so '#80E0A0' becomes 0x80E0A0 once substring(1) drops the '#'.
     */
    public static Integer color(ServerPlayer player) {
        SupporterEntitlement entitlement = SupporterServer.current(player).orElse(null);
        return entitlement == null || !entitlement.active() || !entitlement.customNameColors()
            || entitlement.nameColor() == null || SupporterPresentation.hidden(player)
            ? null : Integer.parseInt(entitlement.nameColor().substring(1), 16);
    }

    public static Component decorate(ServerPlayer player, Component base) {
        Integer color = color(player);
        return color == null || base == null ? base
            : apply(base, player.getGameProfile().getName(), color);
    }

    /**
     * Copies the component tree, colouring only plain-text nodes whose text is exactly the
     * username or ends with ' (username)'. A matching node is wrapped in an empty parent holding
     * its original style, so bold, click and other attributes still inherit while the new colour
     * wins. Other nodes keep their own style, and siblings are processed recursively in order.
     */
    public static Component apply(Component base, String username, int color) {
        boolean plain = base.getContents() instanceof PlainTextContents text
            && (text.text().equals(username) || text.text().endsWith(" (" + username + ")"));
        MutableComponent result = plain ? Component.empty().setStyle(base.getStyle())
            .append(base.plainCopy().setStyle(Style.EMPTY.withColor(color)))
            : base.plainCopy().setStyle(base.getStyle());
        for (Component sibling : base.getSiblings()) result.append(apply(sibling, username, color));
        return result;
    }

    /**
     * Normalises input to uppercase '#RRGGBB', or to null for reset in any letter case. Hex must
     * be '#' followed by exactly six digits. Otherwise the input must name a ChatFormatting
     * colour, not a style such as bold, and that colour's RGB is formatted as six hex digits.
     * Anything else throws IllegalArgumentException.
     */
    public static String parse(String input) {
        if (input.equalsIgnoreCase("reset")) return null;
        if (input.matches("#[a-fA-F0-9]{6}")) return input.toUpperCase(Locale.ROOT);
        ChatFormatting formatting = ChatFormatting.getByName(input);
        if (formatting == null || !formatting.isColor()) throw new IllegalArgumentException("Invalid name color");
        return String.format(Locale.ROOT, "#%06X", formatting.getColor());
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        // Without an argument the command only prints usage. A greedy argument takes the rest of
        // the line as one colour string, and suggestions are fixed examples filtered by the typed
        // prefix.
        event.getDispatcher().register(Commands.literal("namecolor").executes(context -> {
            context.getSource().sendSuccess(() -> Component.literal(
                "Use /namecolor <#RRGGBB or color name>, or /namecolor reset. Custom name colors require MVP or higher."),
                false);
            return 1;
        }).then(Commands.argument("color", StringArgumentType.greedyString()).suggests((context, builder) -> {
            for (String value : new String[] {"reset", "aqua", "gold", "green", "light_purple", "white", "yellow", "#80E0A0"}) {
                if (value.toLowerCase(Locale.ROOT).startsWith(builder.getRemainingLowerCase())) builder.suggest(value);
            }
            return builder.buildFuture();
        }).executes(context -> change(context.getSource(), StringArgumentType.getString(context, "color")))));
    }

    /**
     * Checks run in order: parse, then permission (skipped for reset, so anyone can clear a
     * colour), then cooldown, then the save request. The cooldown starts only once changeColor
     * accepts the request, so a bad input or a refused request never starts it.
     */
    private static int change(CommandSourceStack source, String input) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        String color;
        try {
            color = parse(input);
        } catch (IllegalArgumentException exception) {
            source.sendFailure(Component.literal(
                "Choose a color name such as aqua, a hex color such as #80E0A0, or reset."));
            return 0;
        }
        if (color != null && !SupporterServer.customNameColors(player)) {
            source.sendFailure(Component.literal("Custom name colors require active MVP or higher."));
            return 0;
        }
        long now = System.nanoTime();
        // Comparing the difference with zero keeps working if nanoTime wraps. A missing entry
        // defaults to now, which gives 0 and allows the change.
        if (NEXT_CHANGE.getOrDefault(player.getUUID(), now) - now > 0) {
            source.sendFailure(Component.literal("Wait a few seconds before changing your name color again."));
            return 0;
        }
        // A false return means the request was not taken. When it is taken, the callback later
        // reports whether the save succeeded and refreshes both names on success.
        if (!SupporterServer.changeColor(player, color, saved -> {
            if (saved) {
                player.refreshDisplayName();
                player.refreshTabListName();
                player.sendSystemMessage(Component.literal(color == null
                    ? "Your name color has been reset." : "Your name color has been saved across the Arcana servers.")
                    .withStyle(ChatFormatting.GREEN));
            } else player.sendSystemMessage(Component.literal(
                "Your name color could not be saved. Please try again shortly.").withStyle(ChatFormatting.RED));
        })) {
            source.sendFailure(Component.literal("Supporter settings are still syncing. Please try again shortly."));
            return 0;
        }
        // A three-second cooldown in nanoseconds, counted from acceptance rather than from
        // completion of the save.
        NEXT_CHANGE.put(player.getUUID(), now + 3_000_000_000L);
        return 1;
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // A different server instance means any stored data is stale, so every map and the
        // sequence start over.
        if (owner != server) {
            owner = server;
            SHOWN.clear();
            NEXT_CHANGE.clear();
            sequence = 0L;
        }
        boolean changed = false;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            Integer color = color(player);
            // put and remove return the prior value, so old is what was shown before this tick. A
            // difference refreshes both names and makes a snapshot due.
            Integer old = color == null ? SHOWN.remove(player.getUUID()) : SHOWN.put(player.getUUID(), color);
            if (!Objects.equals(old, color)) {
                player.refreshDisplayName();
                player.refreshTabListName();
                changed = true;
            }
        }
        // Drops players no longer online; removing a shown colour counts as a change, so clients
        // hear of it at once.
        changed |= SHOWN.keySet().removeIf(uuid -> server.getPlayerList().getPlayer(uuid) == null);
        NEXT_CHANGE.keySet().removeIf(uuid -> server.getPlayerList().getPlayer(uuid) == null);
        // Besides sending on change, a snapshot goes out every 20 ticks so that entries with short
        // leases keep being renewed.
        if (changed || server.getTickCount() % 20 == 0) send(server);
    }

    private static void send(MinecraftServer server) {
        ArrayList<SupporterColorCache.Entry> entries = new ArrayList<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            Integer color = color(player);
            // The remaining lease is capped at 2,500 ms, which also keeps it within int range
            // before the cast. Players with no colour or no lease left are omitted, and at most
            // 1024 entries are sent.
            int lease = (int) Math.min(SupporterColorCache.MAX_LEASE_MILLIS, SupporterServer.remainingLeaseMillis(player));
            if (color != null && lease > 0 && entries.size() < SupporterColorCache.MAX_PLAYERS)
                entries.add(new SupporterColorCache.Entry(player.getUUID(), color, lease));
        }
        SupporterColorPackets.Snapshot packet = new SupporterColorPackets.Snapshot(++sequence, entries);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // One packet object is shared, and only connections that registered the colour payload
            // receive it.
            if (player.connection != null && player.connection.hasChannel(SupporterColorPackets.Snapshot.TYPE))
                PacketDistributor.sendToPlayer(player, packet);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only the cooldown is dropped here; the SHOWN entry is pruned on the next tick.
        if (event.getEntity() instanceof ServerPlayer player) NEXT_CHANGE.remove(player.getUUID());
    }

    @SubscribeEvent
    public static void stop(ServerStoppingEvent event) {
        // Ignores a stop event from a server this class is not tracking.
        if (owner != event.getServer()) return;
        SHOWN.clear();
        NEXT_CHANGE.clear();
        owner = null;
        sequence = 0L;
    }
}
