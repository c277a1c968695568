package dev.pelderex.arcanahub;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** Lobby-only magic and hub policy.

    Magic casting is intercepted from Arcana's own network packets. Staff can still
    cast; everyone else gets an explanatory message and no spell effect.
    Race state data is withheld in the hub. */
public final class LobbyRules {
    /**
     * Payloads are matched by fully qualified class name, so the hub has no compile-time reference
     * to Arcana. If Arcana renames these classes, the matching rule stops applying.
     */
    private static final String RACE_STATE = "dev.arcana.race.RacePackets$State";
    private static final String MAGIC_REQUEST = "dev.arcana.magic.network.MagicPackets$Request";
    private static final String FLIGHT_INPUT = "dev.arcana.magic.network.MagicPackets$FlightInput";

    /** Arcana's casting packet actions (mirrored so the hub does not depend on them). */
    private static final Set<String> CASTING = Set.of(
            "CAST_BEGIN", "CAST_HOLD", "CAST_END", "INCANTATION", "RELEASE_INCANTATION",
            "AURA_TOGGLE", "SONIC_BOOM", "SNIFF", "ARCANE_TOUCH", "SEEK_SPRING",
            "BUFF_TOGGLE", "SKILL_TOGGLE", "ARROW_TOGGLE", "FOCUS", "AWAKEN");
    /** The hotbar cast actions, allowed when a movement spell may be cast in the lobby. */
    private static final Set<String> BAR = Set.of("CAST_BEGIN", "CAST_HOLD", "CAST_END");
    /** Request actions that would edit a borrowed spell's progress. */
    private static final Set<String> LOAN_EDITS = Set.of("FORM", "ASCEND", "MASTERY_BOOK");
    /** Controls that are not magic requests: flight input and the wild shape disguise. */
    private static final Set<String> CONTROLS = Set.of(FLIGHT_INPUT,
            "dev.arcana.magic.server.WildShapeDisguisePackets$Request");
    /**
     * Each prefix ends in '.', so a class matches only inside that package or its subpackages, not
     * a sibling package that shares the prefix.
     */
    private static final String[] CONTROL_PACKAGES = {
            "dev.arcana.ability.", "dev.arcana.network.", "dev.arcana.magic.arts.",
            "dev.arcana.magic.airwalk.", "dev.arcana.magic.earthmovement.",
            "dev.arcana.magic.eyes.", "dev.arcana.magic.playersummon.",
            "dev.arcana.magic.rifttravel.", "dev.arcana.magic.rebirth.",
            "dev.arcana.magic.shield."
    };

    private static final String MENU_TAG = "arcana_hub_menu";
    private static final int MENU_SLOT = 4;
    /**
     * The last time, in epoch milliseconds, each player was told magic is sealed. Entries are
     * removed through forget.
     */
    private static final Map<UUID, Long> TOLD = new ConcurrentHashMap<>();

    private LobbyRules() {}

    /** May this player exercise Arcana even in the lobby (staff)? */
    static boolean mage(ServerPlayer player) {
        // Staff means rank DEV or higher, or permission level 4, the highest operator level.
        return Ranks.atLeast(player, Ranks.Rank.DEV) || player.hasPermissions(4);
    }

    /** Hold the race state data back while in the hub. */
    public static boolean holdBack(ServerCommonPacketListenerImpl listener, Packet<?> packet) {
        return HubConfig.hub() && packet instanceof ClientboundCustomPayloadPacket custom
                && custom.payload().getClass().getName().equals(RACE_STATE);
    }

    /** Enforce the policy on every serverbound custom payload. */
    public static boolean ignore(ServerCommonPacketListenerImpl listener, ServerboundCustomPayloadPacket packet) {
        // Only game-phase listeners carry a player, so payloads in other phases always pass.
        if (!HubConfig.hub() || !(listener instanceof ServerGamePacketListenerImpl game)) return false;
        CustomPacketPayload payload = packet.payload();
        String name = payload.getClass().getName();
        // Payloads from outside Arcana are never dropped.
        if (!name.startsWith("dev.arcana.")) return false;
        boolean blocked;
        if (name.equals(MAGIC_REQUEST)) {
            // If the action cannot be read, actionOf reports CAST_BEGIN, so the request is judged
            // as a hotbar cast.
            String action = actionOf(payload);
            // Silent Invocation is toggled through Arcana's own skill-toggle
            // request; drop that toggle so it stays enabled in the lobby.
            if (action.equals("SKILL_TOGGLE") && LobbyMagic.silent()
                    && ArcanaBridge.SILENT_INVOCATION.equals(idOf(payload))) {
                // server.execute queues the message on the server thread instead of sending it
                // from the packet handler.
                ServerPlayer player = game.player;
                player.server.execute(() -> player.displayClientMessage(
                        Component.literal("Silent Invocation stays on in the lobby.")
                                .withStyle(ChatFormatting.LIGHT_PURPLE), true));
                // This return comes before the staff check, so staff cannot turn Silent Invocation
                // off in the lobby either.
                return true;
            }
            // Like the toggle above, this applies to staff as well, because it runs before the
            // staff check.
            if (LOAN_EDITS.contains(action)
                    && LobbySupporterFlight.borrowed(game.player, idOf(payload))) {
                game.player.server.execute(() -> game.player.displayClientMessage(
                        Component.literal("Lobby flight is borrowed; its progress is kept separate from your earned spells.")
                                .withStyle(ChatFormatting.LIGHT_PURPLE), true));
                return true;
            }
            // Off-bar casting actions are always sealed; hotbar casts pass only while
            // Air Dash is free or the player may use a supporter flight spell.
            blocked = CASTING.contains(action) && (!BAR.contains(action)
                    || !LobbyMagic.active() && !LobbySupporterFlight.allows(game.player, "arcana:wind_flight")
                            && !LobbySupporterFlight.allows(game.player, "arcana:cosmic_flight"));
        } else {
            // Any class under a listed package counts as a control, even one not named in
            // CONTROLS. Cosmic flight does not reopen flight input; only wind flight does.
            blocked = CONTROLS.contains(name);
            for (String pack : CONTROL_PACKAGES) blocked |= name.startsWith(pack);
            // Players allowed wind flight may still send flight input.
            if (name.equals(FLIGHT_INPUT)
                    && LobbySupporterFlight.allows(game.player, "arcana:wind_flight")) blocked = false;
        }
        // Blocked requests from staff pass through unchanged.
        if (blocked && !mage(game.player)) {
            ServerPlayer player = game.player;
            player.server.execute(() -> tell(player));
            return true;
        }
        return false;
    }

    /**
     * Cached from the first request class seen. Only MAGIC_REQUEST payloads reach actionOf, so a
     * single class is expected. A race between threads only repeats the lookup.
     */
    private static volatile Method action;

    private static String actionOf(Object payload) {
        try {
            Method m = action;
            if (m == null) action = m = payload.getClass().getMethod("action");
            // The concatenation turns an enum result into its name, and null into "null", which is
            // in none of the action sets.
            return "" + m.invoke(payload);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return "CAST_BEGIN"; // unknown request shape: treat it as a cast
        }
    }

    private static volatile Method requestId;

    private static String idOf(Object payload) {
        try {
            Method m = requestId;
            if (m == null) requestId = m = payload.getClass().getMethod("id");
            return "" + m.invoke(payload);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // A failed lookup yields an id that never equals the Silent Invocation id.
            return "";
        }
    }

    private static void tell(ServerPlayer player) {
        long now = System.currentTimeMillis();
        Long last = TOLD.get(player.getUUID());
        // For example, if the player was told at 10000 ms, a call at 12500 is skipped and a call
        // at 13000 is shown, because 3000 is not below 3000.
        if (last != null && now - last < 3_000L) return; // do not spam the action bar
        TOLD.put(player.getUUID(), now);
        player.displayClientMessage(Component.literal(
                "Magic is sealed in the lobby, apart from its enabled movement spells. Pick a world to cast.")
                .withStyle(ChatFormatting.LIGHT_PURPLE), true);
    }

    /** Tell the player magic is sealed, sharing the 3 s rate limit. */
    public static void sealed(ServerPlayer player) {
        tell(player);
    }

    static void forget(UUID player) {
        TOLD.remove(player);
    }

    /* ---- right-clicking ---- */

    static void useItem(PlayerInteractEvent.RightClickItem event) {
        if (!HubConfig.hub() || !(event.getEntity() instanceof ServerPlayer player)) return;
        // The menu compass is checked first, so it opens the menu for staff too.
        if (isMenu(event.getItemStack())) {
            event.setCanceled(true);
            HubServer.menu(player, true);
        } else if (arcana(event.getItemStack()) && !mage(player)) {
            event.setCanceled(true);
            tell(player);
        }
    }

    static void useOnBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!HubConfig.hub() || !(event.getEntity() instanceof ServerPlayer player)) return;
        // Same order as in useItem: the menu compass first, then Arcana items.
        if (isMenu(event.getItemStack())) {
            event.setCanceled(true);
            HubServer.menu(player, true);
        } else if (arcana(event.getItemStack()) && !mage(player)) {
            event.setCanceled(true);
            tell(player);
        }
    }

    static void toss(ItemTossEvent event) {
        // After cancelling, give adds nothing while the compass is still in the inventory or on
        // the cursor.
        if (HubConfig.hub() && isMenu(event.getEntity().getItem())) {
            event.setCanceled(true);
            if (event.getPlayer() instanceof ServerPlayer player) give(player);
        }
    }

    /** Place the world menu in the centre of the hotbar, unless the player already has one. */
    static void give(ServerPlayer player) {
        // Builders do not get the menu item.
        if (HubServer.builder(player)) return;
        Inventory inventory = player.getInventory();
        // The scan covers every inventory slot, including armour and offhand.
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            if (isMenu(inventory.getItem(slot))) return;
        }
        // The cursor stack also counts, so a compass held on the cursor is not duplicated.
        if (isMenu(player.containerMenu.getCarried())) return;

        ItemStack menu = menuItem();
        // Slot 4 is the middle of hotbar slots 0 to 8. If it is occupied, the compass goes to any
        // free slot.
        if (inventory.getItem(MENU_SLOT).isEmpty()) {
            inventory.setItem(MENU_SLOT, menu);
        } else if (!inventory.add(menu)) {
            return; // Never move or drop items to make room.
        }
        // Reached only when the compass was actually placed.
        inventory.setChanged();
    }

    private static ItemStack menuItem() {
        ItemStack stack = new ItemStack(Items.COMPASS);
        stack.set(DataComponents.CUSTOM_NAME, Component.literal("Choose a World")
                .withStyle(s -> s.withColor(ChatFormatting.GOLD).withItalic(false)));
        stack.set(DataComponents.LORE, new ItemLore(List.of(
                Component.literal("Right-click to pick a world").withStyle(
                        s -> s.withColor(ChatFormatting.GRAY).withItalic(false)))));
        stack.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        CompoundTag tag = new CompoundTag();
        tag.putBoolean(MENU_TAG, true);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return stack;
    }

    static boolean isMenu(ItemStack stack) {
        // The menu is identified by its custom-data flag, not its name. A renamed menu compass
        // still counts, and a plain compass with the same name does not.
        if (stack.isEmpty() || !stack.is(Items.COMPASS)) return false;
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return data != null && data.copyTag().getBoolean(MENU_TAG);
    }

    private static boolean arcana(ItemStack stack) {
        // Any item registered under the arcana namespace counts, whatever its type.
        return !stack.isEmpty()
                && BuiltInRegistries.ITEM.getKey(stack.getItem()).getNamespace().equals("arcana");
    }

    static Component hint() {
        // Clicking the text runs /worlds, the same command named in the message.
        MutableComponent menu = Component.literal("[Choose a World]").withStyle(s -> s
                .withColor(ChatFormatting.GOLD)
                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/worlds"))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                        Component.literal("Open the world menu"))));
        return Component.literal("Right-click the compass or type /worlds to open the world menu. ")
                .withStyle(ChatFormatting.GRAY)
                .append(menu);
    }

}
