package dev.pelderex.arcanahub.claims;

import com.mojang.authlib.GameProfile;

import dev.pelderex.arcanahub.HubConfig;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingDestroyBlockEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.PistonEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3f;

/**
 * Land ownership, enforced through the NeoForge events for breaking, placing, interacting, attacking,
 * hurting, trampling, explosions and pistons.
 *
 * <p>Build rights on a chunk are the owner's and whoever they have {@code /trust}ed. Operators pass too.
 *
 * <p>The golden shovel is the interface: use it to claim a chunk, again to see it is yours, and
 * sneaking to unclaim it.
 */
@EventBusSubscriber(modid = "arcana_hub")
public final class Claims {

    /** Dimensions in which land can't be claimed. */
    private static final Set<String> UNCLAIMABLE = Set.of(
        "arcana:prison_realm", "arcana:pockets", "arcana:eye_realm");

    /**
     * Red dust for land that is neither yours nor open to you.
     */
    private static final DustParticleOptions OTHERS = new DustParticleOptions(
        new Vector3f(0.95f, 0.2f, 0.2f), 1.4f);
    /** When each player was last told they were refused. */
    private static final Map<UUID, Long> TOLD = new ConcurrentHashMap<>();
    /** Double-fire from merged click events inside this window is a single deliberate use. */
    private static final Map<UUID, Long> USED = new ConcurrentHashMap<>();
    /** The chunk's owner a player was last walking on, to announce crossings. */
    private static final Map<UUID, UUID> STANDING = new ConcurrentHashMap<>();

    private Claims() {}

    @Nullable
    private static ClaimData cached;
    @Nullable
    private static MinecraftServer cachedServer;

    static ClaimData data(MinecraftServer server) {
        // The cache is keyed on the server instance, so a new server in the same process reloads
        // the saved data instead of using the last one's.
        if (cached == null || cachedServer != server) {
            // All dimensions' claims live in one saved file in the overworld's storage, keyed
            // inside by dimension.
            cached = server.overworld().getDataStorage()
                .computeIfAbsent(ClaimData.factory(), ClaimData.NAME);
            cachedServer = server;
        }
        return cached;
    }

    @SubscribeEvent
    static void stopped(ServerStoppedEvent event) {
        // Cleared on stop so a later server in the same process starts with no stale data,
        // throttles or crossings.
        cached = null;
        cachedServer = null;
        TOLD.clear();
        USED.clear();
        STANDING.clear();
    }

    /** Forget what is kept for a player. */
    public static void forget(UUID player) {
        TOLD.remove(player);
        USED.remove(player);
        STANDING.remove(player);
    }

    /** Who owns the chunk behind this position, if anyone. */
    @Nullable
    public static UUID owner(Level level, BlockPos pos) {
        // Only a server level is looked up; on any other level nothing is owned.
        return level instanceof ServerLevel serverLevel ? owner(serverLevel, new ChunkPos(pos)) : null;
    }

    /** Who owns a chunk, if anyone. */
    @Nullable
    static UUID owner(ServerLevel level, ChunkPos chunk) {
        // With claims off nobody owns anything, so every check allows.
        if (!HubConfig.claims()) return null;
        return data(level.getServer()).owner(level.dimension(), chunk);
    }

    /** The decision, in one place: may this actor alter land this position sits on? */
    public static boolean mayBuild(Level level, BlockPos pos, @Nullable Entity actor) {
        var owner = owner(level, pos);
        if (owner == null) return true;
        var player = player(actor);
        return player != null && allowed(owner, player);
    }

    static boolean allowed(UUID owner, ServerPlayer player) {
        // Operators at permission level 2 or above pass everywhere.
        return player.getUUID().equals(owner)
            || player.hasPermissions(Commands.LEVEL_GAMEMASTERS)
            || data(player.server).trusts(owner, player.getUUID());
    }

    /** The player behind a thing, whether it is the player, their projectile, or their tame. */
    @Nullable
    static ServerPlayer player(@Nullable Entity entity) {
        // At most four hops from projectile or tame to owner, so an ownership chain that loops
        // ends as null instead of spinning; a thing with no player within four hops counts as no
        // player.
        for (int depth = 0; entity != null && depth < 4; depth++) {
            if (entity instanceof ServerPlayer player) return player;
            if (entity instanceof Projectile projectile) entity = projectile.getOwner();
            else if (entity instanceof OwnableEntity owned) entity = owned.getOwner();
            else return null;
        }
        return null;
    }

    /** Entities a claim protects: anything but players and hostile mobs. */
    static boolean guarded(Entity entity) {
        // Players and hostile mobs are never protected, so fights with them go on as normal on
        // claimed land.
        return !(entity instanceof Player) && !(entity instanceof Enemy);
    }

    /** Ender chests and crafting tables stay open to anyone on claimed land. */
    public static boolean openToAll(BlockState state) {
        return state.is(Blocks.ENDER_CHEST) || state.is(Blocks.CRAFTING_TABLE);
    }

    /** This position is inside land somebody claimed. */
    public static boolean fireproof(Level level, BlockPos pos) {
        // True for any claim, whoever acts.
        return owner(level, pos) != null;
    }

    /**
     * Would moving from one position to the other cross into a chunk claimed by someone other than the
     * owner of the chunk left behind.
     */
    public static boolean crosses(ServerLevel level, BlockPos from, BlockPos to) {
        // Shifting right by 4 gives the chunk coordinate and floors negatives: x = -1 is chunk -1,
        // x = 15 is chunk 0. && binds tighter than ||, so this reads "claims off, or same chunk".
        if (!HubConfig.claims() || from.getX() >> 4 == to.getX() >> 4
            && from.getZ() >> 4 == to.getZ() >> 4) return false;
        var into = owner(level, new ChunkPos(to));
        if (into == null) return false;
        var here = owner(level, new ChunkPos(from));
        // Here may be null, so stepping from unclaimed land into any claim counts as a crossing.
        return !into.equals(here);
    }

    /**
     * Does a claim keep this bucket from being emptied here: a player needs build rights, anything else
     * needs a dispenser facing this position from the same owner's land.
     */
    public static boolean keepsBucketOut(ServerLevel level, BlockPos pos, @Nullable Player player) {
        var owner = owner(level, pos);
        if (owner == null) return false;
        if (player != null) return !mayBuild(level, pos, player);
        // A dispenser counts only if it sits next to this position facing it, e.g. one to the west
        // must face east, and its own chunk has the same owner.
        for (Direction direction : Direction.values()) {
            BlockPos at = pos.relative(direction);
            BlockState state = level.getBlockState(at);
            if (state.getBlock() instanceof DispenserBlock
                    && state.getValue(DispenserBlock.FACING) == direction.getOpposite()
                    && owner.equals(owner(level, at))) return false;
        }
        return true;
    }

    private static boolean claimable(ServerLevel level) {
        // Matched on the dimension's id as text.
        return !UNCLAIMABLE.contains(level.dimension().location().toString());
    }

    /** Tell a refused player whose land this is, but not on every stroke of one action. */
    public static void refused(Player player, Level level, BlockPos pos) {
        if (!(player instanceof ServerPlayer serverPlayer)) return;
        long now = System.currentTimeMillis();
        Long last = TOLD.get(player.getUUID());
        // Refusal messages are shown at most once per 2 seconds per player.
        if (last != null && now - last < 2_000) return;
        TOLD.put(player.getUUID(), now);
        // The owner may be null here, which name shows as "nobody".
        var owner = owner(level, pos);
        serverPlayer.displayClientMessage(
            Component.literal("This land belongs to " + name(serverPlayer.server, owner) + ".")
                .withStyle(ChatFormatting.RED), true);
    }

    /** Their name whether online or not: the saved names, then the profile cache, then the id. */
    static String name(MinecraftServer server, @Nullable UUID id) {
        if (id == null) return "nobody";
        var online = server.getPlayerList().getPlayer(id);
        if (online != null) return online.getGameProfile().getName();
        String known = data(server).names.get(id);
        if (known != null && !known.isEmpty()) return known;
        // The profile cache may be absent; the id string is the last fallback.
        return server.getProfileCache() == null
            ? id.toString()
            : server.getProfileCache().get(id).map(GameProfile::getName).orElse(id.toString());
    }

    static boolean isTool(ItemStack stack) {
        return stack.is(Items.GOLDEN_SHOVEL);
    }

    /** What the shovel does, wherever it is used: this chunk, or the one underfoot. */
    static void use(ServerPlayer player, ServerLevel level, ChunkPos chunk) {
        long now = System.currentTimeMillis();
        Long last = USED.get(player.getUUID());
        // Within 300 ms of the last shovel use, a further use from the same player is dropped, so
        // one click fired as several events acts once.
        if (last != null && now - last < 300) return;
        USED.put(player.getUUID(), now);
        ClaimData data = data(level.getServer());
        UUID owner = data.owner(level.dimension(), chunk);
        if (owner == null) {
            claim(player, level, chunk);
            return;
        }
        if (!owner.equals(player.getUUID())) {
            player.sendSystemMessage(Component.literal("This chunk belongs to "
                + name(level.getServer(), owner) + ".").withStyle(ChatFormatting.RED));
            return;
        }
        if (player.isShiftKeyDown()) {
            unclaim(player, level, chunk);
        } else {
            int limit = limit(player.server, player.getUUID());
            player.sendSystemMessage(Component.literal("This chunk (" + chunk.x + ", " + chunk.z
                + ") is yours: " + data.count(player.getUUID()) + " of " + limit + " claimed."
                + " Sneak and use the shovel to unclaim it.").withStyle(ChatFormatting.GOLD));
            // Nobody trusted gives an empty set, and no list is shown.
            Set<UUID> trusted = data.trusted.getOrDefault(player.getUUID(), Set.of());
            if (!trusted.isEmpty()) {
                player.sendSystemMessage(Component.literal("Trusted on your land: "
                    + String.join(", ", trusted.stream().map(id -> name(player.server, id)).toList()) + ".")
                    .withStyle(ChatFormatting.GRAY));
            }
        }
    }

    /** The per-player allowance: the limit set for this player, or the server-wide default. */
    static int limit(MinecraftServer server, UUID player) {
        // A limit set for this player overrides the server-wide default, even when it is lower.
        return data(server).limits.getOrDefault(player, HubConfig.claimLimit());
    }

    static boolean claim(ServerPlayer player, ServerLevel level, ChunkPos chunk) {
        if (!HubConfig.claims()) {
            player.sendSystemMessage(Component.literal("Land can't be claimed on this server.")
                .withStyle(ChatFormatting.RED));
            return false;
        }
        if (!claimable(level)) {
            player.sendSystemMessage(Component.literal("Land can't be claimed here.")
                .withStyle(ChatFormatting.RED));
            return false;
        }
        if (spawn(level, chunk)) {
            player.sendSystemMessage(Component.literal("The spawn area can't be claimed.")
                .withStyle(ChatFormatting.RED));
            return false;
        }
        ClaimData data = data(level.getServer());
        UUID owner = data.owner(level.dimension(), chunk);
        if (owner != null) {
            player.sendSystemMessage(Component.literal(owner.equals(player.getUUID())
                    ? "This chunk is already yours."
                    : "This chunk belongs to " + name(level.getServer(), owner) + ".")
                .withStyle(ChatFormatting.RED));
            return false;
        }
        int limit = limit(level.getServer(), player.getUUID());
        int count = data.count(player.getUUID());
        // A limit of 0 allows no claims; a limit lowered below the current count keeps existing
        // claims but blocks new ones.
        if (count >= limit) {
            player.sendSystemMessage(Component.literal("You have claimed all " + limit
                + " of your chunks. Unclaim one first (/claims lists them).").withStyle(ChatFormatting.RED));
            return false;
        }
        // The name is saved with the claim so it can be shown while the owner is offline.
        data.claim(level.dimension(), chunk, player.getUUID(), player.getGameProfile().getName());
        player.sendSystemMessage(Component.literal("Claimed this chunk (" + chunk.x + ", " + chunk.z + "): "
            + (count + 1) + " of " + limit + ". Only you and those you /trust can build here.")
            .withStyle(ChatFormatting.GREEN));
        level.playSound(null, player.blockPosition(), SoundEvents.NOTE_BLOCK_CHIME.value(),
            SoundSource.PLAYERS, 0.8f, 1.4f);
        // Marked as standing on their own land so the next tick doesn't announce the new claim.
        STANDING.put(player.getUUID(), player.getUUID());
        // Shows the new claim's edges at once, one chunk around.
        edges(player, level, 1);
        return true;
    }

    static boolean unclaim(ServerPlayer player, ServerLevel level, ChunkPos chunk) {
        ClaimData data = data(level.getServer());
        UUID owner = data.owner(level.dimension(), chunk);
        if (owner == null || !owner.equals(player.getUUID())) {
            player.sendSystemMessage(Component.literal(owner == null
                    ? "Nobody has claimed this chunk."
                    : "This chunk isn't yours.")
                .withStyle(ChatFormatting.RED));
            return false;
        }
        // Removed before counting, so the message shows the new total.
        data.unclaim(level.dimension(), chunk);
        player.sendSystemMessage(Component.literal("Unclaimed this chunk (" + chunk.x + ", " + chunk.z
            + "): " + data.count(player.getUUID()) + " of " + limit(level.getServer(), player.getUUID())
            + " claimed.").withStyle(ChatFormatting.YELLOW));
        level.playSound(null, player.blockPosition(), SoundEvents.NOTE_BLOCK_BASS.value(),
            SoundSource.PLAYERS, 0.8f, 0.8f);
        return true;
    }

    /** Vanilla's spawn protection, same square: the spawn area belongs to nobody. */
    private static boolean spawn(ServerLevel level, ChunkPos chunk) {
        // The chunk is refused if any of its blocks lie in the square spawn ± radius. With radius
        // 16 and spawn x = 0, chunks -1, 0 and 1 overlap on x; chunk -2 ends at -17 and chunk 2
        // starts at 32.
        int radius = level.getServer().getSpawnProtectionRadius();
        // A radius of 0 or less turns this off, and it applies only in the overworld.
        if (radius <= 0 || level.dimension() != Level.OVERWORLD) return false;
        BlockPos spawn = level.getSharedSpawnPos();
        return chunk.getMaxBlockX() >= spawn.getX() - radius
            && chunk.getMinBlockX() <= spawn.getX() + radius
            && chunk.getMaxBlockZ() >= spawn.getZ() - radius
            && chunk.getMinBlockZ() <= spawn.getZ() + radius;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    static void rightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!HubConfig.claims()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !(event.getLevel() instanceof ServerLevel level)) return;
        if (isTool(event.getItemStack())) {
            // The shovel claims land; its own use on the block is cancelled.
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            // With a shovel in both hands, only the main hand acts; a shovel in the off hand alone
            // still works.
            if (event.getHand() == InteractionHand.MAIN_HAND || !isTool(player.getMainHandItem())) {
                use(player, level, new ChunkPos(event.getPos()));
            }
            return;
        }
        BlockPos pos = event.getPos();
        if (!mayBuild(level, pos, player)) {
            // Ender chests and crafting tables stay open, without using the held item; everything else
            // is refused.
            // Use of the block is left allowed and no refusal message is sent.
            if (openToAll(level.getBlockState(pos))) {
                event.setUseItem(TriState.FALSE);
                return;
            }
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
            refused(player, level, pos);
            return;
        }
        // You may use the block; may you use what you hold on the space it would place into?
        Direction face = event.getFace() == null ? Direction.UP : event.getFace();
        // An empty hand places nothing, so it skips this; the clicked face's neighbour can be in
        // another chunk than the clicked block.
        if (!event.getItemStack().isEmpty() && !mayBuild(level, pos.relative(face), player)) {
            event.setUseItem(TriState.FALSE);
            refused(player, level, pos.relative(face));
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    static void rightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (!HubConfig.claims()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !(event.getLevel() instanceof ServerLevel level)) return;
        if (!isTool(event.getItemStack())) return;
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        if (event.getHand() == InteractionHand.MAIN_HAND || !isTool(player.getMainHandItem())) {
            // Used in the air, the shovel works on the chunk underfoot instead of a clicked block.
            use(player, level, player.chunkPosition());
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    static void leftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (!HubConfig.claims()) return;
        if (event.getEntity() instanceof ServerPlayer player
                && !mayBuild(event.getLevel(), event.getPos(), player)) {
            event.setCanceled(true);
            refused(player, event.getLevel(), event.getPos());
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    static void breaking(BlockEvent.BreakEvent event) {
        if (!HubConfig.claims()) return;
        if (!(event.getLevel() instanceof Level level)) return;
        if (!mayBuild(level, event.getPos(), event.getPlayer())) {
            event.setCanceled(true);
            refused(event.getPlayer(), level, event.getPos());
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    static void placing(BlockEvent.EntityPlaceEvent event) {
        if (!HubConfig.claims()) return;
        if (!(event.getLevel() instanceof Level level)) return;
        // Claimed land only; a placement with no player behind it, other than an enderman's, is
        // let through.
        if (owner(level, event.getPos()) == null) return;
        Entity entity = event.getEntity();
        // Only placements with a player behind them, and endermen, are held to the claim.
        if (player(entity) == null && !(entity instanceof EnderMan)) return;
        if (mayBuild(level, event.getPos(), entity)) return;
        event.setCanceled(true);
        // Only a player is told; endermen and projectiles are refused silently.
        if (entity instanceof Player player) refused(player, level, event.getPos());
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    static void trample(BlockEvent.FarmlandTrampleEvent event) {
        if (!HubConfig.claims()) return;
        if (!(event.getLevel() instanceof Level level)) return;
        // On claimed land a mob with no player behind it is always refused, so only players with
        // rights can trample there.
        if (!mayBuild(level, event.getPos(), event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    static void destroy(LivingDestroyBlockEvent event) {
        if (!HubConfig.claims()) return;
        // Mobs with no player behind them can never destroy blocks on claimed land.
        if (owner(event.getEntity().level(), event.getPos()) != null
                && !mayBuild(event.getEntity().level(), event.getPos(), event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    static void interact(PlayerInteractEvent.EntityInteract event) {
        if (keepsOff(event.getEntity(), event.getTarget())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    static void interactAt(PlayerInteractEvent.EntityInteractSpecific event) {
        if (keepsOff(event.getEntity(), event.getTarget())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    static void attack(AttackEntityEvent event) {
        if (keepsOff(event.getEntity(), event.getTarget())) event.setCanceled(true);
    }

    private static boolean keepsOff(Player player, Entity target) {
        if (!HubConfig.claims() || !(player instanceof ServerPlayer) || !guarded(target)) return false;
        // Judged by where the target stands, not the player.
        if (mayBuild(target.level(), target.blockPosition(), player)) return false;
        refused(player, target.level(), target.blockPosition());
        return true;
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    static void hurt(LivingIncomingDamageEvent event) {
        if (!HubConfig.claims()) return;
        LivingEntity victim = event.getEntity();
        // Damage with no player behind it, such as falls or mobs, is never stopped here.
        if (!guarded(victim) || owner(victim.level(), victim.blockPosition()) == null) return;
        var attacker = player(event.getSource().getEntity());
        if (attacker != null && !mayBuild(victim.level(), victim.blockPosition(), attacker)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    static void projectile(ProjectileImpactEvent event) {
        if (!HubConfig.claims()) return;
        // Only hits on entities are checked; hits on blocks pass.
        if (!(event.getRayTraceResult() instanceof EntityHitResult hit)
                || !guarded(hit.getEntity())) return;
        var shooter = player(event.getProjectile().getOwner());
        if (shooter == null) return;
        // Judged by where the hit entity stands, not the shooter.
        if (!mayBuild(hit.getEntity().level(), hit.getEntity().blockPosition(), shooter)) {
            event.setCanceled(true);
        }
    }

    /** Strip claimed blocks, and guarded entities on claimed land, from the blast. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    static void explosion(ExplosionEvent.Detonate event) {
        if (!HubConfig.claims()) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // Blocks in any claim are spared, whoever set off the blast, the owner included.
        event.getAffectedBlocks().removeIf(pos -> owner(level, pos) != null);
        event.getAffectedEntities().removeIf(entity ->
            guarded(entity) && owner(level, entity.blockPosition()) != null);
    }

    /**
     * A piston may only move or break blocks on, and push them into, land that is unclaimed or belongs to
     * the owner of the piston's own chunk.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    static void piston(PistonEvent.Pre event) {
        if (!HubConfig.claims()) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        PistonStructureResolver helper = event.getStructureHelper();
        // Resolve fills the push and destroy lists; when it fails the piston can't move, so
        // nothing here needs deciding.
        if (helper == null || !helper.resolve()) return;
        // A piston on unclaimed land has a null home, so it may only touch unclaimed land.
        UUID home = owner(level, event.getPos());
        Direction push = helper.getPushDirection();

        // Everything that moves or breaks, and where it is pushed to, must be on the piston's land or
        // on unclaimed land.
        for (List<BlockPos> list : List.of(helper.getToPush(), helper.getToDestroy())) {
            for (BlockPos pos : list) {
                if (!sameLand(home, owner(level, pos))
                        || !sameLand(home, owner(level, pos.relative(push)))) {
                    event.setCanceled(true);
                    return;
                }
            }
        }
        // An extending piston head may not reach into other land either.
        if (event.getPistonMoveType() == PistonEvent.PistonMoveType.EXTEND
                && !sameLand(home, owner(level, event.getFaceOffsetPos()))) {
            event.setCanceled(true);
        }
    }

    private static boolean sameLand(@Nullable UUID home, @Nullable UUID other) {
        // Unclaimed land always matches; a null home matches only unclaimed land.
        return other == null || other.equals(home);
    }

    /**
     * Every half second: draws claim edges for players holding the shovel, and announces when a player
     * walks onto someone else's land or back onto unclaimed land.
     */
    @SubscribeEvent
    static void tick(ServerTickEvent.Post event) {
        // Every 10 ticks, half a second at 20 ticks per second.
        if (!HubConfig.claims() || event.getServer().getTickCount() % 10 != 0) return;
        for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
            if (player.isSpectator()) continue;
            ServerLevel level = player.serverLevel();
            boolean shovel = isTool(player.getMainHandItem()) || isTool(player.getOffhandItem());
            if (shovel) edges(player, level, 2);
            // Unclaimed ground is keyed by the player's own id, the same as their own land.
            UUID owner = owner(level, player.chunkPosition());
            // Walking between your own land and unclaimed ground yields no change, so no
            // announcement.
            UUID here = owner == null ? player.getUUID() : owner;
            UUID before = STANDING.put(player.getUUID(), here);
            // The first tick after joining, or after forget, only records the position and
            // announces nothing.
            if (before == null || before.equals(here)) continue;
            if (owner == null) {
                player.displayClientMessage(Component.literal("Unclaimed land")
                    .withStyle(ChatFormatting.GRAY), true);
            } else if (!owner.equals(player.getUUID())) {
                player.displayClientMessage(Component.literal(name(event.getServer(), owner) + "'s land")
                    .withStyle(ChatFormatting.GOLD), true);
            }
        }
    }

    /**
     * Draw the borders of claimed chunks around the player, coloured by whether the land is theirs, land
     * they may build on, or someone else's.
     */
    static void edges(ServerPlayer player, ServerLevel level, int radius) {
        ChunkPos centre = player.chunkPosition();
        // Edges are drawn just above the player's feet, following them up and down.
        double y = player.getY() + 0.3;
        for (int cx = centre.x - radius; cx <= centre.x + radius; cx++) {
            for (int cz = centre.z - radius; cz <= centre.z + radius; cz++) {
                UUID owner = owner(level, new ChunkPos(cx, cz));
                if (owner == null) continue;
                ParticleOptions particle = owner.equals(player.getUUID())
                    ? ParticleTypes.HAPPY_VILLAGER
                    : allowed(owner, player) ? ParticleTypes.GLOW : OTHERS;
                // The chunk's west and north edges in block coordinates: chunk -2 starts at x =
                // -32.
                int x0 = cx << 4;
                int z0 = cz << 4;
                // An edge is drawn only where the neighbour has another owner or none, so borders
                // between one owner's chunks stay hidden.
                if (!Objects.equals(owner, owner(level, new ChunkPos(cx, cz - 1)))) {
                    line(player, level, particle, x0, z0, 1, 0, y);
                }
                if (!Objects.equals(owner, owner(level, new ChunkPos(cx, cz + 1)))) {
                    // The south edge is the line where the next chunk starts, at z0 + 16.
                    line(player, level, particle, x0, z0 + 16, 1, 0, y);
                }
                if (!Objects.equals(owner, owner(level, new ChunkPos(cx - 1, cz)))) {
                    line(player, level, particle, x0, z0, 0, 1, y);
                }
                if (!Objects.equals(owner, owner(level, new ChunkPos(cx + 1, cz)))) {
                    line(player, level, particle, x0 + 16, z0, 0, 1, y);
                }
            }
        }
    }

    private static void line(ServerPlayer player, ServerLevel level, ParticleOptions particle,
                             int x, int z, int dx, int dz, double y) {
        // Nine particles per edge, at 0, 2, … 16, so corners are shared by two edges.
        for (int i = 0; i <= 16; i += 2) {
            // Sent only to this player, with force on, so no one else sees another player's
            // borders.
            level.sendParticles(player, particle, true, x + dx * i, y, z + dz * i, 1, 0, 0.05, 0, 0);
        }
    }
}
