// Stand-in for net.minecraft.network.chat.contents.TranslatableContents: plain, written from Arcana Hub's callers alone.
package net.minecraft.network.chat.contents;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

import net.minecraft.network.chat.Component;

public class TranslatableContents implements net.minecraft.network.chat.ComponentContents {
    /** The few keys whose lines the host's flows print; any other key renders as key[args]. */
    private static final Map<String, String> KNOWN = Map.of(
            "multiplayer.player.joined", "%s joined the game",
            "multiplayer.player.joined.renamed", "%s (formerly known as %s) joined the game",
            "multiplayer.player.left", "%s left the game",
            "chat.type.text", "<%s> %s");

    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args == null ? new Object[0] : args;
    }

    public String getKey() {
        return key;
    }

    public String getFallback() {
        return fallback;
    }

    public Object[] getArgs() {
        return args;
    }

    private static String text(Object arg) {
        return arg instanceof Component component ? component.getString() : String.valueOf(arg);
    }

    /**
     * Minecraft looks the key up in the loaded language and handles %1$s and %% marks. This stub
     * knows only the four formats above and fills plain %s marks in order, using an empty string
     * once the args run out. For any other key without a fallback it prints key[arg, arg], where
     * Minecraft would show the key alone.
     */
    @Override
    public String render() {
        String format = KNOWN.getOrDefault(key, fallback);
        if (format != null) {
            StringBuilder out = new StringBuilder();
            int next = 0;
            int at = 0;
            while (at < format.length()) {
                int mark = format.indexOf("%s", at);
                if (mark < 0) { out.append(format, at, format.length()); break; }
                out.append(format, at, mark).append(next < args.length ? text(args[next]) : "");
                next++;
                at = mark + 2;
            }
            return out.toString();
        }
        if (args.length == 0) return key;
        StringBuilder out = new StringBuilder(key).append('[');
        for (int i = 0; i < args.length; i++) out.append(i == 0 ? "" : ", ").append(text(args[i]));
        return out.append(']').toString();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TranslatableContents that && key.equals(that.key)
                && Objects.equals(fallback, that.fallback) && Arrays.equals(args, that.args);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, fallback, Arrays.hashCode(args));
    }

    @Override
    public String toString() {
        return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}";
    }
}
