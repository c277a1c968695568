package dev.pelderex.arcanahub;

import dev.pelderex.arcanahub.claims.Claims;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

/**
 * Stops anything from changing the ground around spawn, and enforces claims.
 *
 * <p>Operators (permission level 2) are exempt from the spawn square.
 */
public final class SpawnProtection {

    /** When each player was last told about spawn protection, to avoid repeating it. */
    private static final Map<UUID, Long> TOLD = new ConcurrentHashMap<>();

    private SpawnProtection() {
    }

    /**
     * Returns true when the action is refused. Claims are checked first and bind operators too;
     * only the spawn square exempts permission level 2.
     */
    public static boolean protects(MinecraftServer server, ServerLevel level, BlockPos pos, Player player) {
        // Ender chests and crafting tables on someone else's land are left to
        // Claims.rightClickBlock, which opens them without the held item; breaking them stays refused
        // by the claim's own events.
        if (!Claims.mayBuild(level, pos, player) && !Claims.openToAll(level.getBlockState(pos))) {
            Claims.refused(player, level, pos);
            return true;
        }
        if (!inside(server, level, pos) || player.hasPermissions(2)) {
            return false;
        }
        if (player instanceof ServerPlayer near) {
            tell(near, server.getSpawnProtectionRadius());
        }
        return true;
    }

    /** Only the square around the overworld spawn is protected, by the server's spawn protection radius. */
    static boolean inside(MinecraftServer server, ServerLevel level, BlockPos pos) {
        int radius = server.getSpawnProtectionRadius();
        // A radius of zero or less turns the square off. Dimensions other than the overworld are
        // never inside it.
        if (radius <= 0 || level.dimension() != net.minecraft.world.level.Level.OVERWORLD) {
            return false;
        }
        BlockPos spawn = level.getSharedSpawnPos();
        // A square of side 2r+1 centred on spawn, at every height. With radius 16 and spawn at x
        // 0, z 0, (16, -16) is inside and (17, 0) is not.
        return Math.max(Math.abs(pos.getX() - spawn.getX()), Math.abs(pos.getZ() - spawn.getZ())) <= radius;
    }

    /**
     * Explosions break no blocks inside the square, unless an operator set them off.
     */
    static void explosion(ExplosionEvent.Detonate event) {
        if (!HubConfig.network()) {
            return;
        }
        //noinspection ConstantConditions
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // Only the entity that set the explosion off is checked. An explosion with no such source
        // is always clipped.
        if (event.getExplosion().getIndirectSourceEntity() instanceof Player player
                && player.hasPermissions(2)) {
            return;
        }
        MinecraftServer server = level.getServer();
        // Blocks outside the square in the same blast still break.
        event.getAffectedBlocks().removeIf(pos -> inside(server, level, pos));
    }

    /**
     * Farmland inside the square cannot be trampled, except by operators.
     */
    static void trample(BlockEvent.FarmlandTrampleEvent event) {
        if (!HubConfig.network()) {
            return;
        }
        //noinspection ConstantConditions
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        if (!inside(level.getServer(), level, event.getPos())) {
            return;
        }
        if (event.getEntity() instanceof Player player && player.hasPermissions(2)) {
            return;
        }
        event.setCanceled(true);
    }

    private static void tell(ServerPlayer player, int radius) {
        long now = System.currentTimeMillis();
        Long last = TOLD.get(player.getUUID());
        // At most one action-bar message per player every three seconds.
        if (last != null && now - last < 3000) {
            return;
        }
        TOLD.put(player.getUUID(), now);
        player.displayClientMessage(Component.literal("Spawn is protected (" + radius + " blocks around it).")
                .withStyle(ChatFormatting.GOLD), true);
    }

    /**
     * This is the only place entries leave TOLD.
     */
    static void forget(UUID player) {
        TOLD.remove(player);
    }
}
