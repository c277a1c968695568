// Stand-in for net.minecraft.world.level.block.entity.SkullBlockEntity: plain, written from Arcana Hub's callers alone.
package net.minecraft.world.level.block.entity;

import com.mojang.authlib.GameProfile;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.world.level.block.state.BlockState;

public class SkullBlockEntity extends BlockEntity {
    private static volatile GameProfileCache profileCache;
    private static volatile Executor executor = Util.backgroundExecutor();

    public SkullBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.SKULL, pos, state);
    }

    /** What the server hands over at start: its profile cache and the executor lookups run on. */
    public static void setup(GameProfileCache cache, Executor lookups) {
        profileCache = cache;
        executor = lookups;
    }

    public static void clear() { profileCache = null; }

    /** The profile the server's cache knows for this id, or empty; completes off the caller's thread. */
    public static CompletableFuture<Optional<GameProfile>> fetchGameProfile(UUID id) {
        GameProfileCache cache = profileCache;
        if (cache == null) return CompletableFuture.completedFuture(Optional.empty());
        return CompletableFuture.supplyAsync(() -> cache.get(id), executor);
    }
}
