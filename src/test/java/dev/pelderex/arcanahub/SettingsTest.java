package dev.pelderex.arcanahub;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A2: the settings file: defaults on first start, reread on change, bad values refused. */
class SettingsTest {
    static Path file;
    /** Seconds added to a fixed base for each save, so every save has a new, later timestamp. */
    static long saves;

    @BeforeAll
    static void start() throws Exception {
        TestServer.boot("settings", null, 0);
        file = TestServer.launcher.dir.resolve("config/arcana-hub.toml");
    }

    static String save(String text) throws Exception {
        Files.writeString(file, text);
        // A new timestamp, even within the file system's clock resolution.
        Files.setLastModifiedTime(file, FileTime.fromMillis(1_000_000 + 1000 * ++saves));
        return TestServer.run("tick 100");
    }

    @Test
    void defaultsThenReloadsAndRefusesBadValues() throws Exception {
        assertTrue(Files.readString(file).contains("role = \"off\""));
        TestServer.run("join Ola");
        assertTrue(TestServer.run("Ola /hub").contains("-> Ola: system: This server has no hub."));

        String out = save("role = \"world\"\n[world]\nname = \"Isle\"\n");
        assertTrue(out.contains("Settings: role world"), out);
        assertTrue(TestServer.run("Ola /hub").contains("-> Ola: transfer: 127.0.0.1:25565"));

        out = save("role = \"lobby\"\n");
        assertTrue(out.contains("role must be \"off\", \"hub\" or \"world\" (got \"lobby\")"), out);
        assertTrue(out.contains("keeping the settings already in use"), out);
        out = save("role = \"world\"\n[hub]\nport = 70000\n");
        assertTrue(out.contains("hub.port must be 1..65535 (got 70000)"), out);
        assertTrue(TestServer.run("Ola /hub").contains("-> Ola: transfer: 127.0.0.1:25565"));
    }
}
