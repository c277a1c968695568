package dev.pelderex.arcanahub;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundRotateHeadPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetPlayerTeamPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.scores.Team;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.jetbrains.annotations.Nullable;

/**
 * The player figure standing beside each Ep board: one fake player per board,
 * wearing the skin of that board's leader.
 *
 * <p>Figures never exist in the world. Each is sent as packets only to players
 * near it: a tab-list entry, a player entity spawn, its skin layers and its head
 * rotation, bundled together. The tab-list entry is removed again a few seconds
 * after showing, and everything is removed when the viewer moves out of range.
 *
 * <p>A figure stands on the floor at the board's spot, facing the level's spawn,
 * with a puff of smoke where it appears or disappears.
 */
final class BoardFigure {
    /** Show distance. */
    private static final double SHOW = 64.0;

    /** Hysteresis for hiding, so nobody at the range edge sees it flicker. */
    private static final double HIDE = 72.0;

    /** Ticks after showing before a figure's tab-list entry is removed again. */
    private static final int UNLIST_AFTER = 100;

    /** Name of the client-side team the figures are put in. */
    private static final String TEAM = "arcana_hub_figures";

    /** Every skin layer bit, so the figure wears its skin's outer layers too. */
    private static final byte ALL_LAYERS = (byte) 0x7F;

    private static final Map<EpBoard.Kind, Figure> FIGURES = new EnumMap<>(EpBoard.Kind.class);

    /** Which figures each player currently sees in their world, with the tick
     *  each one's tab-list entry may be dropped again. */
    private static final Map<UUID, Map<EpBoard.Kind, Seen>> SHOWN = new HashMap<>();

    /** Which players have received the collision-rule team packet already. */
    private static final Set<UUID> TEAM_SENT = new HashSet<>();

    /** A figure was just placed, so the next tick updates the viewers without
     *  waiting for the regular interval. */
    private static boolean placed;

    private BoardFigure() {
    }

    /** One figure: where it stands, whose skin it wears, and the fake player
     *  entity (which also provides id, uuid and profile for the packets). */
    private record Figure(UUID leader, String textures, FakePlayer body,
                          ServerLevel level, Vec3 at, float yaw) {
        int id() {
            return body.getId();
        }

        UUID uuid() {
            return body.getUUID();
        }
    }

    /** A figure a given player is currently seeing, and when its tab entry goes. */
    private static final class Seen {
        final Figure figure;
        final long unlistAt;
        boolean unlisted;

        Seen(Figure figure, long unlistAt) {
            this.figure = figure;
            this.unlistAt = unlistAt;
        }
    }

    /** The skin-layer accessor is protected in Player; a subclass makes it
     *  reachable here. */
    private abstract static class Layers extends Player {
        /**
         * Layers is abstract with a private constructor, so it is never instantiated. Only this
         * constant is used.
         */
        static final EntityDataAccessor<Byte> FLAGS = Player.DATA_PLAYER_MODE_CUSTOMISATION;

        private Layers() {
            super(null, null, 0, null);
        }
    }

    /** Place (or move) the board's figure with the leader's skin, standing at the
     *  board's spot facing spawn. No-op when the current figure already matches
     *  leader, skin, level, standing point and facing. */
    static void place(MinecraftServer server, EpBoard.Kind kind, ServerLevel level, Vec3 spot,
                      UUID leader, String name, GameProfile skin) {
        // A profile without a textures property gives "". That empty string still takes part in
        // the match check below and in the id.
        String textures = skin.getProperties().get("textures").stream()
                .findFirst().map(Property::value).orElse("");
        Vec3 at = standing(level, spot);
        float yaw = facingSpawn(level, at);

        Figure current = FIGURES.get(kind);
        // Level is compared by identity, while position and yaw are compared exactly. Any tiny
        // change in standing point or facing therefore re-places the figure.
        if (current != null && current.leader().equals(leader)
                && current.textures().equals(textures)
                && current.level() == level && current.at().equals(at) && current.yaw() == yaw) {
            return;
        }
        if (current != null) {
            // The old figure is removed first so that current viewers get it hidden and a puff
            // appears at the old spot.
            remove(server, kind);
        }

        // The profile id follows from board, leader and skin.
        UUID id = UUID.nameUUIDFromBytes(
                ("arcana_hub:figure:" + kind.name() + ":" + leader + ":" + textures)
                        .getBytes(StandardCharsets.UTF_8));
        // The profile name is kind.figure. team() lists those same names, which is how the team
        // applies to the figures.
        GameProfile profile = new GameProfile(id, kind.figure);
        profile.getProperties().putAll("textures", skin.getProperties().get("textures"));
        FakePlayer body = new FakePlayer(level, profile);
        body.moveTo(at.x, at.y, at.z, yaw, 0.0f);
        body.setYHeadRot(yaw);
        body.setYBodyRot(yaw);
        FIGURES.put(kind, new Figure(leader, textures, body, level, at, yaw));
        puff(level, at);
        // Show it on the next tick rather than at the next regular update.
        placed = true;
        ArcanaHub.LOG.info("[Arcana Hub] The {} board's figure: {} standing at ({}, {}, {}) facing {}",
                kind.name().toLowerCase(java.util.Locale.ROOT), name,
                at.x, at.y, at.z, Math.round(yaw));
    }

    static void remove(MinecraftServer server, EpBoard.Kind kind) {
        Figure figure = FIGURES.remove(kind);
        if (figure == null) {
            return;
        }
        // Only online players are visited here. Entries for players who left are dropped through
        // forget.
        for (ServerPlayer viewer : server.getPlayerList().getPlayers()) {
            Map<EpBoard.Kind, Seen> mine = SHOWN.get(viewer.getUUID());
            Seen seen = mine == null ? null : mine.remove(kind);
            if (seen != null) {
                hide(viewer, seen);
            }
        }
        puff(figure.level(), figure.at());
    }

    /** The leader whose figure currently stands at the board, if any. */
    static @Nullable UUID leader(EpBoard.Kind kind) {
        Figure figure = FIGURES.get(kind);
        return figure == null ? null : figure.leader();
    }

    /** Where the figure stands: lifted out of anything solid at the spot, then
     *  dropped onto the top of the nearest collidable block below. Falls back to
     *  the spot, centred on its block, when no floor is found. */
    static Vec3 standing(ServerLevel level, Vec3 spot) {
        // containing floors each coordinate, so the spot (10.7, 64.2, -3.1) starts at block (10,
        // 64, -4).
        BlockPos feet = BlockPos.containing(spot);
        // Lift out of collidable blocks, at most 3 blocks up.
        for (int i = 0; i < 3
                && !level.getBlockState(feet).getCollisionShape(level, feet).isEmpty(); i++) {
            feet = feet.above();
        }
        // Drop onto the floor: the top of the nearest collidable block below,
        // at most 4 blocks down.
        for (int i = 0; i < 4; i++) {
            BlockPos below = feet.below();
            VoxelShape shape = level.getBlockState(below).getCollisionShape(level, below);
            if (!shape.isEmpty()) {
                // The figure stands on the top of the collision shape. For example, a bottom slab
                // at y 63 has a shape top of 0.5, so the figure stands at y 63.5.
                return new Vec3(feet.getX() + 0.5, below.getY() + shape.max(Direction.Axis.Y),
                        feet.getZ() + 0.5);
            }
            feet = below;
        }
        // Only x and z are centred in this fallback; the height stays that of the spot.
        return new Vec3(Mth.floor(spot.x) + 0.5, spot.y, Mth.floor(spot.z) + 0.5);
    }

    /** Yaw (degrees) of the direction from the point to the level's spawn.
     *  Falls back to the spawn angle when the point sits on the spawn's own
     *  column. */
    private static float facingSpawn(ServerLevel level, Vec3 at) {
        BlockPos spawn = level.getSharedSpawnPos();
        double dx = spawn.getX() + 0.5 - at.x;
        double dz = spawn.getZ() + 0.5 - at.z;
        // A squared distance below 1e-6 means the point is within 0.001 blocks of the spawn's
        // centre horizontally.
        if (dx * dx + dz * dz < 1.0e-6) {
            return level.getSharedSpawnAngle();
        }
        // Yaw 0 faces +z. With spawn straight south (dx 0, dz > 0), atan2 gives 90 and the yaw is
        // 0. With spawn straight east, the result is -90.
        return Mth.wrapDegrees((float) (Mth.atan2(dz, dx) * (180.0f / (float) Math.PI)) - 90.0f);
    }

    /** Puff of smoke where a figure appears or disappears. */
    private static void puff(ServerLevel level, Vec3 at) {
        level.sendParticles(ParticleTypes.POOF, at.x, at.y + 1.0, at.z,
                28, 0.3, 0.55, 0.3, 0.02);
    }

    /** Shows, hides and unlists figures for each online player by distance. */
    static void tick(MinecraftServer server) {
        // Runs every tenth tick, or on the tick right after a placement.
        if (!placed && server.getTickCount() % 10 != 0
                || FIGURES.isEmpty() && SHOWN.isEmpty()) {
            return;
        }
        placed = false;
        long now = server.getTickCount();
        for (ServerPlayer viewer : server.getPlayerList().getPlayers()) {
            Map<EpBoard.Kind, Seen> mine = SHOWN.get(viewer.getUUID());
            for (EpBoard.Kind kind : EpBoard.Kind.values()) {
                Figure figure = FIGURES.get(kind);
                Seen seen = mine == null ? null : mine.get(kind);
                // Re-placed or removed since this viewer saw the old one:
                // drop the stale entity so the current one can be shown.
                if (seen != null && seen.figure != figure) {
                    hide(viewer, seen);
                    mine.remove(kind);
                    seen = null;
                }
                // Show within 64 blocks, hide only beyond 72, so nobody on the
                // boundary sees it pop in and out.
                double reach = seen == null ? SHOW : HIDE;
                boolean near = figure != null
                        && viewer.serverLevel() == figure.level()
                        && viewer.position().subtract(figure.at()).horizontalDistanceSqr()
                                <= reach * reach
                        && Math.abs(viewer.getY() - figure.at().y) <= reach;
                if (near && seen == null) {
                    show(viewer, figure);
                    if (mine == null) {
                        mine = new EnumMap<>(EpBoard.Kind.class);
                        SHOWN.put(viewer.getUUID(), mine);
                    }
                    // UNLIST_AFTER is 100 ticks, about 5 seconds at 20 ticks per second. Because
                    // this runs every tenth tick, the tab entry can go up to 9 ticks later than
                    // that.
                    mine.put(kind, new Seen(figure, now + UNLIST_AFTER));
                } else if (!near && seen != null) {
                    hide(viewer, seen);
                    mine.remove(kind);
                } else if (seen != null && !seen.unlisted && now >= seen.unlistAt) {
                    viewer.connection.send(new ClientboundPlayerInfoRemovePacket(
                            List.of(seen.figure.uuid())));
                    seen.unlisted = true;
                }
            }
        }
    }

    /** Sends the figure to one viewer: the team once per viewer, then a bundle
     *  of tab-list entry, player spawn, skin layers and head rotation. */
    private static void show(ServerPlayer viewer, Figure figure) {
        // add returns true only the first time per player. The team packet therefore goes out
        // once, and before the first spawn.
        if (TEAM_SENT.add(viewer.getUUID())) {
            viewer.connection.send(ClientboundSetPlayerTeamPacket.createAddOrModifyPacket(team(), true));
        }
        Vec3 at = figure.at();
        List<Packet<? super ClientGamePacketListener>> packets = List.of(
                new ClientboundPlayerInfoUpdatePacket(
                        EnumSet.of(ClientboundPlayerInfoUpdatePacket.Action.ADD_PLAYER),
                        List.of(figure.body())),
                new ClientboundAddEntityPacket(figure.id(), figure.uuid(),
                        at.x, at.y, at.z, 0.0f, figure.yaw(),
                        EntityType.PLAYER, 0, Vec3.ZERO, figure.yaw()),
                new ClientboundSetEntityDataPacket(figure.id(), List.of(
                        SynchedEntityData.DataValue.create(Layers.FLAGS, ALL_LAYERS))),
                new ClientboundRotateHeadPacket(figure.body(),
                        (byte) Mth.floor(figure.yaw() * 256f / 360f)));
        viewer.connection.send(new ClientboundBundlePacket(packets));
    }

    /** Remove the entity and, when the timed unlist never ran, the tab entry. */
    private static void hide(ServerPlayer viewer, Seen seen) {
        viewer.connection.send(new ClientboundRemoveEntitiesPacket(seen.figure.id()));
        if (!seen.unlisted) {
            viewer.connection.send(new ClientboundPlayerInfoRemovePacket(
                    List.of(seen.figure.uuid())));
        }
    }

    /** Client-side team: no name tags and no collision.
     *  Members are the figure profile names of every board kind. */
    private static PlayerTeam team() {
        // A throwaway scoreboard is used; the team exists only to build the packet and is never
        // added to the server's scoreboard.
        PlayerTeam team = new PlayerTeam(new Scoreboard(), TEAM);
        team.setNameTagVisibility(Team.Visibility.NEVER);
        team.setCollisionRule(Team.CollisionRule.NEVER);
        for (EpBoard.Kind kind : EpBoard.Kind.values()) {
            team.getPlayers().add(kind.figure);
        }
        return team;
    }

    /** Hide and forget shown figures on respawn/dimension change so the figures
     *  are sent again at the next update. */
    static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        forgetShown(event.getEntity());
    }

    static void changedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        forgetShown(event.getEntity());
    }

    /**
     * TEAM_SENT is kept here, so the team packet is not sent again after a respawn or a dimension
     * change.
     */
    private static void forgetShown(@Nullable Player player) {
        if (player instanceof ServerPlayer viewer && HubConfig.hub()) {
            Map<EpBoard.Kind, Seen> mine = SHOWN.remove(viewer.getUUID());
            if (mine != null) mine.values().forEach(seen -> hide(viewer, seen));
        }
    }

    /**
     * Both records are cleared, so a returning player is sent the team and the figures again.
     */
    static void forget(UUID player) {
        SHOWN.remove(player);
        TEAM_SENT.remove(player);
    }

    static void clear() {
        FIGURES.clear();
        SHOWN.clear();
        TEAM_SENT.clear();
    }
}
