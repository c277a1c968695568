package dev.pelderex.arcanahub;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.SectionPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.border.WorldBorder;

/**
 * Holds players leaving Heaven aloft until their overworld landing chunk is loaded. The landing
 * chunk is taken from the player's Heaven position scaled by ten and kept inside the world border.
 */
public final class HeavenExits {

    private static final ResourceLocation HEAVEN = ResourceLocation.fromNamespaceAndPath("arcana", "heaven");

    /** Keeps the landing chunk loading; expires after 200 ticks. */
    private static final TicketType<ChunkPos> LANDING = TicketType.create("arcana_hub_heaven_landing",
            Comparator.comparingLong(ChunkPos::toLong), 200);

    /** Give up waiting for the chunk after this many ticks. */
    private static final int GIVE_UP_TICKS = 400;

    /** When each soul first began waiting, by tick — the give-up clock. */
    private static final Map<UUID, Integer> WAITING = new HashMap<>();

    private HeavenExits() {
    }

    /**
     * Whether a player in Heaven must wait for their overworld landing chunk. While waiting, the
     * chunk is requested and the player is kept on slow falling; gives up after
     * {@link #GIVE_UP_TICKS}.
     */
    public static boolean waiting(ServerPlayer player) {
        if (!HubConfig.network()
                || !HubConfig.backgroundHeavenLandings()
                || !player.isAlive()
                || !player.level().dimension().location().equals(HEAVEN)) {
            return false;
        }
        ServerLevel overworld = player.server.overworld();
        WorldBorder border = overworld.getWorldBorder();
        // Example: Heaven x = 1234.5 gives 12345, kept 4 blocks inside the border, so chunk x =
        // floor(12345) >> 4 = 771.
        double spawnX = Math.clamp(player.getX() * 10.0, border.getMinX() + 4.0, border.getMaxX() - 4.0);
        double spawnZ = Math.clamp(player.getZ() * 10.0, border.getMinZ() + 4.0, border.getMaxZ() - 4.0);
        ChunkPos chunk = new ChunkPos(SectionPos.blockToSectionCoord(spawnX),
                SectionPos.blockToSectionCoord(spawnZ));
        // getChunkNow never loads anything. It is non-null only for a chunk that is already fully
        // loaded.
        boolean resident = overworld.getChunkSource().getChunkNow(chunk.x, chunk.z) != null;
        if (resident) {
            WAITING.remove(player.getUUID());
            return false;
        }
        int now = player.server.getTickCount();
        // Only the first call stores the tick. Later calls keep the original start.
        int since = WAITING.computeIfAbsent(player.getUUID(), id -> now);
        // After 400 ticks (20 s) the wait is abandoned and the exit goes ahead unloaded.
        if (now - since > GIVE_UP_TICKS) {
            WAITING.remove(player.getUUID());
            ArcanaHub.LOG.warn("[Arcana Hub] {} left Heaven before their landing at {} was ready",
                    player.getScoreboardName(), chunk);
            return false;
        }
        // Ask for the landing chunk to be loaded.
        overworld.getChunkSource().addRegionTicket(LANDING, chunk, 0, chunk);
        // Cleared so the time held aloft doesn't add up to fall damage.
        player.fallDistance = 0.0f;
        MobEffectInstance slow = player.getEffect(MobEffects.SLOW_FALLING);
        // Renewed to 40 ticks once under 10 remain, with particles and icon hidden.
        if (slow == null || slow.getDuration() < 10) {
            player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 40, 0, false, false));
        }
        return true;
    }

    /** Forget a player's give-up clock. */
    static void forget(ServerPlayer player) {
        WAITING.remove(player.getUUID());
    }

    /**
     * Whether this mod's hook reached Arcana's RealmTravel, found by the name Mixin gives the
     * generated method.
     */
    static boolean hooked() {
        try {
            return Arrays.stream(
                            Class.forName("dev.arcana.magic.realms.RealmTravel").getDeclaredMethods())
                    .anyMatch(m -> m.getName().endsWith("arcanaHub$landingFirst"));
        } catch (ClassNotFoundException | LinkageError absent) {
            return false;
        }
    }
}
