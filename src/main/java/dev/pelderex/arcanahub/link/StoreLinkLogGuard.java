package dev.pelderex.arcanahub.link;

/**
 * Marks a game packet listener whose error logs hide store link codes. StoreLinkPacketLogMixin adds
 * it to ServerGamePacketListenerImpl, and StoreLinkCommand takes no code over a connection without it.
 */
public interface StoreLinkLogGuard {
}
