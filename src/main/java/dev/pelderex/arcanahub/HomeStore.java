package dev.pelderex.arcanahub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Players' named homes in one JSON file of the world folder. Each player's homes keep the order
 * they were first set in: that order decides which homes an allowance unlocks, and /homes lists
 * them the same way.
 *
 * The file: {"homes": {"<uuid>": [{"name", "dimension", "x", "y", "z", "yaw", "pitch"}, ...]}}.
 */
final class HomeStore {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final int MAX_NAME = 16;

    /** Where a home is: the dimension id, the position and the facing. */
    record Spot(String dimension, double x, double y, double z, float yaw, float pitch) {
        Spot {
            if (dimension == null || dimension.isBlank() || dimension.length() > 256
                    || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                    || !Float.isFinite(yaw) || !Float.isFinite(pitch)) throw new IllegalArgumentException("That spot can't be saved.");
        }
    }

    enum Result { SAVED, REMOVED, LOCKED, FULL, MISSING }

    private final Path file;
    /** Replaced whole on every change, and only once the file has been written. */
    private Map<UUID, Map<String, Spot>> homes;

    private HomeStore(Path file, Map<UUID, Map<String, Spot>> homes) {
        this.file = file;
        this.homes = homes;
    }

    /** An absent file is an empty store. A file that can't be read throws, so it is never overwritten. */
    static HomeStore open(Path file) throws IOException {
        Map<UUID, Map<String, Spot>> homes = new LinkedHashMap<>();
        if (Files.exists(file)) {
            try {
                JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
                for (Map.Entry<String, JsonElement> player : root.getAsJsonObject("homes").entrySet()) {
                    Map<String, Spot> own = new LinkedHashMap<>();
                    for (JsonElement element : player.getValue().getAsJsonArray()) {
                        JsonObject home = element.getAsJsonObject();
                        own.put(name(home.get("name").getAsString()), new Spot(home.get("dimension").getAsString(),
                                home.get("x").getAsDouble(), home.get("y").getAsDouble(), home.get("z").getAsDouble(),
                                home.get("yaw").getAsFloat(), home.get("pitch").getAsFloat()));
                    }
                    if (!own.isEmpty()) homes.put(UUID.fromString(player.getKey()), own);
                }
            } catch (RuntimeException malformed) {
                throw new IOException(file + " is not a valid homes file", malformed);
            }
        }
        return new HomeStore(file, homes);
    }

    /**
     * Lower-cases and checks a home name: 1 to 16 letters, digits, '_' or '-'. The message of the
     * exception is shown to the player.
     */
    static String name(String requested) {
        String name = requested == null ? "" : requested.trim().toLowerCase(Locale.ROOT);
        if (!name.matches("[a-z0-9_-]{1," + MAX_NAME + "}")) {
            throw new IllegalArgumentException("Home names are 1 to " + MAX_NAME + " letters, digits, '_' or '-'.");
        }
        return name;
    }

    /**
     * Saves the home. A new name past the limit is FULL; an existing name that the limit locks is
     * LOCKED and stays as it was. Replacing a home keeps its place in the order.
     */
    synchronized Result put(UUID owner, String name, Spot spot, int limit) throws IOException {
        Map<String, Spot> own = homes.getOrDefault(owner, Map.of());
        if (own.containsKey(name)) {
            if (!unlocked(owner, name, limit)) return Result.LOCKED;
        } else if (own.size() + 1 > limit) {
            return Result.FULL;
        }
        Map<String, Spot> changed = new LinkedHashMap<>(own);
        changed.put(name, spot);
        save(owner, changed);
        return Result.SAVED;
    }

    synchronized @Nullable Spot get(UUID owner, String name) {
        return homes.getOrDefault(owner, Map.of()).get(name);
    }

    /** Whether the name is among the first limit homes in names() order. */
    synchronized boolean unlocked(UUID owner, String name, int limit) {
        int index = names(owner).indexOf(name);
        return index >= 0 && index < limit;
    }

    synchronized List<String> names(UUID owner) {
        return List.copyOf(homes.getOrDefault(owner, Map.of()).keySet());
    }

    /** Locked homes can be removed too, which frees their place for the ones after them. */
    synchronized Result remove(UUID owner, String name) throws IOException {
        Map<String, Spot> own = homes.getOrDefault(owner, Map.of());
        if (!own.containsKey(name)) return Result.MISSING;
        Map<String, Spot> changed = new LinkedHashMap<>(own);
        changed.remove(name);
        save(owner, changed);
        return Result.REMOVED;
    }

    /**
     * Writes the whole store with the owner's homes changed, to a temporary file that is then moved
     * over the old one. The homes in memory change only after the move, so a failed write leaves
     * both the file and the store as they were.
     */
    private void save(UUID owner, Map<String, Spot> own) throws IOException {
        Map<UUID, Map<String, Spot>> next = new LinkedHashMap<>(homes);
        if (own.isEmpty()) next.remove(owner);
        else next.put(owner, own);

        JsonObject players = new JsonObject();
        for (Map.Entry<UUID, Map<String, Spot>> player : next.entrySet()) {
            JsonArray list = new JsonArray();
            for (Map.Entry<String, Spot> home : player.getValue().entrySet()) {
                Spot spot = home.getValue();
                JsonObject value = new JsonObject();
                value.addProperty("name", home.getKey());
                value.addProperty("dimension", spot.dimension());
                value.addProperty("x", spot.x());
                value.addProperty("y", spot.y());
                value.addProperty("z", spot.z());
                value.addProperty("yaw", spot.yaw());
                value.addProperty("pitch", spot.pitch());
                list.add(value);
            }
            players.add(player.getKey().toString(), list);
        }
        JsonObject root = new JsonObject();
        root.add("homes", players);

        Path dir = file.toAbsolutePath().getParent();
        Files.createDirectories(dir);
        Path temp = dir.resolve(file.getFileName() + ".tmp");
        Files.writeString(temp, GSON.toJson(root), StandardCharsets.UTF_8);
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        homes = next;
    }
}
