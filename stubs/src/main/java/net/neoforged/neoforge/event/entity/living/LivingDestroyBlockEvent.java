// Stand-in for net.neoforged.neoforge.event.entity.living.LivingDestroyBlockEvent: plain, written from Arcana Hub's callers alone.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Posted when a mob is about to break a block; cancelling keeps the block. */
public class LivingDestroyBlockEvent extends LivingEvent implements net.neoforged.bus.api.ICancellableEvent {
    private final BlockPos pos;
    private final BlockState state;

    public LivingDestroyBlockEvent(LivingEntity entity, BlockPos pos, BlockState state) {
        super(entity);
        this.pos = pos;
        this.state = state;
    }

    public BlockPos getPos() { return pos; }
    public BlockState getState() { return state; }
}
