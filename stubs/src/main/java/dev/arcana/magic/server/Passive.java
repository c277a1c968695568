// Stand-in for the upkeep of Arcana's kept-up spells: plain, written from Arcana Hub's callers alone.
package dev.arcana.magic.server;

import net.minecraft.server.level.ServerPlayer;

/** What a passive spell costs while it lasts: MagicServer calls tick every tick and second every 20 ticks. */
public interface Passive {
    default void tick(ServerPlayer player) {}

    default void second(ServerPlayer player) {}
}
