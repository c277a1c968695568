// Stand-in for Arcana's wands (dev.arcana.magic.wands.Wands): plain, written from Arcana Hub's callers alone.
package dev.arcana.magic.wands;

import dev.arcana.magic.server.MagicContent;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class Wands {
    private Wands() {}

    /** The wand in the player's main hand, or an empty stack. */
    public static ItemStack active(ServerPlayer player) {
        ItemStack held = player.getMainHandItem();
        return held.is(MagicContent.WAND) ? held : ItemStack.EMPTY;
    }
}
