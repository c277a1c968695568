// Stand-in for Arcana's Spatial Anchor (dev.arcana.magic.arts.anchor.SpatialAnchor): plain, written from Arcana Hub's callers alone.
package dev.arcana.magic.arts.anchor;

import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.server.MagicContent;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.world.chunk.TicketController;
import net.neoforged.neoforge.common.world.chunk.TicketHelper;

/** Anchors a player plants; a held anchor keeps the chunks within RING of its own loaded through TICKETS. */
public final class SpatialAnchor {
    public static final int RING = 1;
    /** Anchors a player may plant for each ring of chunks an anchor holds. */
    public static final int PER_RING = 2;
    public static final TicketController TICKETS =
            new TicketController(ResourceLocation.fromNamespaceAndPath("arcana", "spatial_anchor"), SpatialAnchor::validate);

    /** A level's anchors: owner by packed position. */
    static final class Anchors {
        private final Map<Long, UUID> owners = new LinkedHashMap<>();
    }

    private static final Map<ServerLevel, Anchors> REGISTRY = new WeakHashMap<>();

    private SpatialAnchor() {}

    private static synchronized Anchors anchors(ServerLevel level) {
        return REGISTRY.computeIfAbsent(level, l -> new Anchors());
    }

    private static int most(int ring, int perRing) {
        return ring * perRing;
    }

    /** Plants an anchor where the player stands (the spell's cast), holding its chunks now if asked; throws over the limit. */
    public static void place(ServerPlayer player, MagicCatalog.Spell cast, boolean now) {
        int held = 0;
        for (ServerLevel level : player.server.getAllLevels()) {
            for (UUID owner : anchors(level).owners.values()) if (owner.equals(player.getUUID())) held++;
        }
        int limit = most(RING, PER_RING);
        if (held >= limit) throw new IllegalStateException("You hold " + held + " Spatial Anchors already; " + limit + " at most.");
        ServerLevel level = player.serverLevel();
        BlockPos position = player.blockPosition();
        level.setBlockAndUpdate(position, MagicContent.SPATIAL_ANCHOR.defaultBlockState());
        anchors(level).owners.put(position.asLong(), player.getUUID());
        if (now) hold(level, position, true);
    }

    /** Forces (add) or releases the chunks within RING of the anchor's. */
    public static void hold(ServerLevel level, BlockPos position, boolean add) {
        int x = position.getX() >> 4;
        int z = position.getZ() >> 4;
        for (int dx = -RING; dx <= RING; dx++) {
            for (int dz = -RING; dz <= RING; dz++) TICKETS.forceChunk(level, position, x + dx, z + dz, add, true);
        }
    }

    /** The anchor's block is gone: it is forgotten and its chunks released. */
    private static void lost(ServerLevel level, BlockPos position) {
        anchors(level).owners.remove(position.asLong());
        hold(level, position, false);
    }

    /** As a level loads its saved tickets: those of positions that are no longer anchors go. */
    public static void validate(ServerLevel level, TicketHelper helper) {
        for (BlockPos position : helper.getBlockTickets().keySet()) {
            if (!anchors(level).owners.containsKey(position.asLong())) helper.removeAllTickets(position);
        }
    }
}
