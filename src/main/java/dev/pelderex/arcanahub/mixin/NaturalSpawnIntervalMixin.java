/*
 * Thins natural spawning by cancelling spawnForChunk on game ticks that are not a multiple of
 * HubConfig.spawnInterval.
 */
package dev.pelderex.arcanahub.mixin;

import dev.pelderex.arcanahub.HubConfig;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Runs non-persistent natural spawning only every configured number of ticks. */
@Mixin(NaturalSpawner.class)
abstract class NaturalSpawnIntervalMixin {
    @Inject(method = "spawnForChunk", at = @At("HEAD"), cancellable = true)
    private static void arcanaHub$spawnInterval(ServerLevel level, LevelChunk chunk,
                                                NaturalSpawner.SpawnState state, boolean spawnFriendlies,
                                                boolean spawnEnemies, boolean repeatSpawns, CallbackInfo ci) {
        int interval = HubConfig.spawnInterval();
        // Intervals of 1 or less disable the check, and calls with repeatSpawns set are never
        // skipped. Example: with interval 4, ticks 100 and 104 spawn while 101 to 103 are
        // cancelled.
        if (interval > 1 && !repeatSpawns && level.getGameTime() % interval != 0L) ci.cancel();
    }
}
