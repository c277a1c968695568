// Stand-in for net.minecraft.network.protocol.game.ClientboundSectionBlocksUpdatePacket: plain, written from Arcana Hub's callers alone.
package net.minecraft.network.protocol.game;

import it.unimi.dsi.fastutil.shorts.ShortSet;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.chunk.LevelChunkSection;

/** Blocks of one section, each read from the section when the packet is made (section-relative shorts as SectionPos packs them). */
public class ClientboundSectionBlocksUpdatePacket implements net.minecraft.network.protocol.Packet<ClientGamePacketListener> {
    private final SectionPos sectionPos;
    private final List<String> blocks = new ArrayList<>();

    public ClientboundSectionBlocksUpdatePacket(SectionPos sectionPos, ShortSet positions, LevelChunkSection section) {
        this.sectionPos = sectionPos;
        for (short relative : positions.toShortArray()) {
            BlockPos pos = sectionPos.relativeToBlockPos(relative);
            blocks.add(pos.getX() + " " + pos.getY() + " " + pos.getZ() + " " + BuiltInRegistries.BLOCK.getKey(
                    section.getBlockState(relative >>> 8 & 15, relative & 15, relative >>> 4 & 15).getBlock()).getPath());
        }
    }

    @Override
    public String toString() {
        return "blocks update: section " + sectionPos + ": " + String.join(", ", blocks);
    }
}
