// Stand-in for net.minecraft.Util: plain, written from Arcana Hub's callers alone.
package net.minecraft;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Util {
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "Worker");
        thread.setDaemon(true);
        return thread;
    });

    public static long getMillis() { return System.nanoTime() / 1_000_000L; }
    public static long getNanos() { return System.nanoTime(); }
    public static long getEpochMillis() { return System.currentTimeMillis(); }
    public static ExecutorService backgroundExecutor() { return BACKGROUND; }

    /** Moves {@code file} aside to {@code old}, puts {@code temp} in its place, then drops {@code old}. */
    public static void safeReplaceFile(Path file, Path temp, Path old) {
        try {
            if (Files.exists(file)) Files.move(file, old, StandardCopyOption.REPLACE_EXISTING);
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
            Files.deleteIfExists(old);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
