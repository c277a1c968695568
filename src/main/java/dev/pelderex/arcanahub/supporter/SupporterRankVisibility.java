/*
 * Lets a player hide their supporter rank with /hiderank and applies that choice when names are
 * built. A player is eligible only while SupporterServer reports an active entitlement that has a
 * rank. The stored flag takes effect only while the player is eligible, so a lapsed supporter
 * shows their rank again without the preference being cleared. The command toggles the preference
 * or sets it on or off, refreshes the tab name and reports the result.
 */
package dev.pelderex.arcanahub.supporter;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

@EventBusSubscriber(modid = "arcana_hub")
public final class SupporterRankVisibility {
    private SupporterRankVisibility() {}

    public static boolean eligible(ServerPlayer player) {
        return SupporterServer.current(player)
                .filter(value -> value.active() && value.rank() != null).isPresent();
    }

    public static boolean hidden(ServerPlayer player) {
        return eligible(player) && SupporterRankPreferences.get(player.getServer()).hidden(player.getUUID());
    }

    /** Drops the leading rank label and its separating space when the player has hidden their rank. */
    public static MutableComponent withoutRank(ServerPlayer player, MutableComponent generated) {
        if (!hidden(player)) {
            return generated;
        }
        List<Component> children = generated.getSiblings();
        // Expects siblings shaped as [rank, " ", name, ...]. Any other shape, such as fewer than
        // three children or no literal single space at index 1, is returned unchanged so that no
        // other part is cut.
        if (children.size() < 3 || !children.get(1).equals(Component.literal(" "))) {
            return generated;
        }
        // Edits a copy with its own sibling list, leaving the caller's component as it was.
        // Removing indices 0 and 1 keeps the name and everything after it.
        MutableComponent result = generated.copy();
        result.getSiblings().subList(0, 2).clear();
        return result;
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("hiderank")
                .executes(context -> change(context.getSource(), null))
                .then(Commands.literal("on").executes(context -> change(context.getSource(), true)))
                .then(Commands.literal("off").executes(context -> change(context.getSource(), false))));
    }

    private static int change(CommandSourceStack source, Boolean requested) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        SupporterRankPreferences preferences = SupporterRankPreferences.get(player.getServer());
        // With no argument, the command flips the stored flag, not the effective visibility.
        boolean hide = requested == null ? !preferences.hidden(player.getUUID()) : requested;
        // Only hiding needs eligibility. Showing always goes through, so a player who is no longer
        // a supporter can still clear an old hidden flag.
        if (hide && !eligible(player)) {
            source.sendFailure(Component.literal(
                    "Hiding your magic rank requires active VIP or higher. Your rank is currently visible."));
            return 0;
        }
        preferences.set(player.getServer(), player.getUUID(), hide);
        // Rebuilds the tab list name so the change is visible right away.
        player.refreshTabListName();
        source.sendSuccess(() -> Component.literal(hide
                ? "Your magic rank is hidden in chat, Tab and other players' inspections. "
                        + "EP and power numbers stay visible. Use /hiderank off to show your rank."
                : "Your magic rank is visible in chat, Tab and inspections. Use /hiderank on to hide it with VIP or higher.")
                .withStyle(ChatFormatting.GREEN), false);
        // Brigadier result: 1 on success, 0 on the failure path above.
        return 1;
    }
}
