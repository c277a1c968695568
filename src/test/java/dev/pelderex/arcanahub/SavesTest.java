/*
 * Boots one world server with a network folder and rolling saves set to 1 ms. It then checks four
 * things: restoring lost block entities from an NBT list, queued player-file writes, autosaves
 * spread over ticks, and a stop that waits for pending writes. Each test uses the static server
 * and overworld. The stop test is ordered last because it shuts the server down. The two
 * player-file tests block the write queue with a named pipe that a background thread opens only
 * after 3 s.
 */
package dev.pelderex.arcanahub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import host.Launcher;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Area H's saves on a world server: /hubrestore, player files off the server thread, rolling autosaves. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SavesTest {
    static Launcher server;
    static ServerLevel overworld;

    @BeforeAll
    static void start() throws Exception {
        // The settings ask for a 1 ms budget for rolling saves, which the autosave test relies on
        // to spread a pass over several ticks.
        server = TestServer.boot("saves", """
                role = "world"
                [world]
                name = "Survival"
                [network]
                folder = "net"
                [performance]
                rollingSaveMillis = 1
                """, 0);
        overworld = server.server.overworld();
    }

    /**
     * Builds one restore-list entry: dimension, expected block id, position (x, 70, 0) and the
     * block entity NBT to put back there.
     */
    private static CompoundTag entry(int x, String block, CompoundTag be) {
        CompoundTag entry = new CompoundTag();
        entry.putString("dim", "minecraft:overworld");
        entry.putString("block", block);
        entry.putIntArray("pos", new int[] {x, 70, 0});
        entry.put("be", be);
        return entry;
    }

    @Test
    void hubrestoreBlockEntities() throws Exception {
        // H1: a chest lost its block entity; the second entry's block is stone now.
        CompoundTag chest = new CompoundTag();
        chest.putString("id", "minecraft:chest");
        ListTag items = new ListTag();
        CompoundTag diamonds = new CompoundTag();
        diamonds.putString("id", "minecraft:diamond");
        items.add(diamonds);
        chest.put("Items", items);
        // Two entries, at x = 0 and x = 1, both expecting a chest and carrying the same
        // diamond-holding block entity.
        ListTag entries = new ListTag();
        entries.add(entry(0, "minecraft:chest", chest));
        entries.add(entry(1, "minecraft:chest", chest));
        CompoundTag list = new CompoundTag();
        list.put("entries", entries);
        Path folder = server.dir.resolve("arcana-restore");
        Files.createDirectories(folder);
        // Written compressed as arcana-restore/lost.nbt; the command takes the bare name "lost".
        NbtIo.writeCompressed(list, folder.resolve("lost.nbt"));
        // x = 0 still matches its entry's block, while x = 1 is now stone, so that entry no longer
        // matches.
        TestServer.run("setblock 0 70 0 minecraft:chest", "setblock 1 70 0 minecraft:stone");

        // Without "apply" the command only counts outcomes and writes a checked report, and the
        // world is left alone, as the next line confirms.
        String checked = TestServer.run("console /hubrestore blockentities lost");
        assertTrue(checked.contains("-> console: Checked lost: {skipped=1, would restore=1} (report in arcana-restore/lost-checked.txt)"), checked);
        assertNull(overworld.getBlockEntity(new BlockPos(0, 70, 0)));
        assertTrue(TestServer.run("console /hubrestore blockentities lost apply").contains("Restored lost: {restored=1, skipped=1}"));
        // Each report line reads dimension, x y z, block, then "->" followed by the outcome and
        // its reason.
        assertEquals(List.of("minecraft:overworld 0 70 0 minecraft:chest -> restored: was missing",
                "minecraft:overworld 1 70 0 minecraft:chest -> skipped: the block there changed"),
                Files.readAllLines(folder.resolve("lost-applied.txt")));
        // The restored chest must hold exactly the Items list that was written to the file.
        assertEquals(items, overworld.getBlockEntity(new BlockPos(0, 70, 0))
                .saveWithoutMetadata(server.server.registryAccess()).getList("Items", Tag.TAG_COMPOUND));
        // Once it holds things again, the chest is kept.
        assertTrue(TestServer.run("console /hubrestore blockentities lost apply").contains("Restored lost: {kept=1, skipped=1}"));

        // The name must stay inside arcana-restore/, and the file must exist.
        assertTrue(TestServer.run("console /hubrestore blockentities lost.nbt")
                .contains("-> console: Name the list with letters, digits, - or _ only."));
        // A name that passes the check but has no file gives a read error naming the resolved
        // path, and no checked report is written.
        assertTrue(TestServer.run("console /hubrestore blockentities gone")
                .contains("-> console: Could not read " + folder.resolve("gone.nbt")));
        assertFalse(Files.exists(folder.resolve("gone-checked.txt")));
    }

    /** Makes the file a pipe that is read after 3 s: the single writer thread stops there till then. */
    private static AtomicBoolean pipe(Path file) throws Exception {
        // mkfifo must exist and exit with 0, so this only works on a Unix-like system. Any write
        // to the pipe then blocks until a reader opens it.
        Files.createDirectories(file.getParent());
        assertEquals(0, new ProcessBuilder("mkfifo", file.toString()).start().waitFor());
        // Set before the read, so a true value shows that the 3 s have passed and the blocked
        // write can finish.
        AtomicBoolean opened = new AtomicBoolean();
        Thread reader = new Thread(() -> {
            try {
                Thread.sleep(3000);
                opened.set(true);
                Files.readAllBytes(file);
                Files.delete(file);
            } catch (Exception ignored) {
            }
        });
        // A daemon thread, so a pipe that is never read does not keep the JVM alive; its
        // exceptions are dropped.
        reader.setDaemon(true);
        reader.start();
        return opened;
    }

    private static Path playerFile(String name, String suffix) {
        // Player files are named by UUID plus a suffix, such as .dat or .cosarmor.
        String uuid = server.server.getPlayerList().getPlayerByName(name).getStringUUID();
        return server.dir.resolve("world/playerdata/" + uuid + suffix);
    }

    @Test
    void playerFilesOffTheServerThread() throws Exception {
        // H2, H3: both hooks are in.
        assertTrue(TestServer.output().contains("Player files are written off the server thread, Cosmetic Armor's too"));
        // Ann is moved to x = 7 so her saved file can later be told apart from a fresh spawn.
        TestServer.run("join Bob", "join Ann", "Ann move 7 80 7");
        // Bob's Cosmetic Armor file is written first at his leave; every later write queues behind it.
        AtomicBoolean opened = pipe(playerFile("Bob", ".cosarmor"));
        TestServer.run("leave Bob", "leave Ann");
        // The leaves returned before the reader's 3 s were up, so they only queued the writes.
        assertFalse(opened.get(), "the leaves did not wait for the writes");
        // Ann's load waits for her file (keyed by her UUID), which is written after Bob's.
        TestServer.run("join Ann");
        assertTrue(opened.get());
        assertEquals(7, server.server.getPlayerList().getPlayerByName("Ann").getX());
    }

    @Test
    void rollingAutosave() {
        // H4: the autosave lists the changed chunks; each tick after it saves some for up to 1 ms.
        ChunkMap chunks = overworld.getChunkSource().chunkMap;
        // x steps by 16, for example i = 2 gives x = 32, so each of the 300 blocks lands in its
        // own chunk column at z = 4096.
        for (int i = 0; i < 300; i++) TestServer.run("setblock " + i * 16 + " 64 4096 minecraft:stone");
        int before = chunks.savedChunks();
        // Runs up to the next multiple of 6000 ticks; from tick 6100, for example, it runs 5900
        // ticks to reach 12000. No chunk has been saved yet at that point.
        TestServer.run("tick " + (6000 - server.server.getTickCount() % 6000));
        assertEquals(before, chunks.savedChunks());
        TestServer.run("tick 1");
        int first = chunks.savedChunks() - before;
        // With a 1 ms budget, the first tick after the boundary saves some of the 300 chunks but
        // not all of them.
        assertTrue(first > 0 && first < 300, first + " saved in the first tick");
        Matcher done = Pattern.compile("Autosave: (\\d+) chunks saved over (\\d+) ticks").matcher(TestServer.run("tick 400"));
        assertTrue(done.find());
        // The pass must cover at least the 300 changed chunks and take more than one tick.
        assertTrue(Integer.parseInt(done.group(1)) >= 300 && Integer.parseInt(done.group(2)) > 1, done.group());

        // /save-all during a pass saves the rest at once and ends the pass.
        for (int i = 0; i < 50; i++) TestServer.run("setblock " + i * 16 + " 64 8192 minecraft:stone");
        before = chunks.savedChunks();
        // The same jump to the boundary starts a new pass over the 50 chunks changed at z = 8192.
        TestServer.run("tick " + (6000 - server.server.getTickCount() % 6000));
        String out = TestServer.run("console /save-all");
        // /save-all saves the rest at once, so the ending pass reports 0 chunks over 1 tick.
        assertTrue(out.contains("Saved the game") && out.contains("Autosave: 0 chunks saved over 1 ticks"), out);
        assertTrue(chunks.savedChunks() - before >= 50);
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void stopWaitsForPendingWrites() throws Exception {
        // H2: the stop drains the queue, with Cid's file behind a blocked write.
        TestServer.run("join Cid", "Cid move 3 90 3");
        Path file = playerFile("Cid", ".dat");
        AtomicBoolean opened = pipe(playerFile("Cid", ".cosarmor"));
        // Cid's .dat write is queued behind the blocked .cosarmor pipe write, so the stop can only
        // return once the reader has drained it.
        TestServer.run("stop");
        assertTrue(opened.get());
        ListTag pos = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()).getList("Pos", Tag.TAG_DOUBLE);
        // Index 1 of the Pos list is y, which must be the 90 Cid was moved to.
        assertEquals(90, pos.getDouble(1));
    }
}
