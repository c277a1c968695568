package dev.pelderex.arcanahub;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Whether a home is a safe place to stand: inside the world border and the build height, room
 * for feet and head, no lava there or just below, and something to stand on within three blocks.
 * It is asked when a home is set, before /home and again on arrival.
 */
final class HomeTravelSafety {
    /** How far below the feet ground may be. */
    private static final int DROP = 3;

    private HomeTravelSafety() {}

    /** Null when the spot is safe, otherwise the reason shown to the player. Never throws. */
    static @Nullable String refusal(ServerPlayer player, ServerLevel level, HomeStore.Spot spot) {
        try {
            WorldBorder border = level.getWorldBorder();
            if (spot.x() < border.getMinX() || spot.x() >= border.getMaxX()
                    || spot.z() < border.getMinZ() || spot.z() >= border.getMaxZ()) {
                return "That spot is outside the world border.";
            }
            if (spot.y() < level.getMinBuildHeight() || spot.y() + 2 > level.getMaxBuildHeight()) {
                return "That spot is outside the world's build height.";
            }
            BlockPos feet = BlockPos.containing(new Vec3(spot.x(), spot.y(), spot.z()));
            BlockState atFeet = level.getBlockState(feet);
            VoxelShape feetShape = atFeet.getCollisionShape(level, feet);
            // Standing on a slab or snow layer puts the feet inside that block, on top of its shape.
            if (!feetShape.isEmpty() && feet.getY() + feetShape.max(Direction.Axis.Y) > spot.y() + 0.01) {
                return "That spot is inside a block.";
            }
            BlockPos head = feet.above();
            if (!level.getBlockState(head).getCollisionShape(level, head).isEmpty()) {
                return "There is no room to stand at that spot.";
            }
            if (lava(level, feet) || lava(level, head) || lava(level, feet.below())) {
                return "That spot is in or over lava.";
            }
            boolean ground = !feetShape.isEmpty();
            BlockPos below = feet;
            for (int i = 0; i < DROP && !ground; i++) {
                below = below.below();
                BlockState state = level.getBlockState(below);
                // Water holds a player up as well as ground does.
                ground = !state.getCollisionShape(level, below).isEmpty()
                        || !state.getFluidState().isEmpty() && !state.getFluidState().is(FluidTags.LAVA);
            }
            return ground ? null : "There is no ground below that spot.";
        } catch (RuntimeException unexpected) {
            ArcanaHub.LOG.warn("[Arcana Hub] Could not check the safety of a home for {}", player.getScoreboardName(), unexpected);
            return "That spot could not be checked. Try again in a moment.";
        }
    }

    private static boolean lava(ServerLevel level, BlockPos pos) {
        return level.getBlockState(pos).getFluidState().is(FluidTags.LAVA);
    }
}
