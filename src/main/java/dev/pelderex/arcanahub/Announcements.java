package dev.pelderex.arcanahub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.io.IOException;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * {@code /announce}: a note that lands on every server at once.
 *
 * <p>The note travels through a small shared file every server reads and
 * writes. Each server tracks the newest note it has shown and prints
 * anything newer, skipping its own.
 */
public final class Announcements {

    /** The shared file. */
    static final String FILE = "announcements.json";

    /** How many notes to keep on the shared file. */
    private static final int KEPT = 20;

    /** Time of the newest note this server has already shown. */
    private static volatile long seenUpTo = -1L;

    private Announcements() {}

    static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("announce")
                .requires(source -> source.hasPermission(2))
                .then(Commands.argument("message", StringArgumentType.greedyString())
                        .executes(Announcements::announce)));
    }

    private static int announce(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        String text = StringArgumentType.getString(context, "message").trim();
        long now = System.currentTimeMillis();
        String by = Moderation.by(source);

        // Shown here before the file write, so this server's players see the note even when the
        // write fails.
        show(source.getServer(), text, by);
        // Polls skip this note when it comes back from the shared file, as it is this server's own.
        // Setting an unset mark means the first poll no longer treats the file as unseen history.
        if (seenUpTo < 0) seenUpTo = now;

        try {
            Network.update(FILE, data -> {
                // A missing or non-array items entry is replaced by an empty list, and whatever it
                // held is discarded.
                if (!(data.get("items") instanceof JsonArray)) {
                    data.add("items", new JsonArray());
                }
                JsonArray items = data.getAsJsonArray("items");

                JsonObject item = new JsonObject();
                item.addProperty("at", now);
                item.addProperty("server", HubConfig.serverLabel());
                item.addProperty("by", by);
                item.addProperty("text", text);
                items.add(item);

                // Notes are appended, so index 0 is always the oldest. With KEPT at 20, a
                // twenty-first note drops the first.
                while (items.size() > KEPT) {
                    items.remove(0);
                }
            });
        } catch (IOException | RuntimeException error) {
            ArcanaHub.LOG.error("[Arcana Hub] Could not pass an announcement to the other servers", error);
            source.sendFailure(Component.literal(
                    "Shown on this server, but the other servers could not be told: " + error.getMessage()));
            // Still 1, because the note did reach this server.
            return 1;
        }

        // A player already saw the broadcast line itself, so only other senders get a
        // confirmation.
        if (!(source.getEntity() instanceof ServerPlayer)) {
            source.sendSuccess(() -> Component.literal("Announced on every server."), false);
        }
        return 1;
    }

    /** Shows notes from other servers; cheap when nothing changed. */
    static void poll(MinecraftServer server) {
        if (!Network.changed(FILE)) {
            return;
        }
        JsonObject data = Network.read(FILE);
        long now = System.currentTimeMillis();

        /*
         * The first poll only records where the file stood. Notes written
         * before this server booted are history it missed, not news to
         * shout about at whoever logs in first.
         */
        if (seenUpTo < 0) {
            seenUpTo = now;
            return;
        }
        if (data == null || !(data.get("items") instanceof JsonArray items)) {
            return;
        }

        long newest = seenUpTo;
        for (JsonElement element : items) {
            // Each entry must be an object carrying at, server, by and text. Any other shape
            // throws out of the poll before the mark moves.
            JsonObject item = element.getAsJsonObject();
            long at = item.get("at").getAsLong();
            // Notes older than a minute are skipped.
            if (at <= seenUpTo || now - at > 60000L) {
                continue;
            }
            // This server's own notes also advance the mark. The check below only keeps them from
            // printing twice.
            newest = Math.max(newest, at);
            if (!HubConfig.serverLabel().equals(item.get("server").getAsString())) {
                show(server, item.get("text").getAsString(), item.get("by").getAsString());
            }
        }
        seenUpTo = newest;
    }

    /** Prints a note to everyone on this server. */
    static void show(MinecraftServer server, String text, String by) {
        // Ampersand colour codes become section-sign formatting.
        MutableComponent message = Component.literal(
                text.replaceAll("&([0-9a-fk-orA-FK-OR])", "§$1"));
        // The log gets the text with its codes stripped, so "&6Hi" logs as "Hi".
        String plain = text.replaceAll("&[0-9a-fk-orA-FK-OR]", "");

        // The note is a sibling of the prefix, not its child, so it does not take the gold bold
        // style.
        Component line = Component.empty()
                .append(Component.literal("[Announcement] ")
                        .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD))
                .append(message);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            player.sendSystemMessage(line);
        }
        ArcanaHub.LOG.info("[Announcement] {} (by {})", plain, by);
    }
}
