package dev.pelderex.arcanahub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.neoforged.fml.loading.FMLPaths;

import org.jetbrains.annotations.Nullable;

/**
 * Small shared JSON files, one per concern. Every writer holds the file lock and rewrites through
 * a temp file and an atomic move, so readers never see a torn file and writers from different
 * processes never interleave.
 */
final class Network {
    static final String RANKS = "ranks.json";
    static final String PUNISHMENTS = "punishments.json";

    private static final Gson GSON =
            new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /** The last stamp seen, per file. */
    private static final Map<String, String> SEEN = new ConcurrentHashMap<>();

    private Network() {}

    static Path folder() {
        Path path = Path.of(HubConfig.networkFolder());
        // A relative folder resolves against the game directory.
        return (path.isAbsolute() ? path : FMLPaths.GAMEDIR.get().resolve(path)).normalize();
    }

    /**
     * The stored data. A missing file is empty data; an unreadable one yields null, so a broken
     * read is never mistaken for empty data.
     */
    static @Nullable JsonObject read(String name) {
        Path file = folder().resolve(name);
        try {
            // Any IO failure or non-object content yields null rather than empty data.
            return Files.exists(file) ? parse(file) : new JsonObject();
        } catch (IOException | RuntimeException failure) {
            ArcanaHub.LOG.error("[Arcana Hub] Could not read {}; keeping what was loaded before", file, failure);
            return null;
        }
    }

    /** Read-modify-write under the cross-process lock. Throws on IO failure for the caller to report. */
    static synchronized void update(String name, Consumer<JsonObject> change) throws IOException {
        // synchronized as well, because one JVM cannot take an overlapping lock on the same file
        // twice. The file lock only orders separate processes.
        Path dir = folder();
        Files.createDirectories(dir);
        // The lock lives on its own file, so the data file can be replaced by a move while the
        // lock is held.
        try (FileChannel channel =
                        FileChannel.open(dir.resolve(".lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
                FileLock ignored = channel.lock()) {
            Path file = dir.resolve(name);
            String before = stamp(file);
            // Unlike read, a parse failure here throws before the change is applied, so a broken
            // file is never overwritten with fresh data.
            JsonObject data = Files.exists(file) ? parse(file) : new JsonObject();
            change.accept(data);

            Path temp = dir.resolve(name + ".tmp");
            Files.writeString(temp, GSON.toJson(data), StandardCharsets.UTF_8);
            replace(temp, file);
            // Records the stamp of this process's own write, so changed does not report it as an
            // outside change; an outside change not yet seen before it is still reported.
            SEEN.replace(name, before, stamp(file));
        }
    }

    /** True once per change to the file's stamp since it was last seen, including a deletion. */
    static boolean changed(String name) {
        String now = stamp(folder().resolve(name));
        // put returns the previous stamp. The first call for a name sees null and answers true.
        return !now.equals(SEEN.put(name, now));
    }

    static void forget() {
        SEEN.clear();
    }

    private static JsonObject parse(Path file) throws IOException {
        JsonElement parsed = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
        if (!parsed.isJsonObject()) throw new IOException(file + " is not a JSON object");
        return parsed.getAsJsonObject();
    }

    private static String stamp(Path file) {
        try {
            // The stamp is modification millis and size, for example "1234:512". A missing or
            // unreadable file gives "none".
            return Files.exists(file)
                    ? Files.getLastModifiedTime(file).toMillis() + ":" + Files.size(file)
                    : "none";
        } catch (IOException missing) {
            return "none";
        }
    }

    private static void replace(Path temp, Path file) throws IOException {
        // Up to 21 attempts with 10 ms sleeps between them, about 200 ms in all, before the last
        // AccessDeniedException is thrown.
        for (int attempt = 0; ; attempt++) {
            try {
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                return;
            } catch (AccessDeniedException busy) {
                // Retry briefly while the target is held elsewhere.
                if (attempt >= 20) throw busy;
                try {
                    Thread.sleep(10L);
                } catch (InterruptedException interrupted) {
                    // The interrupt flag is restored before giving up.
                    Thread.currentThread().interrupt();
                    throw busy;
                }
            }
        }
    }
}
