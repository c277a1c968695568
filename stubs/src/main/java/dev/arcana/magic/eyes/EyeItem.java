// Stand-in for Arcana's eye item (dev.arcana.magic.eyes.EyeItem): plain, written from Arcana Hub's callers alone.
package dev.arcana.magic.eyes;

import net.minecraft.world.item.Item;

public class EyeItem extends Item {
    public EyeItem(Properties properties) {
        super(properties);
    }
}
