// Stand-in for net.minecraft.network.protocol.status.ServerStatus: plain, written from Arcana Hub's callers alone.
package net.minecraft.network.protocol.status;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;

/**
 * Converts a status to and from the ping JSON with Gson, where Minecraft's ServerStatus uses a
 * codec. toJson leaves out absent parts, an empty sample and a false isModded. fromJson reads
 * missing booleans as false and drops a favicon that lacks the PNG data prefix.
 */
public record ServerStatus(Component description, Optional<Players> players, Optional<Version> version,
                           Optional<Favicon> favicon, boolean enforcesSecureChat, boolean isModded) {
    private static final String PNG = "data:image/png;base64,";

    public record Players(int max, int online, List<GameProfile> sample) {
    }

    public record Version(String name, int protocol) {
    }

    public record Favicon(byte[] iconBytes) {
    }

    /** The JSON reply to Minecraft's status ping. */
    public static String toJson(ServerStatus status) {
        JsonObject out = new JsonObject();
        out.add("description", JsonParser.parseString(Component.Serializer.toJson(status.description(), null)));
        status.players().ifPresent(players -> {
            JsonObject json = new JsonObject();
            json.addProperty("max", players.max());
            json.addProperty("online", players.online());
            if (!players.sample().isEmpty()) {
                JsonArray sample = new JsonArray();
                for (GameProfile profile : players.sample()) {
                    JsonObject entry = new JsonObject();
                    entry.addProperty("name", profile.getName());
                    entry.addProperty("id", profile.getId().toString());
                    sample.add(entry);
                }
                json.add("sample", sample);
            }
            out.add("players", json);
        });
        status.version().ifPresent(version -> {
            JsonObject json = new JsonObject();
            json.addProperty("name", version.name());
            json.addProperty("protocol", version.protocol());
            out.add("version", json);
        });
        status.favicon().ifPresent(icon -> out.addProperty("favicon", PNG + Base64.getEncoder().encodeToString(icon.iconBytes())));
        out.addProperty("enforcesSecureChat", status.enforcesSecureChat());
        if (status.isModded()) out.addProperty("isModded", true);
        return out.toString();
    }

    public static ServerStatus fromJson(String text) {
        JsonObject json = JsonParser.parseString(text).getAsJsonObject();
        Component description = json.has("description")
                ? Component.Serializer.fromJson(json.get("description").toString(), null) : Component.empty();
        Optional<Players> players = Optional.empty();
        if (json.has("players")) {
            JsonObject block = json.getAsJsonObject("players");
            List<GameProfile> sample = new ArrayList<>();
            if (block.has("sample")) {
                for (JsonElement entry : block.getAsJsonArray("sample")) {
                    JsonObject profile = entry.getAsJsonObject();
                    sample.add(new GameProfile(UUID.fromString(profile.get("id").getAsString()), profile.get("name").getAsString()));
                }
            }
            players = Optional.of(new Players(block.get("max").getAsInt(), block.get("online").getAsInt(), sample));
        }
        Optional<Version> version = json.has("version") ? Optional.of(new Version(
                json.getAsJsonObject("version").get("name").getAsString(),
                json.getAsJsonObject("version").get("protocol").getAsInt())) : Optional.empty();
        Optional<Favicon> favicon = Optional.empty();
        if (json.has("favicon") && json.get("favicon").getAsString().startsWith(PNG)) {
            favicon = Optional.of(new Favicon(Base64.getDecoder().decode(json.get("favicon").getAsString().substring(PNG.length()))));
        }
        return new ServerStatus(description, players, version, favicon,
                json.has("enforcesSecureChat") && json.get("enforcesSecureChat").getAsBoolean(),
                json.has("isModded") && json.get("isModded").getAsBoolean());
    }
}
