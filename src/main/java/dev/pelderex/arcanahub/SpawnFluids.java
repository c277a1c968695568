package dev.pelderex.arcanahub;

import dev.pelderex.arcanahub.claims.Claims;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Keeps water and lava from crossing into spawn protection or across claim borders.
 */
@EventBusSubscriber(modid = "arcana_hub")
public final class SpawnFluids {

    /**
     * Running totals since the class loaded, read only by debug(); nothing resets them.
     */
    private static int stopped;
    private static int hardened;
    private static int buckets;

    private SpawnFluids() {
    }

    /**
     * Whether a flow from {@code from} to {@code to} enters spawn protection from outside, or
     * crosses a claim border.
     */
    public static boolean crosses(ServerLevel level, BlockPos from, BlockPos to) {
        if (!HubConfig.network()) {
            return false;
        }
        MinecraftServer server = level.getServer();
        // Only flow that enters the square from outside is stopped; flow within the square or
        // leaving it passes. The claim check applies in every direction.
        boolean crossing = (SpawnProtection.inside(server, level, to) && !SpawnProtection.inside(server, level, from))
                || Claims.crosses(level, from, to);
        if (crossing) {
            stopped++;
        }
        return crossing;
    }

    /** Whether a bucket may not be emptied at {@code pos}, by this player or by no player at all. */
    public static boolean keepsBucketOut(ServerLevel level, BlockPos pos, @Nullable Player player) {
        if (!HubConfig.network()) {
            return false;
        }
        MinecraftServer server = level.getServer();
        // With no player, the bare square decides, so the operator exemption cannot apply. With a
        // player, protects() also checks claims and may tell the player why.
        boolean refused = (player == null
                        ? SpawnProtection.inside(server, level, pos)
                        : SpawnProtection.protects(server, level, pos, player))
                || Claims.keepsBucketOut(level, pos, player);
        if (refused) {
            buckets++;
        }
        return refused;
    }

    /**
     * Inside spawn protection, fluids place no new blocks: lava leaves air behind, anything else
     * leaves the original block.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void placed(BlockEvent.FluidPlaceBlockEvent event) {
        //noinspection ConstantConditions
        if (!(event.getLevel() instanceof ServerLevel level) || !HubConfig.network()) {
            // Runs only on server levels and only with the network setting on.
            return;
        }
        if (!SpawnProtection.inside(level.getServer(), level, event.getPos())) {
            return;
        }
        BlockState original = event.getOriginalState();
        // A replaced block holding lava becomes air. Any other block is kept as it was, so the
        // fluid leaves no trace.
        event.setNewState(original.getFluidState().is(FluidTags.LAVA)
                ? Blocks.AIR.defaultBlockState()
                : original);
        hardened++;
    }

    static String debug() {
        return "stopped " + stopped + ", hardened " + hardened + ", buckets " + buckets;
    }
}
