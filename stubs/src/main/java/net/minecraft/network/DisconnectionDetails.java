// Stand-in for net.minecraft.network.DisconnectionDetails: plain, written from Arcana Hub's callers alone.
package net.minecraft.network;

public record DisconnectionDetails(net.minecraft.network.chat.Component reason) {
}
