/*
 * Reads a compressed NBT list of saved block entities, checks each against the live world, and
 * either reports what would happen or puts the saved data back. The command tree calls run, which
 * loads the file and passes each entry to restore. restore uses holds to decide whether a live
 * block entity already has contents. Outcomes are tallied by the text before their first colon and
 * written as a text report. The check run and the apply run take the same path and differ only at
 * the last step of restore.
 */
package dev.pelderex.arcanahub;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.fml.loading.FMLPaths;

/**
 * {@code /hubrestore blockentities <name>} reads {@code <name>.nbt} from {@code
 * arcana-restore/} and puts each listed block entity back — but only where the
 * block there is still the one the list recorded and the block entity there
 * now holds nothing.
 *
 * <p>Without {@code apply} nothing is changed: the result is written to
 * {@code <name>-checked.txt} and the command reports how many entries it would
 * restore. With {@code apply} the report goes to {@code <name>-applied.txt}.
 */
public final class BlockEntityRestore {
    private BlockEntityRestore() {
    }

    /**
     * Needs permission level 4; the name is one word, and a trailing apply literal selects the run
     * that changes blocks.
     */
    static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("hubrestore")
                .requires(source -> source.hasPermission(4))
                .then(Commands.literal("blockentities")
                        .then(Commands.argument("name", StringArgumentType.word())
                                .executes(context -> run(context, false))
                                .then(Commands.literal("apply")
                                        .executes(context -> run(context, true))))));
    }

    /**
     * Both the input list and the written reports live in this folder under the game directory.
     */
    static Path folder() {
        return FMLPaths.GAMEDIR.get().resolve("arcana-restore");
    }

    private static int run(CommandContext<CommandSourceStack> context, boolean apply) {
        CommandSourceStack source = context.getSource();
        String name = StringArgumentType.getString(context, "name");
        // Allows only 1 to 64 characters from this set, so the name cannot hold a path separator
        // or a dot.
        if (!name.matches("[A-Za-z0-9_-]{1,64}")) {
            source.sendFailure(Component.literal("Name the list with letters, digits, - or _ only."));
            return 0;
        }
        Path file = folder().resolve(name + ".nbt");
        CompoundTag list;
        try {
            // The unlimited heap accounter puts no size cap on the read; an unreadable file ends
            // the command with 0 before any entry is checked.
            list = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
        } catch (IOException failure) {
            source.sendFailure(Component.literal("Could not read " + file + ": " + failure.getMessage()));
            return 0;
        }
        MinecraftServer server = source.getServer();
        RegistryAccess.Frozen registries = server.registryAccess();
        Map<String, Integer> counts = new TreeMap<>();
        List<String> report = new ArrayList<>();
        for (Tag element : list.getList("entries", Tag.TAG_COMPOUND)) {
            // The cast holds because the list is asked for with the compound element type.
            CompoundTag entry = (CompoundTag) element;
            String dim = entry.getString("dim");
            String block = entry.getString("block");
            int[] at = entry.getIntArray("pos");
            CompoundTag saved = entry.getCompound("be");
            // Label for the report and log, e.g. "minecraft:overworld 10 64 -3", or the dimension
            // followed by "?" when pos is not three ints.
            String where = dim + " " + (at.length == 3 ? at[0] + " " + at[1] + " " + at[2] : "?");
            String outcome;
            try {
                // A malformed dimension id or any other runtime error is caught per entry, so one
                // bad entry does not stop the rest.
                outcome = restore(server.getLevel(ResourceKey.create(Registries.DIMENSION,
                        ResourceLocation.parse(dim))), at, block, saved, apply, registries);
            } catch (RuntimeException failure) {
                outcome = "failed: " + failure;
                ArcanaHub.LOG.warn("[Arcana Hub] Restoring {} failed", where, failure);
            }
            // The kind is the text before the first colon, e.g. "restored: was empty" counts as
            // "restored" and "would restore: missing" as "would restore"; the TreeMap keeps the
            // summary sorted.
            String kind = outcome.contains(":") ? outcome.substring(0, outcome.indexOf(':')) : outcome;
            counts.merge(kind, 1, Integer::sum);
            report.add(where + " " + block + " -> " + outcome);
        }
        try {
            // A failed report write is only logged; the summary is still sent and any restores
            // already made stay.
            Files.createDirectories(folder());
            Files.write(folder().resolve(name + (apply ? "-applied" : "-checked") + ".txt"),
                    report, StandardCharsets.UTF_8);
        } catch (IOException failure) {
            ArcanaHub.LOG.warn("[Arcana Hub] Could not write the restore report for {}", name, failure);
        }
        String summary = (apply ? "Restored" : "Checked") + " " + name + ": " + counts;
        ArcanaHub.LOG.info("[Arcana Hub] {}", summary);
        source.sendSuccess(() -> Component.literal(summary + " (report in arcana-restore/"
                + name + (apply ? "-applied" : "-checked") + ".txt)"), true);
        // Returns the number restored when applying, or the number that would be restored when
        // checking, else 0.
        return counts.getOrDefault(apply ? "restored" : "would restore", 0);
    }

    /**
     * Put the saved block entity on {@code at} — or, without {@code apply}, say
     * how it would go. A block entity that is missing or holds nothing is
     * replaced by the saved one; one that holds something is kept.
     */
    private static String restore(Level level, int[] at, String block, CompoundTag saved,
                                  boolean apply, HolderLookup.Provider registries) {
        // getLevel gave null because no loaded dimension has that id.
        if (level == null) {
            return "skipped: no such dimension";
        }
        if (at.length != 3) {
            return "skipped: no position";
        }
        BlockPos pos = new BlockPos(at[0], at[1], at[2]);
        LevelChunk chunk = level.getChunkAt(pos);
        BlockState state = chunk.getBlockState(pos);
        // Compares the block's registry id, e.g. "minecraft:chest", with the recorded string; any
        // other block skips the entry.
        if (!BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString().equals(block)) {
            return "skipped: the block there changed";
        }
        // CHECK looks up an existing block entity without creating one, so null here means it is
        // missing.
        BlockEntity live = chunk.getBlockEntity(pos, LevelChunk.EntityCreationType.CHECK);
        if (live != null && holds(live.saveWithoutMetadata(registries))) {
            return "kept: it holds things now";
        }
        if (!apply) {
            return live == null ? "would restore: missing" : "would restore: empty";
        }
        // Works on a copy so the entry's tag stays as read; the live position overwrites the saved
        // x, y and z.
        CompoundTag tag = saved.copy();
        tag.putInt("x", pos.getX());
        tag.putInt("y", pos.getY());
        tag.putInt("z", pos.getZ());
        if (live != null) {
            // An existing but empty block entity takes the saved data in place and is marked
            // changed so it is saved.
            live.loadWithComponents(tag, registries);
            live.setChanged();
        } else {
            // A missing one is built from the saved tag; a null result leaves the world unchanged
            // and counts as failed.
            BlockEntity restored = BlockEntity.loadStatic(pos, state, tag, registries);
            if (restored == null) {
                return "failed: the saved block entity could not be read";
            }
            level.setBlockEntity(restored);
            restored.setChanged();
        }
        // Pushes the new block entity data to clients watching this position.
        level.sendBlockUpdated(pos, state, state, Block.UPDATE_ALL);
        return "restored: " + (live == null ? "was missing" : "was empty");
    }

    /**
     * True when the block entity's saved form holds something: stored items, a
     * book, an item, a record, a loot table, or a sign with text on either side.
     */
    static boolean holds(CompoundTag tag) {
        // A container with at least one stored item counts as holding something.
        if (tag.getList("Items", Tag.TAG_COMPOUND).size() > 0) {
            return true;
        }
        if (tag.contains("Book") || tag.contains("item") || tag.contains("RecordItem")
                || tag.contains("LootTable")) {
            return true;
        }
        for (String side : new String[]{"front_text", "back_text"}) {
            ListTag messages = tag.getCompound(side).getList("messages", Tag.TAG_STRING);
            for (int i = 0; i < messages.size(); i++) {
                String message = messages.getString(i).strip();
                // A line counts as empty when blank, an empty JSON string or a JSON text object
                // with empty text; a sign whose messages are all such lines on both sides holds
                // nothing.
                if (!message.isEmpty() && !message.equals("\"\"") && !message.equals("{\"text\":\"\"}")) {
                    return true;
                }
            }
        }
        return false;
    }
}
