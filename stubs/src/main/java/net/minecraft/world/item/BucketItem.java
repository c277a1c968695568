// Stand-in for net.minecraft.world.item.BucketItem: plain, written from Arcana Hub's callers alone.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;

public class BucketItem extends Item {
    public final Fluid content;

    public BucketItem(Fluid content, Properties properties) {
        super(properties);
        this.content = content;
    }

    /** Puts the bucket's fluid at the spot (a null player means a dispenser); false when nothing was placed. */
    public boolean emptyContents(Player player, Level level, BlockPos pos, BlockHitResult hit) {
        if (content == Fluids.EMPTY || level == null) return false;
        return level.setBlock(pos, content.defaultFluidState().createLegacyBlock(), 11);
    }
}
