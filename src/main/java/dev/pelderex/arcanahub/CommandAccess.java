package dev.pelderex.arcanahub;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.FMLPaths;

import org.jetbrains.annotations.Nullable;

/// Lets [Ranks] staff ranks decide who may use which command. Two steps:
///   1. [#remove] pulls named commands out of the root of the tree. The reflection is best-effort: if it
///      breaks, the tree just stays as it is and the rest still works.
///   2. [#wrap] swaps every node's requirement for a [RankRequirement] whose answer follows the
///      player's rank. Staff without rules keep vanilla's answer; ops always get vanilla's answer.
/// Network mode only.
final class CommandAccess {
    /**
     * Resolved once when the class loads. A null field switches off the matching step for the life
     * of the server, with no retry.
     */
    private static final @Nullable Field REQUIREMENT = field("requirement");
    private static final @Nullable Field CHILDREN = field("children");
    private static final @Nullable Field LITERALS = field("literals");

    /**
     * Returns null instead of throwing, so a Brigadier without these private fields costs only the
     * feature, not the server start.
     */
    private static @Nullable Field field(String name) {
        try {
            final Field field = CommandNode.class.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException | RuntimeException failure) {
            ArcanaHub.LOG.error("[Arcana Hub] Cannot reach CommandNode.{}; staff ranks will not change who may use which command",
                name, failure);
            return null;
        }
    }

    /// Drop these names from the root of the tree. When the fields cannot be reached, leave the tree
    /// whole.
    static void remove(final CommandDispatcher<CommandSourceStack> dispatcher, final String... names) {
        // Both maps are needed. Removing from only one would leave the name half-present in the
        // tree.
        if (CHILDREN == null || LITERALS == null) return;
        try {
            final RootCommandNode<CommandSourceStack> root = dispatcher.getRoot();
            // Brigadier keeps literal children in their own map next to the general one, so a name
            // must leave both or it can still be parsed or listed.
            @SuppressWarnings("unchecked") final Map<String, ?> children = (Map<String, ?>) CHILDREN.get(root);
            @SuppressWarnings("unchecked") final Map<String, ?> literals = (Map<String, ?>) LITERALS.get(root);
            for (final String name : names) {
                children.remove(name);
                literals.remove(name);
            }
        } catch (final IllegalAccessException unreachable) {
            // setAccessible already succeeded in field, so this is not expected to happen.
            throw new IllegalStateException(unreachable);
        }
    }

    /// The dispatcher [#wrap] last went through. When the server hands out a different one, players
    /// need their command tree sent again.
    private static @Nullable CommandDispatcher<CommandSourceStack> wrapped;

    /// Wrap the requirement of every command node. Returns how many were wrapped just now
    /// (already-wrapped nodes are skipped).
    static int wrap(final CommandDispatcher<CommandSourceStack> dispatcher) {
        if (REQUIREMENT == null) return 0;
        // A one-slot array, so the recursive calls can share and bump one counter.
        final int[] fresh = {0};
        for (final CommandNode<CommandSourceStack> child : dispatcher.getRoot().getChildren()) {
            wrap(child, child.getName(), null, fresh, 0);
        }
        // Recorded only after the pass, so tick sees any other dispatcher as replaced.
        wrapped = dispatcher;
        return fresh[0];
    }

    /// Wraps a dispatcher the server has swapped in, or nodes added since the last pass, and then sends
    /// every player a fresh command tree.
    static void tick(final MinecraftServer server) {
        final CommandDispatcher<CommandSourceStack> dispatcher = server.getCommands().getDispatcher();
        final boolean replaced = dispatcher != wrapped;
        // Trees are resent only when something changed, either new nodes wrapped or a new
        // dispatcher. Otherwise a tick with nothing new sends nothing.
        if (wrap(dispatcher) <= 0 && !replaced) return;
        for (final ServerPlayer player : server.getPlayerList().getPlayers()) {
            server.getCommands().sendCommands(player);
        }
    }

    private static void wrap(
        final CommandNode<CommandSourceStack> node,
        final String path,
        final @Nullable RankRequirement parent,
        final int[] fresh,
        final int depth
    ) {
        // Caps recursion. Nodes deeper than 40 levels keep their vanilla requirement.
        if (depth > 40) return;
        final RankRequirement requirement;
        // An existing wrapper is reused, so repeated passes never wrap a wrapper and nest
        // originals.
        if (node.getRequirement() instanceof RankRequirement existing) {
            requirement = existing;
        } else {
            requirement = new RankRequirement(node.getRequirement());
            try {
                REQUIREMENT.set(node, requirement);
            } catch (final IllegalAccessException unreachable) {
                throw new IllegalStateException(unreachable);
            }
            fresh[0]++;
        }
        // Also runs for reused wrappers, so a node reached under a second path records that path
        // too.
        requirement.place(path, parent);
        for (final CommandNode<CommandSourceStack> child : node.getChildren()) {
            // Paths join names with dots, for example "gamemode" then "gamemode.creative".
            wrap(child, path + "." + child.getName(), requirement, fresh, depth + 1);
        }
    }

    /// Write every command path, dot-separated, to `logs/arcana-hub-commands.txt`.
    static int dump(final CommandSourceStack source) {
        final List<String> lines = new ArrayList<>();
        final CommandNode<CommandSourceStack> root = source.getServer().getCommands().getDispatcher().getRoot();
        for (final CommandNode<CommandSourceStack> child : root.getChildren()) {
            list(child, child.getName(), lines, 0);
        }
        final Path file = FMLPaths.GAMEDIR.get().resolve("logs").resolve("arcana-hub-commands.txt");
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, lines, StandardCharsets.UTF_8);
        } catch (final IOException failure) {
            source.sendFailure(Component.literal("Could not write " + file + ": " + failure.getMessage()));
            return 0;
        }
        source.sendSuccess(() -> Component.literal(lines.size() + " command paths written to logs/arcana-hub-commands.txt"), false);
        return lines.size();
    }

    /// `  ...` marks a node that cannot run by itself. `->` marks a redirect and names its target.
    private static void list(final CommandNode<CommandSourceStack> node, final String path, final List<String> lines, final int depth) {
        // Bounds the dump to depth 12 and roughly 20000 lines. The size check runs before adding,
        // so one line past 20000 can still land.
        if (depth > 12 || lines.size() > 20000) return;
        lines.add(path
            + (node.getCommand() != null ? "" : "  ...")
            + (node.getRedirect() != null ? "  -> " + node.getRedirect().getName() : ""));
        for (final CommandNode<CommandSourceStack> child : node.getChildren()) {
            list(child, path + "." + child.getName(), lines, depth + 1);
        }
    }

    /// Vanilla's decision plus the current player's rank.
    ///   - Outside network mode, for ops (level 4) and for sources that are not players: vanilla's
    ///     decision, unchanged. The same for players whose rank has no rules.
    ///   - Otherwise the node passes if any of the paths it sits at is permitted: a denied path never
    ///     is; a granted path, or one on the way to a granted path, always is; any other path needs
    ///     vanilla's decision, plus that of every ancestor whose path leads to a granted one.
    static final class RankRequirement implements Predicate<CommandSourceStack> {
        final Predicate<CommandSourceStack> original;
        private final List<String> paths = new ArrayList<>(2);
        private final List<@Nullable RankRequirement> parents = new ArrayList<>(2);

        RankRequirement(final Predicate<CommandSourceStack> original) {
            this.original = original;
        }

        /// Each path is recorded once, so repeated wrapping passes add no duplicates.
        void place(final String path, final @Nullable RankRequirement parent) {
            // Paths and parents are parallel lists. An index in one always matches the same index
            // in the other.
            if (this.paths.contains(path)) return;
            this.paths.add(path);
            this.parents.add(parent);
        }

        @Override
        public boolean test(final CommandSourceStack source) {
            // Non-network mode, op level 4 and non-player sources all take the vanilla answer
            // before any rank lookup.
            if (!HubConfig.network() || source.hasPermission(4)
                || !(source.getEntity() instanceof final ServerPlayer player)) return this.original.test(source);
            final Ranks.Rules rules = Ranks.rules(Ranks.of(player.getUUID()));
            if (rules.isEmpty()) return this.original.test(source);
            // One permitted path is enough, even if another path of the same node is denied.
            for (int i = 0; i < this.paths.size(); i++) {
                if (this.permits(rules, this.paths.get(i), this.parents.get(i), source)) return true;
            }
            return false;
        }

        private boolean permits(final Ranks.Rules rules, final String path, final @Nullable RankRequirement parent, final CommandSourceStack source) {
            if (rules.denies(path)) return false;
            if (rules.grants(path) || rules.leadsTo(path)) return true; // granted, or on the way to a granted path
            // Otherwise walk up the parents along this path: an ancestor whose path leads to a granted
            // one lets everyone through by rank, so here it must still pass its own vanilla check.
            String at = path;
            // Example for "a.b.c": first checks the wrapper at "a.b", then the one at "a".
            // parentAt on "a" returns the null that root children were placed with, which ends the
            // walk. While up is non-null, at still contains a dot.
            for (@Nullable RankRequirement up = parent; up != null; up = up.parentAt(at)) {
                at = at.substring(0, at.lastIndexOf('.'));
                if (rules.leadsTo(at) && !up.original.test(source)) return false;
            }
            // Ancestors passed or were not on a granted route, so only this node's own vanilla
            // check is left.
            return this.original.test(source);
        }

        private @Nullable RankRequirement parentAt(final String path) {
            // An unrecorded path gives null, which ends the ancestor walk in permits.
            final int index = this.paths.indexOf(path);
            return index < 0 ? null : this.parents.get(index);
        }
    }

    private CommandAccess() {
    }
}
