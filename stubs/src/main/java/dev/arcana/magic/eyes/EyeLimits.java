// Stand-in for Arcana's eye limit hook (dev.arcana.magic.eyes.EyeLimits): plain, written from Arcana Hub's callers alone.
package dev.arcana.magic.eyes;

import java.util.function.ToIntFunction;

import net.minecraft.server.level.ServerPlayer;

/** How many eyes a player may own; another mod may replace the rule. */
public final class EyeLimits {
    public static ToIntFunction<ServerPlayer> limit = player -> Integer.MAX_VALUE;

    private EyeLimits() {}
}
