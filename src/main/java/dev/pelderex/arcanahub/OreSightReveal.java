/*
 * While the antixray mod is loaded, watches custom payload packets sent on a game connection and,
 * for Ore Sight's found payload, sends section block update packets holding the server's real
 * blocks at the found positions. beforeSend picks out the payload and reads its positions by
 * reflection, and reveal groups them into sections and sends the updates. The reflected method is
 * cached on first use, and any failure sets off, which stops all later attempts.
 */
package dev.pelderex.arcanahub;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.shorts.ShortOpenHashSet;

import java.lang.reflect.Method;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundSectionBlocksUpdatePacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.fml.ModList;

/**
 * Resends the real blocks at the positions Ore Sight found, so that AntiXray
 * does not hide them from the client.
 */
public final class OreSightReveal {
    private static final String FOUND = "dev.arcana.magic.arts.oresight.OreSightPackets$Found";
    /**
     * Evaluated once, when the class loads.
     */
    private static final boolean ANTIXRAY = ModList.get().isLoaded("antixray");
    private static volatile boolean off;
    private static Method positions;

    private OreSightReveal() {
    }

    public static void beforeSend(ServerCommonPacketListenerImpl listener, Packet<?> packet) {
        if (!ANTIXRAY || off
                || !(packet instanceof ClientboundCustomPayloadPacket custom)
                || !(listener instanceof ServerGamePacketListenerImpl game)) {
            return;
        }
        var payload = custom.payload();
        // The payload is matched by class name, which needs no reference to that class at compile
        // time or when Arcana is absent.
        if (!payload.getClass().getName().equals(FOUND)) {
            return; // other payloads are left alone
        }
        try {
            if (positions == null) {
                positions = payload.getClass().getMethod("positions");
            }
            // positions must return a long array of packed block positions; any other type throws
            // ClassCastException, which the catch below handles.
            reveal(game, (long[]) positions.invoke(payload));
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Stop trying once the payload no longer matches.
            off = true;
            ArcanaHub.LOG.error("[Arcana Hub] Cannot show Ore Sight's ores through AntiXray any more (has Arcana changed?); stopped trying", e);
        }
    }

    /**
     * Sends the real blocks of the found positions, grouped by section, for
     * chunks that are loaded.
     */
    private static void reveal(ServerGamePacketListenerImpl game, long[] found) {
        ServerPlayer player = game.player;
        // Chunks are read only on the server thread, so a payload sent from another thread is
        // passed on without a reveal.
        if (found.length == 0 || !player.server.isSameThread()) {
            return;
        }
        ServerLevel level = player.serverLevel();
        Long2ObjectOpenHashMap<ShortOpenHashSet> sections = new Long2ObjectOpenHashMap<>();
        for (long packed : found) {
            BlockPos pos = BlockPos.of(packed);
            // Positions are grouped by packed section key into sets of section-relative shorts, so
            // duplicates collapse and each section gets one packet.
            sections.computeIfAbsent(SectionPos.asLong(pos), section -> new ShortOpenHashSet())
                    .add(SectionPos.sectionRelativePos(pos));
        }
        for (var entry : sections.long2ObjectEntrySet()) {
            SectionPos section = SectionPos.of(entry.getLongKey());
            // getChunkNow gives null for a chunk that is not loaded, so no chunk is loaded just to
            // send an update.
            LevelChunk chunk = level.getChunkSource().getChunkNow(section.x(), section.z());
            if (chunk == null) {
                continue;
            }
            int index = chunk.getSectionIndexFromSectionY(section.y());
            // A section Y outside the level's height range has no section index and is skipped.
            if (index >= 0 && index < chunk.getSectionsCount()) {
                // The packet is built from the section's current server state, which carries the
                // real blocks to the client.
                game.send(new ClientboundSectionBlocksUpdatePacket(
                        section, entry.getValue(), chunk.getSection(index)));
            }
        }
    }
}
