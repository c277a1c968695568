/*
 * Keeps a saved set of sealed dimension ids and enforces it from game events and the /gate
 * command. Gates lives in the overworld's data storage, and shut() is the one check every path
 * uses: it combines the network role, the overworld exemption and the saved set. The travel and
 * portal handlers cancel events. The login and respawn handlers evict players to the overworld
 * spawn. tell() throttles action-bar reminders through TOLD, which forget() clears per player.
 * /gate lock and /gate unlock change the set, announce the change to everyone online, and on lock
 * evict anyone already inside.
 */
package dev.pelderex.arcanahub;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.DimensionArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Sealed dimensions. The Overworld is always open; the Nether and the End start sealed. Which
 * dimensions are sealed is saved, and changes are announced with a title and a sound. Walking
 * through a portal into a sealed dimension does nothing, and logging in or respawning inside one
 * sends you back to the overworld spawn. Staff may pass.
 */
public final class DimensionGates {

    /** Dimensions sealed in a new world. */
    static final List<ResourceKey<Level>> SHUT_AT_START = List.of(Level.NETHER, Level.END);

    private DimensionGates() {
    }

    /**
     * Name under which Gates is stored in the overworld's data storage; renaming it makes existing
     * worlds start again from fresh(), resealing the Nether and End.
     */
    private static final String DATA = "arcana_hub_gates";

    /** Who was last reminded, so a portal you've walked into doesn't nag you every tick. */
    private static final Map<UUID, Long> TOLD = new ConcurrentHashMap<>();

    /** The sealed dimensions, by id. */
    static final class Gates extends SavedData {
        /**
         * Insertion order is kept, so save() writes ids in the order they were sealed; add and
         * remove report whether membership changed, which set() relies on.
         */
        final Set<ResourceLocation> shut = new LinkedHashSet<>();

        /**
         * Used only when no saved data exists yet.
         */
        static Gates fresh() {
            Gates gates = new Gates();
            for (ResourceKey<Level> dimension : SHUT_AT_START) {
                gates.shut.add(dimension.location());
            }
            // Marking dirty makes the default seals get written at the next save instead of being
            // rebuilt from SHUT_AT_START on every start.
            gates.setDirty();
            return gates;
        }

        /**
         * A missing or empty "shut" list leaves every dimension open, and entries that do not
         * parse as ids are dropped without error.
         */
        static Gates load(CompoundTag tag, HolderLookup.Provider registries) {
            Gates gates = new Gates();
            for (Tag entry : tag.getList("shut", Tag.TAG_STRING)) {
                ResourceLocation id = ResourceLocation.tryParse(entry.getAsString());
                if (id != null) {
                    gates.shut.add(id);
                }
            }
            return gates;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            ListTag list = new ListTag();
            for (ResourceLocation id : shut) {
                list.add(StringTag.valueOf(id.toString()));
            }
            tag.put("shut", list);
            return tag;
        }
    }

    private static Gates gates(MinecraftServer server) {
        // computeIfAbsent caches the instance in storage, so every call gets the same Gates
        // object, and edits made through it are what gets saved.
        return server.overworld().getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(Gates::fresh, Gates::load), DATA);
    }

    /**
     * On servers that are not network servers this is always false, whatever is saved; the
     * overworld is exempt even if its id ends up in the set.
     */
    static boolean shut(MinecraftServer server, ResourceKey<Level> dimension) {
        return HubConfig.network()
                && dimension != Level.OVERWORLD
                && gates(server).shut.contains(dimension.location());
    }

    /** Who may pass sealed gates: developers and up, or operators. */
    static boolean opener(ServerPlayer player) {
        // Permission level 4 is the top operator level.
        return Ranks.atLeast(player, Ranks.Rank.DEV) || player.hasPermissions(4);
    }

    /** Refuse anyone traveling into a sealed dimension, unless they may pass. */
    static void travel(EntityTravelToDimensionEvent event) {
        Entity entity = event.getEntity();
        // Client-side levels and open destinations pass straight through.
        if (!(entity.level() instanceof ServerLevel here)
                || !shut(here.getServer(), event.getDimension())) {
            return;
        }
        // Only players can be openers; mobs, items and other entities are always refused at a
        // sealed gate.
        if (entity instanceof ServerPlayer player && opener(player)) {
            return;
        }
        event.setCanceled(true);
        if (entity instanceof ServerPlayer player) {
            tell(player, event.getDimension());
        }
    }

    /** Refuse lighting a Nether portal outside the Nether while it is sealed; tell players within 16 blocks. */
    static void portal(BlockEvent.PortalSpawnEvent event) {
        // Lighting a portal inside the Nether stays allowed, since that portal leads out of it.
        if (!(event.getLevel() instanceof ServerLevel level)
                || level.dimension() == Level.NETHER
                || !shut(level.getServer(), Level.NETHER)) {
            return;
        }
        event.setCanceled(true);
        BlockPos pos = event.getPos();
        for (ServerPlayer nearby : level.players()) {
            // 256 is 16 squared, measured from the block centre; a player 10 blocks away sideways
            // and 10 up gives 100+100=200, so they are told.
            if (nearby.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) < 256) {
                tell(nearby, Level.NETHER);
            }
        }
    }

    /**
     * A player who logs in or respawns inside a sealed dimension, and may not pass, is sent back
     * to the overworld spawn.
     */
    static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            ArcanaHub.safe("the dimension gates", () -> keepOut(player));
        }
    }

    static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            ArcanaHub.safe("the dimension gates", () -> keepOut(player));
        }
    }

    private static void keepOut(ServerPlayer player) {
        // Checks the dimension the player is in when the event fires, so a respawn into the
        // overworld is never affected.
        if (!shut(player.server, player.level().dimension()) || opener(player)) {
            return;
        }
        evict(player);
    }

    /** Back to the overworld spawn. */
    private static void evict(ServerPlayer player) {
        ServerLevel overworld = player.server.overworld();
        BlockPos spawn = overworld.getSharedSpawnPos();
        // Loads the spawn chunk first so the heightmap reads real terrain; >>4 turns a block
        // coordinate into a chunk coordinate, e.g. x=-17 becomes -2.
        overworld.getChunk(spawn.getX() >> 4, spawn.getZ() >> 4);
        // Takes the first free Y above solid blocks and fluids, ignoring leaves, so the player
        // lands on top rather than inside the ground.
        int y = overworld.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, spawn.getX(), spawn.getZ());
        // Captured before the teleport, because afterwards level() reports the overworld.
        ResourceKey<Level> from = player.level().dimension();
        player.teleportTo(overworld, spawn.getX() + 0.5, y, spawn.getZ() + 0.5,
                player.getYRot(), player.getXRot());
        player.sendSystemMessage(Component.literal(name(from) + " is sealed, so you were brought back to spawn.")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    private static void tell(ServerPlayer player, ResourceKey<Level> dimension) {
        long now = System.currentTimeMillis();
        Long last = TOLD.get(player.getUUID());
        // A player standing in a portal fires travel events over and over; if told at 0 ms, a
        // repeat at 2500 ms is dropped and one at 3100 ms is shown.
        if (last != null && now - last < 3_000) {
            return;
        }
        TOLD.put(player.getUUID(), now);
        // The true flag sends the text to the action bar rather than to chat.
        player.displayClientMessage(Component.literal(name(dimension) + " is sealed for now.")
                .withStyle(ChatFormatting.LIGHT_PURPLE), true);
    }

    static void forget(UUID player) {
        TOLD.remove(player);
    }

    // ---------------------------------------------------------------- /gate

    static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        var gate = Commands.literal("gate")
                .executes(DimensionGates::list)
                .then(Commands.literal("list").executes(DimensionGates::list));

        // Builds the lock and unlock branches from one template; each lambda captures its own loop
        // value of lock, so the branches can't mix up.
        for (boolean lock : new boolean[] {true, false}) {
            gate.then(Commands.literal(lock ? "lock" : "unlock")
                    .requires(source -> source.hasPermission(4))
                    .then(Commands.literal("nether").executes(c -> set(c, Level.NETHER, lock)))
                    .then(Commands.literal("end").executes(c -> set(c, Level.END, lock)))
                    .then(Commands.argument("dimension", DimensionArgument.dimension())
                            .executes(c -> set(c, DimensionArgument.getDimension(c, "dimension").dimension(), lock))));
        }
        dispatcher.register(gate);
        // The plural form only lists; it has no lock or unlock branches.
        dispatcher.register(Commands.literal("gates").executes(DimensionGates::list));
    }

    /**
     * Status comes through shut(), so on a server that is not a network server every dimension
     * shows as open; the command result is the number of dimensions listed.
     */
    private static int list(CommandContext<CommandSourceStack> c) {
        MinecraftServer server = c.getSource().getServer();
        ArrayList<Component> lines = new ArrayList<>();
        for (ResourceKey<Level> key : server.levelKeys()) {
            boolean closed = shut(server, key);
            lines.add(Component.literal("  " + name(key) + ": ").withStyle(ChatFormatting.GRAY)
                    .append(Component.literal(closed ? "sealed" : "open")
                            .withStyle(closed ? ChatFormatting.RED : ChatFormatting.GREEN)));
        }
        c.getSource().sendSuccess(() -> Component.literal("Dimensions on this server:")
                .withStyle(ChatFormatting.GOLD), false);
        for (Component line : lines) {
            c.getSource().sendSuccess(() -> line, false);
        }
        return lines.size();
    }

    private static int set(CommandContext<CommandSourceStack> c, ResourceKey<Level> dimension, boolean lock)
            throws CommandSyntaxException {
        CommandSourceStack source = c.getSource();
        MinecraftServer server = source.getServer();

        if (!HubConfig.network()) {
            source.sendFailure(Component.literal("Dimension gates only work on network servers (role hub or world)."));
            return 0;
        }
        if (dimension == Level.OVERWORLD) {
            source.sendFailure(Component.literal("The overworld can't be sealed."));
            return 0;
        }
        // The nether and end literals bypass the argument parser, so the server may not actually
        // have that level.
        if (server.getLevel(dimension) == null) {
            source.sendFailure(Component.literal("This server has no dimension "
                    + dimension.location() + "."));
            return 0;
        }

        Gates gates = gates(server);
        // add returns false when the dimension is already sealed, and remove returns false when it
        // is already open; that result decides whether anything is announced.
        boolean changed = lock ? gates.shut.add(dimension.location()) : gates.shut.remove(dimension.location());
        gates.setDirty();
        if (!changed) {
            source.sendFailure(Component.literal(name(dimension) + " is already " + (lock ? "sealed." : "open.")));
            return 0;
        }

        String headline = name(dimension) + (lock ? " is sealed" : " is open");
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Title timings in ticks: half a second fading in, three seconds shown, one second
            // fading out; they are sent before the text they apply to.
            player.connection.send(new ClientboundSetTitlesAnimationPacket(10, 60, 20));
            player.connection.send(new ClientboundSetTitleTextPacket(Component.literal(headline)
                    .withStyle(lock ? ChatFormatting.DARK_PURPLE : ChatFormatting.GOLD)));
            player.connection.send(new ClientboundSetSubtitleTextPacket(Component.literal(
                    lock ? "No one may pass for now" : "Its gates have opened")));
            player.playNotifySound(lock ? SoundEvents.BEACON_DEACTIVATE : SoundEvents.END_PORTAL_SPAWN,
                    SoundSource.MASTER, 0.7f, 1.0f);
            player.sendSystemMessage(Component.literal(headline
                    + (lock ? ". No one may pass for now." : ". Its gates have opened!"))
                    .withStyle(lock ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.GOLD));
        }

        if (lock) {
            List<ServerPlayer> inside = server.getLevel(dimension).players();
            // Iterates over a copy because evict() teleports players out of this level, which
            // removes them from the live list.
            for (ServerPlayer player : List.copyOf(inside)) {
                if (!opener(player)) {
                    evict(player);
                }
            }
        }

        // The true flag also echoes the result to other operators.
        source.sendSuccess(() -> Component.literal(headline + "."), true);
        ArcanaHub.LOG.info("[Arcana Hub] {} {}", headline, "by " + Moderation.by(source));
        return 1;
    }

    /** A readable dimension name: fixed names for the vanilla three, else the id path in title case. */
    static String name(ResourceKey<Level> dimension) {
        if (dimension == Level.NETHER) {
            return "The Nether";
        }
        if (dimension == Level.END) {
            return "The End";
        }
        if (dimension == Level.OVERWORLD) {
            return "The Overworld";
        }
        // Slashes and underscores become word breaks and empty pieces are skipped; for example
        // "deep_dark/caves" becomes "Deep Dark Caves", and "arcana:heaven" becomes "Heaven".
        String[] words = dimension.location().getPath().replace('/', ' ').replace('_', ' ').split(" ");
        StringBuilder out = new StringBuilder();
        for (String word : words) {
            if (!word.isEmpty()) {
                out.append(out.isEmpty() ? "" : " ")
                        .append(word.substring(0, 1).toUpperCase(Locale.ROOT))
                        .append(word.substring(1));
            }
        }
        return out.toString();
    }
}
