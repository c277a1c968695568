// Stand-in for net.minecraft.world.level.Level: plain, written from Arcana Hub's callers alone.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.scores.Scoreboard;

/**
 * A dimension: the block states that were set (air elsewhere), block entities, entities, game
 * rules, border, spawn and a tick clock. Chunks count as loaded once something touched them.
 */
public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");
    public static final int MIN_BUILD_HEIGHT = -64;
    public static final int HEIGHT = 384;

    public final boolean isClientSide;
    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final Map<Long, LevelChunk> chunks = new LinkedHashMap<>();
    private final Map<Long, ResourceKey<Biome>> biomes = new HashMap<>();
    protected final List<Entity> entities = new ArrayList<>();
    private final GameRules gameRules = new GameRules();
    private final WorldBorder worldBorder = new WorldBorder();
    private BlockPos spawnPos = BlockPos.ZERO;
    private float spawnAngle;
    protected long gameTime;
    protected long dayTime;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
    }

    private static ResourceKey<Level> key(String name) {
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace(name));
    }

    public ResourceKey<Level> dimension() { return dimension; }
    public boolean isClientSide() { return isClientSide; }
    public abstract MinecraftServer getServer();
    public abstract List<? extends Player> players();
    public abstract Scoreboard getScoreboard();
    /**
     * Unlike Minecraft, no registries are available from this level.
     */
    public RegistryAccess registryAccess() { return RegistryAccess.EMPTY; }
    public GameRules getGameRules() { return gameRules; }
    public WorldBorder getWorldBorder() { return worldBorder; }

    // time
    public long getGameTime() { return gameTime; }
    public long getDayTime() { return dayTime; }
    public void setDayTime(long dayTime) { this.dayTime = dayTime; }
    /** One tick of the clock: what the server's tick loop calls. */
    public void tickTime() { gameTime++; dayTime++; }

    // spawn
    public BlockPos getSharedSpawnPos() { return spawnPos; }
    public float getSharedSpawnAngle() { return spawnAngle; }
    public void setDefaultSpawnPos(BlockPos pos, float angle) { spawnPos = pos; spawnAngle = angle; }

    // height
    @Override public int getHeight() { return HEIGHT; }
    @Override public int getMinBuildHeight() { return MIN_BUILD_HEIGHT; }
    public int getMaxBuildHeight() { return MIN_BUILD_HEIGHT + HEIGHT; }
    public boolean isOutsideBuildHeight(BlockPos pos) { return pos.getY() < getMinBuildHeight() || pos.getY() >= getMaxBuildHeight(); }

    /** One above the highest block set in this column that the heightmap counts, or the bottom. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        // Computed by scanning every stored block, where Minecraft reads the chunk's heightmap.
        int top = getMinBuildHeight();
        for (Map.Entry<BlockPos, BlockState> e : blocks.entrySet()) {
            BlockPos p = e.getKey();
            if (p.getX() == x && p.getZ() == z && p.getY() + 1 > top && type.counts(e.getValue())) top = p.getY() + 1;
        }
        return top;
    }

    public BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ());
    }

    // chunks
    public LevelChunk getChunk(int x, int z) {
        // A chunk not yet seen is made empty on first request; nothing is generated or read from
        // disk as in Minecraft.
        return chunks.computeIfAbsent(ChunkPos.asLong(x, z), k -> new LevelChunk(this, new ChunkPos(x, z)));
    }

    public LevelChunk getChunkAt(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    /** The chunk if something already loaded it, else null; never loads. */
    public LevelChunk getLoadedChunk(int x, int z) { return chunks.get(ChunkPos.asLong(x, z)); }

    public List<LevelChunk> loadedChunks() { return List.copyOf(chunks.values()); }

    public void unloadChunk(int x, int z) { chunks.remove(ChunkPos.asLong(x, z)); }

    public boolean hasChunk(int x, int z) { return chunks.containsKey(ChunkPos.asLong(x, z)); }
    public boolean hasChunkAt(BlockPos pos) { return hasChunk(pos.getX() >> 4, pos.getZ() >> 4); }
    public boolean isLoaded(BlockPos pos) { return !isOutsideBuildHeight(pos) && hasChunkAt(pos); }

    // blocks
    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos);
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    /** The blocks set in one chunk column (what a chunk save writes). */
    public Map<BlockPos, BlockState> blocksIn(ChunkPos chunk) {
        Map<BlockPos, BlockState> in = new LinkedHashMap<>();
        blocks.forEach((pos, state) -> { if (pos.getX() >> 4 == chunk.x && pos.getZ() >> 4 == chunk.z) in.put(pos, state); });
        return in;
    }

    @Override
    public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    /** Sets a block (air removes the entry); false outside the build height or when nothing changed. */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos)) return false;
        getChunkAt(pos);
        // The flags are ignored: unlike Minecraft, no neighbour updates, light changes or new
        // block entities follow, and a block change only drops the old block entity.
        BlockState old = state.isAir() ? blocks.remove(pos) : blocks.put(pos.immutable(), state);
        if (old != null && old.getBlock() != state.getBlock()) blockEntities.remove(pos);
        return old == null ? !state.isAir() : !old.equals(state);
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, 3); }

    @Override
    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), 3);
    }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        // dropBlock is ignored, so no drops appear, unlike Minecraft.
        return !getBlockState(pos).isAir() && removeBlock(pos, false);
    }

    /** Clients would be told here; the stand-in has nothing to redraw. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }

    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntity.setLevel(this);
        blockEntities.put(blockEntity.getBlockPos(), blockEntity);
    }

    public void removeBlockEntity(BlockPos pos) { blockEntities.remove(pos); }

    // biomes
    public Holder<Biome> getBiome(BlockPos pos) {
        ResourceKey<Biome> key = biomes.get(ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4));
        if (key == null) key = Biome.defaultFor(dimension);
        // Biomes come only from setBiome or a per-dimension default, not from world generation as
        // in Minecraft.
        return new Holder.Reference<>(key, new Biome());
    }

    public void setBiome(ChunkPos chunk, ResourceKey<Biome> biome) { biomes.put(chunk.toLong(), biome); }

    // entities
    /** The entities added to this level and still there, players included. */
    public List<Entity> getAllEntities() {
        entities.removeIf(Entity::isRemoved);
        List<Entity> all = new ArrayList<>(entities);
        for (Player player : players()) if (!all.contains(player)) all.add(player);
        return all;
    }

    public boolean addFreshEntity(Entity entity) {
        // Entities are matched by identity here, where Minecraft refuses a second entity with the
        // same UUID.
        if (entity.isRemoved() || entities.contains(entity)) return false;
        entity.setLevel(this);
        getChunkAt(entity.blockPosition());
        entities.add(entity);
        return true;
    }

    public Entity getEntity(int id) {
        for (Entity e : getAllEntities()) if (e.getId() == id) return e;
        return null;
    }

    public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, Predicate<? super T> predicate) {
        List<T> out = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            T t = test.tryCast(e);
            if (t != null && predicate.test(t)) out.add(t);
        }
        return out;
    }

    public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> predicate) {
        return getEntities(test, t -> inside(box, t) && predicate.test(t));
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> predicate) {
        return getEntities(EntityTypeTest.forClass(Entity.class), box, e -> e != except && predicate.test(e));
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> predicate) {
        return getEntities(EntityTypeTest.forClass(type), box, predicate);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, e -> true);
    }

    private static boolean inside(AABB box, Entity e) {
        // Tests the entity's position only, where Minecraft tests whether its bounding box
        // intersects the box.
        return e.getX() >= box.minX && e.getX() <= box.maxX && e.getY() >= box.minY && e.getY() <= box.maxY
                && e.getZ() >= box.minZ && e.getZ() <= box.maxZ;
    }

    /** Heard by players nearby; the stand-in plays no sound (a server level may send it on). */
    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    @Override
    public String toString() { return getClass().getSimpleName() + "[" + dimension.location() + "]"; }
}
