/*
 * Replaces the vanilla join and leave chat lines with styled, network-wide lines while
 * HubConfig.network() is on, and returns the original component unchanged otherwise or when it is
 * not one of the expected translatable messages. joined and left take the player's name from the
 * first translation argument through name, then build the styled line through line. The leave
 * line's destination comes from a TransferState on the player's connection, read once per leave.
 * transferDestination turns a host and port into a display name from the configuration.
 */
package dev.pelderex.arcanahub;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;

/** Rewrites the join/leave lines Vanilla prints into network-wide ones. */
public final class NetworkPresenceMessages {
    private NetworkPresenceMessages() {
    }

    /** Rewrites the join announcement to name this server. */
    public static Component joined(Component original) {
        if (!HubConfig.network()) {
            return original;
        }
        // Both the plain and the renamed join keys are accepted, and in either case only the first
        // argument is used as the name.
        Component name = name(original, "multiplayer.player.joined", "multiplayer.player.joined.renamed");
        if (name == null) {
            return original;
        }
        // The destination is "Hub" on the hub and the configured world name elsewhere, giving
        // lines such as "[+] Steve joined Hub".
        return line("[+] ", ChatFormatting.GREEN, name, " joined ",
                HubConfig.hub() ? "Hub" : HubConfig.worldName());
    }

    /** Rewrites the leave announcement, naming the transfer destination if there is one. */
    public static Component left(Component original, ServerPlayer player) {
        // A connection that does not implement TransferState is treated as having no transfer.
        return left(original, player.connection instanceof TransferState state ? state : null);
    }

    public static Component left(Component original, TransferState state) {
        // The destination is read before the network check, so it is taken on every leave whether
        // or not the line is rewritten.
        String destination = state == null ? null : state.arcanaHub$takeTransferDestination();
        if (!HubConfig.network()) {
            return original;
        }
        Component name = name(original, "multiplayer.player.left");
        if (name == null) {
            return original;
        }
        // With no destination the action is " disconnected" and nothing is appended; otherwise the
        // line reads like "[-] Steve left to Survival".
        return line("[-] ", ChatFormatting.RED, name,
                destination == null ? " disconnected" : " left to ", destination);
    }

    /**
     * Returns null unless the content is translatable, has at least one argument and its key is
     * one of keys; null makes both callers return the original line.
     */
    private static Component name(Component original, String... keys) {
        if (!(original.getContents() instanceof TranslatableContents text) || text.getArgs().length == 0) {
            return null;
        }
        boolean known = false;
        for (String key : keys) {
            if (key.equals(text.getKey())) { known = true; break; }
        }
        if (!known) {
            return null;
        }
        Object value = text.getArgs()[0];
        // A Component argument is copied so the new line does not share the original's mutable
        // instance, a String becomes a literal, and any other type gives null.
        return value instanceof Component component ? component.copy() : value instanceof String string ? Component.literal(string) : null;
    }

    private static Component line(String marker, ChatFormatting color, Component name,
                                  String action, String destination) {
        // The gray parent colours the action text, while the marker and name override it; the name
        // sits in a white empty parent, so a name without its own colour shows white rather than
        // gray.
        MutableComponent result = Component.empty().withStyle(ChatFormatting.GRAY)
                .append(Component.literal(marker).withStyle(color))
                .append(Component.empty().withStyle(ChatFormatting.WHITE).append(name))
                .append(Component.literal(action));
        if (destination != null) {
            result.append(Component.literal(destination).withStyle(ChatFormatting.AQUA));
        }
        return result;
    }

    /** Names a transfer destination from the configuration. */
    public static String transferDestination(String host, int port) {
        // The hub is checked before the worlds, so a world configured with the hub's address still
        // reports "Hub".
        if (same(host, port, HubConfig.hubHost(), HubConfig.hubPort())) {
            return "Hub";
        }
        for (HubConfig.World world : HubConfig.worlds()) {
            if (same(host, port, world.host(), world.port())
                    || same(host, port, world.statusHost(), world.statusPort())) {
                // A World can be reached by either of its addresses; report its name.
                return world.name();
            }
        }
        return "another server";
    }

    private static boolean same(String host, int port, String otherHost, int otherPort) {
        String normalized = normalize(host);
        // Matching needs a non-empty normalized host and a port from 1 to 65535, so a null or
        // blank host, or port 0, never matches anything.
        return !normalized.isEmpty() && port > 0 && port <= 65535
                && port == otherPort && normalized.equals(normalize(otherHost));
    }

    private static String normalize(String host) {
        if (host == null) {
            return "";
        }
        // Case and surrounding whitespace are ignored, and the brackets around an IPv6 literal and
        // one trailing dot are dropped, so both spellings of a host compare equal.
        String value = host.strip().toLowerCase(Locale.ROOT);
        if (value.startsWith("[") && value.endsWith("]")) {
            value = value.substring(1, value.length() - 1);
        }
        if (value.endsWith(".")) {
            value = value.substring(0, value.length() - 1);
        }
        return value;
    }

    /** Carries the transfer destination to the leave announcement. */
    public interface TransferState {
        void arcanaHub$rememberTransfer(String destination);

        String arcanaHub$takeTransferDestination();
    }
}
