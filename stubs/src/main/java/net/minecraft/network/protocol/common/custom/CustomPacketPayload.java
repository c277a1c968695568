// Stand-in for net.minecraft.network.protocol.common.custom.CustomPacketPayload: plain, written from Arcana Hub's callers alone.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.ResourceLocation;

public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    record Type<T extends CustomPacketPayload>(ResourceLocation id) {
        @Override
        public String toString() {
            return String.valueOf(id);
        }
    }
}
