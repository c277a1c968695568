/*
 * Reads the supporter settings file, a small JSON object with an enabled flag and a service URL,
 * and pairs the URL with a token taken from the environment. createDefault writes a disabled
 * template when the file is missing. load returns null when the file is absent or disabled, and
 * throws IOException for any invalid content. managed reports whether the file exists and either
 * claims to be enabled or cannot be read.
 */
package dev.pelderex.arcanahub.supporter;

import com.google.gson.JsonObject;

import dev.pelderex.arcanahub.link.StoreLinkPolicy;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.function.Function;

final class SupporterConfig {
    final URI origin;
    final String token;

    private SupporterConfig(URI origin, String token) {
        this.origin = origin;
        this.token = token;
    }

    static boolean managed(Path path) {
        if (!Files.exists(path)) return false;
        try (InputStream input = Files.newInputStream(path)) {
            // Reads at most 4097 bytes but passes 4096 to parse as the limit.
            return SupporterJson.bool(
                    SupporterJson.parse(input.readNBytes(4097), 4096), "enabled");
        } catch (IOException | RuntimeException invalid) {
            // A file that cannot be read or parsed counts as managed, so a broken config is not
            // treated the same as a disabled one.
            return true;
        }
    }

    static SupporterConfig load(Path path, Function<String, String> environment) throws IOException {
        if (!Files.exists(path)) return null;
        try (InputStream input = Files.newInputStream(path)) {
            JsonObject value = SupporterJson.parse(input.readNBytes(4097), 4096);
            SupporterJson.fields(value, "enabled", "serviceUrl");
            if (!SupporterJson.bool(value, "enabled")) return null;
            URI origin = StoreLinkPolicy.serviceOrigin(
                    SupporterJson.text(value, "serviceUrl", 512, false));
            // The token comes only from the environment, never from the file; a missing or invalid
            // token fails the whole load.
            String token = environment.apply("ARCANA_MEMBERSHIPS_GAME_TOKEN");
            if (!StoreLinkPolicy.validToken(token)) throw SupporterJson.invalid();
            return new SupporterConfig(origin, token);
        } catch (RuntimeException invalid) {
            throw new IOException("Invalid supporter settings");
        }
    }

    static void createDefault(Path path) throws IOException {
        if (Files.exists(path)) return;
        Files.createDirectories(path.toAbsolutePath().getParent());
        try {
            // CREATE_NEW fails instead of overwriting if the file appeared after the exists check,
            // and that case is ignored.
            Files.writeString(path, """
                    {
                      "enabled": false,
                      "serviceUrl": "http://127.0.0.1:8788"
                    }
                    """, StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW,
                    StandardOpenOption.WRITE);
        } catch (FileAlreadyExistsException ignored) {
        }
    }
}
