package dev.pelderex.arcanahub;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import host.Launcher;

/**
 * A server for the tests, booted through the launcher in this JVM (one per test class), with its
 * standard output captured; and other servers of the network as processes of their own.
 */
final class TestServer {
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    static Launcher launcher;
    /** Set before boot by a client-mode test class (tagged "client"): the local player's name. */
    static String client;

    private TestServer() {
    }

    /**
     * Boots a server in a new folder under target/, with this settings file (null: none yet) and
     * any other files given as pairs of a path in the folder and its text.
     */
    static Launcher boot(String name, String settings, int port, String... files) throws IOException {
        Path dir = folder(name);
        if (settings != null) {
            Files.createDirectories(dir.resolve("config"));
            Files.writeString(dir.resolve("config/arcana-hub.toml"), settings);
        }
        for (int i = 0; i + 1 < files.length; i += 2) {
            Files.createDirectories(dir.resolve(files[i]).getParent());
            Files.writeString(dir.resolve(files[i]), files[i + 1]);
        }
        PrintStream console = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public synchronized void write(int b) {
                console.write(b);
                OUT.write(b);
            }

            @Override
            public synchronized void write(byte[] b, int off, int len) {
                console.write(b, off, len);
                OUT.write(b, off, len);
            }
        }, true, StandardCharsets.UTF_8));
        launcher = Launcher.boot(dir, port, client);
        return launcher;
    }

    /** Maven's build folder (target/ unless -DbuildDir says otherwise). */
    static final Path TARGET = Path.of(System.getProperty("arcanahub.target", "target")).toAbsolutePath();

    /** A fresh, empty folder under target/test-servers. */
    static Path folder(String name) throws IOException {
        Path dir = TARGET.resolve("test-servers").resolve(name);
        if (Files.exists(dir)) {
            try (var files = Files.walk(dir)) {
                files.sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
            }
        }
        Files.createDirectories(dir);
        return dir;
    }

    /** Everything printed so far. */
    static synchronized String output() {
        return OUT.toString(StandardCharsets.UTF_8);
    }

    /** Runs console lines and returns what they printed. */
    static String run(String... lines) {
        int start = output().length();
        for (String line : lines) {
            launcher.run(line);
        }
        return output().substring(start);
    }

    /** Another server of the network: the launcher as a process of its own, fed console lines. */
    static final class Remote implements AutoCloseable {
        final Process process;
        final Path log;
        private final BufferedWriter input;

        /** A server in a new folder; null settings start the one already in that folder again. */
        Remote(String name, String settings, int port) throws IOException {
            Path dir = settings == null ? TARGET.resolve("test-servers").resolve(name) : folder(name);
            if (settings != null) {
                Files.createDirectories(dir.resolve("config"));
                Files.writeString(dir.resolve("config/arcana-hub.toml"), settings);
            }
            log = dir.resolve("console.log");
            Path target = TARGET;
            List<String> command = new ArrayList<>(List.of(
                    Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-javaagent:" + target.resolve("arcana-hub-1.2.1-agent.jar"),
                    "-cp", target.resolve("classes") + java.io.File.pathSeparator
                            + Files.readString(target.resolve("classpath.txt")).trim(),
                    "host.Launcher", "--dir", dir.toString(), "--port", String.valueOf(port)));
            process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile()).start();
            input = new BufferedWriter(new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8));
        }

        void run(String... lines) throws IOException {
            for (String line : lines) {
                input.write(line);
                input.newLine();
            }
            input.flush();
        }

        String output() throws IOException {
            return Files.exists(log) ? Files.readString(log) : "";
        }

        /** Waits up to 30 s for the text to appear in this server's output. */
        boolean await(String text) throws IOException, InterruptedException {
            for (int i = 0; i < 300; i++) {
                if (output().contains(text)) return true;
                Thread.sleep(100);
            }
            return false;
        }

        @Override
        public void close() throws IOException, InterruptedException {
            if (process.isAlive()) {
                run("stop");
                if (!process.waitFor(20, java.util.concurrent.TimeUnit.SECONDS)) process.destroyForcibly();
            }
        }
    }
}
