// Stand-in for Arcana's realm travel (dev.arcana.magic.realms.RealmTravel): plain, written from Arcana Hub's callers alone.
package dev.arcana.magic.realms;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.levelgen.Heightmap;

/** Heaven: a dimension of its own; leaving it lands a player in the overworld under their Heaven position, scaled by ten. */
public final class RealmTravel {
    public static final ResourceKey<Level> HEAVEN = ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("arcana", "heaven"));
    /** Players on their way out of Heaven: each tick leaveHeaven is asked again until it lets them go. */
    public static final Set<UUID> LEAVING = ConcurrentHashMap.newKeySet();

    private RealmTravel() {}

    public static void enterHeaven(ServerPlayer player) {
        player.teleportTo(player.server.getLevel(HEAVEN), player.getX() / 10.0, 100.0, player.getZ() / 10.0, player.getYRot(), player.getXRot());
    }

    /** Lands the player in the overworld, making the landing chunk here and now; false when they are not in Heaven. */
    public static boolean leaveHeaven(ServerPlayer player, boolean punishment) {
        if (player.level().dimension() != HEAVEN) {
            LEAVING.remove(player.getUUID());
            return false;
        }
        ServerLevel overworld = player.server.overworld();
        WorldBorder border = overworld.getWorldBorder();
        double x = Math.clamp(player.getX() * 10.0, border.getMinX() + 4.0, border.getMaxX() - 4.0);
        double z = Math.clamp(player.getZ() * 10.0, border.getMinZ() + 4.0, border.getMaxZ() - 4.0);
        overworld.getChunk(SectionPos.blockToSectionCoord(x), SectionPos.blockToSectionCoord(z));
        int y = overworld.getHeight(Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(x), (int) Math.floor(z));
        player.teleportTo(overworld, x, y, z, player.getYRot(), player.getXRot());
        LEAVING.remove(player.getUUID());
        player.displayClientMessage(Component.literal(punishment ? "You are cast out of Heaven." : "You leave Heaven."), false);
        return true;
    }

    /** Asks again for everyone still on the way out. */
    public static void tick(MinecraftServer server) {
        for (UUID id : LEAVING) {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player == null) LEAVING.remove(id);
            else leaveHeaven(player, false);
        }
    }
}
