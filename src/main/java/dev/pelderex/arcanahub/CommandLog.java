package dev.pelderex.arcanahub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.ParseResults;

import dev.pelderex.arcanahub.link.StoreLinkPolicy;
import dev.pelderex.arcanahub.mixin.CommandSourceAccess;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.rcon.RconConsoleSource;
import net.minecraft.world.level.BaseCommandBlock;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.CommandEvent;

import org.jetbrains.annotations.Nullable;

/// Posts the commands that are run to a Discord webhook: who ran what, and whether it actually ran.
/// Players, operators included, the console and RCON are logged. Each line also goes to the server
/// log on the INFO level.
///
/// The filter is `[discord] commandLogSkip`, entries matched at word boundaries.
///
/// Whispers hide their message text unless private messages are logged. Command blocks are logged
/// only with [HubConfig#logCommandBlocks].
///
/// Delivery runs on one daemon thread: the queue is drained every 2.5s in batches, 429 waits on the
/// hinted `retry_after`, 5xx and network failures wait before retry, and 4xx drops the batch and
/// warns at most once a minute.
final class CommandLog {
    /// Undelivered lines held at most; past this, oldest are dropped and a lost count reported on the
    /// next send, so a dead URL never grows memory.
    private static final int MAX_WAITING = 2000;

    /// Characters of log lines per post, leaving room for the code fence under Discord's 2000-character
    /// message limit.
    private static final int MAX_POST = 1900;

    /// Longest single log line; longer ones are cut, so one line cannot blow past [#MAX_POST] by itself.
    private static final int MAX_LINE = 300;

    /**
     * Used as a fixed delay, so 2.5s counts from the end of one post. A slow post never overlaps
     * the next.
     */
    private static final long PERIOD = 2500L;
    private static final Set<String> WHISPERS = Set.of("msg", "tell", "w");
    private static final Set<String> TEAM = Set.of("teammsg", "tm");
    /**
     * A deque, so a failed batch can go back to the head in order.
     */
    private static final LinkedBlockingDeque<String> WAITING = new LinkedBlockingDeque<>();
    private static final AtomicInteger DROPPED = new AtomicInteger();
    private static volatile @Nullable ScheduledExecutorService worker;
    private static volatile @Nullable HttpClient http;
    /// Do not POST before this moment, set after a failed or refused post.
    private static volatile long pausedUntil;
    /**
     * Starts at 0, so the first warning always logs.
     */
    private static volatile long warnedAt;

    static synchronized void start() {
        // A second start while running is a no-op.
        if (worker != null) return;
        http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
        final ScheduledExecutorService next = Executors.newSingleThreadScheduledExecutor(task -> {
            final Thread thread = new Thread(task, "Arcana Hub command log");
            thread.setDaemon(true);
            return thread;
        });
        next.scheduleWithFixedDelay(() -> ArcanaHub.safe("posting the command log", CommandLog::post), PERIOD, PERIOD, TimeUnit.MILLISECONDS);
        worker = next;
    }

    static synchronized void stop() {
        final ScheduledExecutorService running = worker;
        // Cleared before the shutdown, so start can run again afterwards.
        worker = null;
        if (running == null) return;
        running.shutdown();
        try {
            // Give a running post up to three seconds, then send a few more batches of what is still
            // waiting.
            running.awaitTermination(3, TimeUnit.SECONDS);
        } catch (final InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
        // Drops any backoff, so the final flush is not skipped by a pending pause. A failure
        // during the flush sets a new pause and ends it early.
        pausedUntil = 0L;
        // At most three batches of about 1900 characters each. Anything left after that is lost
        // with the daemon thread.
        for (int i = 0; i < 3 && !WAITING.isEmpty(); i++) {
            ArcanaHub.safe("posting the command log", CommandLog::post);
        }
    }

    /// Logs one command: who sent it, what was typed, and whether it ran. Sources of unknown kind, and
    /// command blocks unless logCommandBlocks is on, are not logged.
    static void command(final CommandEvent event) {
        if (!HubConfig.network()) return;
        final ParseResults<CommandSourceStack> parse = event.getParseResults();
        final String who = who(parse.getContext().getSource());
        if (who == null) return;
        // Normalised only for skip matching. For example "  TP   Me " becomes "tp me". The logged
        // text keeps the original case.
        final String typed = parse.getReader().getString().trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
        for (final String skip : HubConfig.logSkip()) {
            // Word boundary match: skip "msg" matches "msg bob" but not "msgs".
            if (typed.equals(skip) || typed.startsWith(skip + " ")) return;
        }
        // Counts as run only when not cancelled, with no parse error, and with the last parsed
        // node executable.
        final boolean ran = !event.isCanceled()
            && Commands.getParseException(parse) == null
            && parse.getContext().getLastChild().getCommand() != null;
        String line = who + ": /"
            + hide(parse.getReader().getString().trim())
            + (ran ? "" : "   (rejected)");
        // Keep each command on one line.
        line = line.replace('\n', ' ').replace('\r', ' ');
        // A 400-character line becomes 297 characters plus "...", which is exactly MAX_LINE.
        if (line.length() > MAX_LINE) line = line.substring(0, MAX_LINE - 3) + "...";
        ArcanaHub.LOG.info("[Commands] {}", line);
        // The server log gets the line even when no webhook is set. Only the queue needs a URL.
        if (HubConfig.commandLog().isEmpty()) return;
        // Evicts oldest first. pollFirst can return null when post drains the queue at the same
        // moment.
        while (WAITING.size() >= MAX_WAITING) {
            if (WAITING.pollFirst() == null) break;
            DROPPED.incrementAndGet();
        }
        // Break up triple backticks with zero-width spaces so they cannot close the code fence.
        WAITING.offerLast(line.replace("```", "`\u200b`\u200b`"));
    }

    private static @Nullable String who(final CommandSourceStack source) {
        final CommandSource origin = ((CommandSourceAccess) source).arcanaHub$source();
        if (origin instanceof final ServerPlayer player) {
            final Ranks.Rank rank = Ranks.of(player.getUUID());
            return player.getGameProfile().getName() + (rank.staff() ? " [" + rank.title + "]" : "");
        }
        if (origin instanceof MinecraftServer) return "Console";
        if (origin instanceof RconConsoleSource) return "RCON";
        if (origin instanceof final BaseCommandBlock block && HubConfig.logCommandBlocks()) {
            final Vec3 at = block.getPosition();
            // Floor, so x = -0.5 gives -1, not the 0 a plain cast would give.
            return "Command block at " + (int) Math.floor(at.x) + " " + (int) Math.floor(at.y) + " " + (int) Math.floor(at.z);
        }
        return null; // other sources are not logged
    }

    private static String hide(String command) {
        // Redaction runs first and whatever the privacy setting, so link redaction always applies.
        command = StoreLinkPolicy.redactCommand(command);
        if (HubConfig.logPrivateMessages()) return command;
        // The limit of 3 keeps the message whole: "msg Bob hi there" becomes "msg", "Bob", "hi
        // there".
        final String[] parts = command.split(" ", 3);
        final String root = parts[0].toLowerCase(Locale.ROOT);
        // Hide only exact command forms with arguments.
        if (WHISPERS.contains(root) && parts.length == 3) return parts[0] + " " + parts[1] + " [message hidden]";
        if (TEAM.contains(root) && parts.length >= 2) return parts[0] + " [message hidden]";
        return command;
    }

    /// One POST for at most [#MAX_POST] characters of lines. Lines that do not fit go out on the next run.
    private static void post() {
        final String url = HubConfig.commandLog();
        final HttpClient client = http;
        if (url.isEmpty() || client == null) {
            WAITING.clear(); // nowhere to send; the queue must not keep growing
            return;
        }
        final long now = System.currentTimeMillis();
        if (now < pausedUntil || WAITING.isEmpty()) return;

        final ArrayList<String> batch = new ArrayList<>();
        int length = 0;
        // getAndSet claims the lost count atomically, so each drop is reported once. The note
        // counts toward the post size.
        final int lost = DROPPED.getAndSet(0);
        if (lost > 0) {
            final String note = "(" + lost + " earlier lines were dropped: Discord could not keep up)";
            batch.add(note);
            length += note.length() + 1;
        }

        String line;
        // The first entry is always taken. Each line adds its length plus one for the joining
        // newline.
        while ((line = WAITING.peekFirst()) != null && (batch.isEmpty() || length + line.length() + 1 <= MAX_POST)) {
            WAITING.pollFirst();
            batch.add(line);
            length += line.length() + 1;
        }
        if (batch.isEmpty()) return;

        final JsonObject body = new JsonObject();
        body.addProperty("username", HubConfig.serverLabel());
        body.addProperty("content", "```\n" + String.join("\n", batch) + "\n```");
        final JsonObject mentions = new JsonObject();
        // An empty parse list means @everyone or role mentions inside typed commands notify
        // nobody.
        mentions.add("parse", new JsonArray()); // mentions in a typed command ping nobody
        body.add("allowed_mentions", mentions);

        final HttpRequest request = HttpRequest.newBuilder(URI.create(url))
            .timeout(Duration.ofSeconds(15))
            .header("Content-Type", "application/json")
            .header("User-Agent", "ArcanaHub command log")
            .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
            .build();
        try {
            final HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            final int code = response.statusCode();
            if (code == 429) {
                putBack(batch);
                pausedUntil = System.currentTimeMillis() + retryAfter(response);
            } else if (code >= 500) {
                putBack(batch);
                pausedUntil = System.currentTimeMillis() + 10_000L;
            } else if (code >= 400) {
                warn("Discord refused the command log (HTTP " + code + "); check [discord] commandLog in config/arcana-hub.toml");
                pausedUntil = System.currentTimeMillis() + 60_000L;
            }
        } catch (final IOException failure) {
            putBack(batch);
            pausedUntil = System.currentTimeMillis() + 15_000L;
            warn("Could not reach Discord for the command log: " + failure);
        } catch (final InterruptedException interrupted) {
            putBack(batch);
            Thread.currentThread().interrupt();
        }
    }

    /// Back to the head, order kept, so transient failures lose nothing.
    private static void putBack(final List<String> batch) {
        // Walking backwards with offerFirst keeps the order: with [a, b], b goes in, then a in
        // front of it.
        for (int i = batch.size() - 1; i >= 0; i--) WAITING.offerFirst(batch.get(i));
    }

    private static long retryAfter(final HttpResponse<String> response) {
        try {
            final JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();
            if (!json.has("retry_after")) return 5_000L;
            // retry_after is in seconds. 1.2 gives 1450ms, and 0.1 gives 350, raised to the 500ms
            // floor.
            return Math.max(500L, (long) (json.get("retry_after").getAsDouble() * 1000.0) + 250L);
        } catch (final RuntimeException nonJson) {
            return 5_000L;
        }
    }

    private static void warn(final String message) {
        final long now = System.currentTimeMillis();
        // At most one warning per minute, whatever the cause. Warnings in between are dropped, not
        // queued.
        if (now - warnedAt < 60_000L) return;
        warnedAt = now;
        ArcanaHub.LOG.warn("[Arcana Hub] {}", message);
    }

    private CommandLog() {
    }
}
