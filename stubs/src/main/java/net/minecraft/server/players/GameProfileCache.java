// Stand-in for net.minecraft.server.players.GameProfileCache: plain, written from Arcana Hub's callers alone.
package net.minecraft.server.players;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Name and id of every profile seen at login, kept in the server folder's usercache.json across restarts. */
public class GameProfileCache {
    private final Map<UUID, GameProfile> byId = new ConcurrentHashMap<>();
    private final Map<String, GameProfile> byName = new ConcurrentHashMap<>();
    private final Path file;

    /** Reads the names saved in the file, if it exists. */
    public GameProfileCache(Path file) {
        this.file = file;
        if (!Files.exists(file)) return;
        try {
            for (JsonElement entry : JsonParser.parseString(Files.readString(file)).getAsJsonArray()) {
                JsonObject o = entry.getAsJsonObject();
                remember(new GameProfile(UUID.fromString(o.get("uuid").getAsString()), o.get("name").getAsString()));
            }
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }

    public void add(GameProfile profile) {
        remember(profile);
        // No expiresOn date is written, unlike real usercache.json entries, so entries here never
        // expire.
        JsonArray all = new JsonArray();
        for (GameProfile known : byId.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("name", known.getName());
            o.addProperty("uuid", known.getId().toString());
            all.add(o);
        }
        try {
            Files.writeString(file, all.toString());
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }

    private void remember(GameProfile profile) {
        GameProfile previous = byId.put(profile.getId(), profile);
        if (previous != null) byName.remove(previous.getName().toLowerCase(Locale.ROOT), previous);
        byName.put(profile.getName().toLowerCase(Locale.ROOT), profile);
    }

    public Optional<GameProfile> get(UUID id) { return Optional.ofNullable(byId.get(id)); }
    /**
     * A miss returns empty here; the real cache looks an unknown or expired name up through the
     * profile repository and caches the result.
     */
    public Optional<GameProfile> get(String name) { return Optional.ofNullable(byName.get(name.toLowerCase(Locale.ROOT))); }
}
