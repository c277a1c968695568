// Stand-in for net.minecraft.network.chat.Component: plain, written from Arcana Hub's callers alone.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

public interface Component extends com.mojang.brigadier.Message {
    Style getStyle();

    ComponentContents getContents();

    List<Component> getSiblings();

    /** Plain text: this node's contents, then its siblings in order. */
    @Override
    default String getString() {
        StringBuilder out = new StringBuilder(getContents().render());
        for (Component sibling : getSiblings()) out.append(sibling.getString());
        return out.toString();
    }

    default MutableComponent plainCopy() {
        return MutableComponent.create(getContents());
    }

    default MutableComponent copy() {
        MutableComponent copy = MutableComponent.create(getContents()).setStyle(getStyle());
        for (Component sibling : getSiblings()) copy.append(sibling.copy());
        return copy;
    }

    static MutableComponent literal(String text) {
        return MutableComponent.create(PlainTextContents.create(text));
    }

    static MutableComponent translatable(String key, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, null, args));
    }

    static MutableComponent empty() {
        return MutableComponent.create(PlainTextContents.EMPTY);
    }

    static Component nullToEmpty(String text) {
        return text == null ? empty() : literal(text);
    }

    /** A small real JSON text form: {"text":..} or {"translate":..,"with":[..]}, style keys, "extra". */
    final class Serializer {
        private static final Gson GSON = new Gson();

        private Serializer() {
        }

        /**
         * The registries argument is ignored in this stub, whereas Minecraft's serializer encodes
         * through registry-aware ops. Only text or translate nodes are written here, with the
         * style keys and "extra".
         */
        public static String toJson(Component component, HolderLookup.Provider registries) {
            return GSON.toJson(toTree(component));
        }

        public static MutableComponent fromJson(String json, HolderLookup.Provider registries) {
            return json == null ? null : fromTree(JsonParser.parseString(json));
        }

        static JsonElement toTree(Component component) {
            JsonObject out = new JsonObject();
            if (component.getContents() instanceof TranslatableContents translatable) {
                out.addProperty("translate", translatable.getKey());
                if (translatable.getArgs().length > 0) {
                    JsonArray with = new JsonArray();
                    for (Object arg : translatable.getArgs()) {
                        with.add(arg instanceof Component c ? toTree(c) : new JsonPrimitive(String.valueOf(arg)));
                    }
                    out.add("with", with);
                }
            } else {
                out.addProperty("text", component.getContents().render());
            }
            component.getStyle().writeJson(out);
            if (!component.getSiblings().isEmpty()) {
                JsonArray extra = new JsonArray();
                for (Component sibling : component.getSiblings()) extra.add(toTree(sibling));
                out.add("extra", extra);
            }
            return out;
        }

        static MutableComponent fromTree(JsonElement json) {
            if (json.isJsonPrimitive()) return literal(json.getAsString());
            if (json.isJsonArray()) {
                MutableComponent all = empty();
                for (JsonElement part : json.getAsJsonArray()) all.append(fromTree(part));
                return all;
            }
            JsonObject object = json.getAsJsonObject();
            MutableComponent result;
            if (object.has("translate")) {
                List<Object> args = new ArrayList<>();
                if (object.has("with")) for (JsonElement arg : object.getAsJsonArray("with")) args.add(fromTree(arg));
                result = translatable(object.get("translate").getAsString(), args.toArray());
            } else {
                result = literal(object.has("text") ? object.get("text").getAsString() : "");
            }
            result.setStyle(Style.readJson(object));
            if (object.has("extra")) for (JsonElement part : object.getAsJsonArray("extra")) result.append(fromTree(part));
            return result;
        }
    }
}
