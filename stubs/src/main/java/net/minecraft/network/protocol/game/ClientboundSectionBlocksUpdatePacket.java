// Stand-in for net.minecraft.network.protocol.game.ClientboundSectionBlocksUpdatePacket: plain, written from Arcana Hub's callers alone.
package net.minecraft.network.protocol.game;

import it.unimi.dsi.fastutil.shorts.ShortSet;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.LevelChunkSection;

/** The positions (section-relative shorts) of one section whose blocks are resent from that section. */
public class ClientboundSectionBlocksUpdatePacket implements net.minecraft.network.protocol.Packet<ClientGamePacketListener> {
    private final SectionPos sectionPos;
    private final short[] positions;
    private final LevelChunkSection section;

    public ClientboundSectionBlocksUpdatePacket(SectionPos sectionPos, ShortSet positions, LevelChunkSection section) {
        this.sectionPos = sectionPos;
        this.positions = positions.toShortArray();
        this.section = section;
    }

    public SectionPos sectionPos() {
        return sectionPos;
    }

    public short[] positions() {
        return positions;
    }

    public LevelChunkSection section() {
        return section;
    }

    @Override
    public String toString() {
        return "blocks update: section " + sectionPos + ", " + positions.length + " blocks";
    }
}
