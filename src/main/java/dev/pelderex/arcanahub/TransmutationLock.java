package dev.pelderex.arcanahub;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Disables the Alex's Mobs Transmutation Table: using the block is refused, and its menu is
 * closed if it opens anyway.
 */
@EventBusSubscriber(modid = "arcana_hub")
public final class TransmutationLock {

    /** The table's id, used for both the block and the menu type. */
    static final ResourceLocation TABLE = ResourceLocation.fromNamespaceAndPath("alexsmobs", "transmutation_table");

    private TransmutationLock() {
    }

    /**
     * Running totals since the class loaded, read only by debug().
     */
    private static int refused;
    private static int closed;

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void use(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !HubConfig.network()) {
            return;
        }
        // Matches on the registry id. When no block has that id, this never matches and nothing is
        // refused.
        if (!TABLE.equals(BuiltInRegistries.BLOCK.getKey(event.getLevel().getBlockState(event.getPos()).getBlock()))) {
            return;
        }
        // The event is both cancelled and given FAIL, so neither the block nor the held item acts.
        // HIGHEST priority makes it run ahead of normal listeners.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.FAIL);
        refused++;
        // Tell the player why nothing happened.
        player.displayClientMessage(Component.literal("The Transmutation Table is disabled on this server.")
                .withStyle(ChatFormatting.RED), true);
    }

    /**
     * Closes a Transmutation Table menu that opened despite the refused click, and logs who opened it.
     */
    @SubscribeEvent
    public static void opened(PlayerContainerEvent.Open event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !HubConfig.network()) {
            return;
        }
        MenuType<?> type;
        try {
            // getType() throws for a menu registered without a type.
            type = event.getContainer().getType();
        } catch (UnsupportedOperationException noType) {
            return; // A menu without a registered type cannot be the table's.
        }
        if (!TABLE.equals(BuiltInRegistries.MENU.getKey(type))) {
            return;
        }
        closed++;
        // Closes the menu, and the player is logged by scoreboard name.
        player.closeContainer();
        ArcanaHub.LOG.warn("[Arcana Hub] Closed a Transmutation Table menu opened by {}", player.getScoreboardName());
    }

    static String debug() {
        return "refused " + refused + ", closed " + closed;
    }
}
