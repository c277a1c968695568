// Stand-in for Arcana's soul prism item (dev.arcana.magic.server.SoulPrismItem): plain, written from Arcana Hub's callers alone.
package dev.arcana.magic.server;

import net.minecraft.world.item.Item;

public class SoulPrismItem extends Item {
    public SoulPrismItem(Properties properties) {
        super(properties);
    }
}
