// Stand-in for net.neoforged.neoforge.event.EventHooks: plain, written from Arcana Hub's callers alone.
package net.neoforged.neoforge.event;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class EventHooks {
    /** The name a player shows with, after the NameFormat listeners. */
    public static Component getPlayerDisplayName(Player player, Component username) {
        return NeoForge.EVENT_BUS.post(new PlayerEvent.NameFormat(player, username)).getDisplayname();
    }

    /** The tab-list name after the TabListNameFormat listeners; null keeps the default. */
    public static Component getPlayerTabListDisplayName(Player player) {
        return NeoForge.EVENT_BUS.post(new PlayerEvent.TabListNameFormat(player)).getDisplayName();
    }
}
