// Stand-in for com.mojang.brigadier.CommandDispatcher: plain, written from Arcana Hub's callers alone.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.context.ParsedCommandNode;
import com.mojang.brigadier.exceptions.BuiltInExceptions;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/** Parses and runs commands against a tree of nodes. */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root;

    public CommandDispatcher(RootCommandNode<S> root) { this.root = root; }

    public CommandDispatcher() { this(new RootCommandNode<>()); }

    public RootCommandNode<S> getRoot() { return root; }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException { return execute(parse(input, source)); }

    public ParseResults<S> parse(String command, S source) { return parse(new StringReader(command), source); }

    public ParseResults<S> parse(StringReader command, S source) {
        return parseNodes(root, command, new CommandContextBuilder<>(this, source, root, command.getCursor()));
    }

    /** Tries every usable child at the reader and keeps the attempt that read the most without errors. */
    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader original, CommandContextBuilder<S> soFar) {
        S source = soFar.getSource();
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        List<ParseResults<S>> attempts = new ArrayList<>();
        int cursor = original.getCursor();
        for (CommandNode<S> child : node.getRelevantNodes(original)) {
            if (!child.canUse(source)) continue;
            CommandContextBuilder<S> context = soFar.copy();
            StringReader reader = new StringReader(original);
            try {
                // A RuntimeException from an argument parser escapes here, unlike Brigadier, which
                // wraps it in a dispatcher parse error and records it against the child.
                child.parse(reader, context);
                if (reader.canRead() && reader.peek() != ' ') throw BuiltInExceptions.expectedSeparator().createWithContext(reader);
            } catch (CommandSyntaxException e) {
                errors.put(child, e);
                reader.setCursor(cursor);
                continue;
            }
            context.withCommand(child.getCommand());
            boolean more = reader.canRead(child.getRedirect() == null ? 2 : 1);
            if (!more) {
                attempts.add(new ParseResults<>(context, reader, Map.of()));
                continue;
            }
            reader.skip();
            if (child.getRedirect() != null) {
                CommandNode<S> target = child.getRedirect();
                ParseResults<S> inner = parseNodes(target, reader, new CommandContextBuilder<>(this, source, target, reader.getCursor()));
                context.withChild(inner.getContext());
                return new ParseResults<>(context, inner.getReader(), inner.getExceptions());
            }
            attempts.add(parseNodes(child, reader, context));
        }
        if (attempts.isEmpty()) return new ParseResults<>(soFar, original, errors);
        attempts.sort(Comparator
            .comparing((ParseResults<S> p) -> p.getReader().canRead())
            .thenComparing(p -> !p.getExceptions().isEmpty()));
        return attempts.getFirst();
    }

    /** The error a parse ended in, or null when it read the whole input. */
    public static <S> CommandSyntaxException parseError(ParseResults<S> parse) {
        if (!parse.getReader().canRead()) return null;
        if (parse.getExceptions().size() == 1) return parse.getExceptions().values().iterator().next();
        return (parse.getContext().getRange().isEmpty() ? BuiltInExceptions.unknownCommand() : BuiltInExceptions.unknownArgument())
            .createWithContext(parse.getReader());
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        CommandSyntaxException error = parseError(parse);
        if (error != null) throw error;
        String input = parse.getReader().getString();
        List<CommandContext<S>> contexts = List.of(parse.getContext().build(input));
        int result = 0;
        boolean found = false;
        // Redirect modifiers, forks and result callbacks are not applied: each child context runs
        // with its parent's source, unlike Brigadier.
        while (!contexts.isEmpty()) {
            List<CommandContext<S>> next = new ArrayList<>();
            for (CommandContext<S> context : contexts) {
                CommandContext<S> child = context.getChild();
                if (child != null) {
                    if (child.hasNodes()) next.add(child.copyFor(context.getSource()));
                } else if (context.getCommand() != null) {
                    found = true;
                    result += context.getCommand().run(context);
                }
            }
            contexts = next;
        }
        if (!found) throw BuiltInExceptions.unknownCommand().createWithContext(parse.getReader());
        return result;
    }

    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        return getCompletionSuggestions(parse, parse.getReader().getTotalLength());
    }

    /** Suggestions for the word the cursor is in, from the children of the node before it. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse, int cursor) {
        CommandContextBuilder<S> context = parse.getContext();
        CommandNode<S> parent = context.getRootNode();
        int start = context.getRange().getStart();
        walk:
        while (true) {
            for (ParsedCommandNode<S> node : context.getNodes()) {
                if (cursor <= node.range().end()) {
                    start = node.range().start();
                    break walk;
                }
                parent = node.node();
                start = Math.min(cursor, node.range().end() + 1);
            }
            CommandContextBuilder<S> child = context.getChild();
            if (child == null || cursor < child.getRange().getStart()) break;
            context = child;
            parent = child.getRootNode();
            start = child.getRange().getStart();
        }
        String full = parse.getReader().getString();
        String truncated = full.substring(0, Math.min(cursor, full.length()));
        List<Suggestions> all = new ArrayList<>();
        for (CommandNode<S> node : parent.getChildren()) {
            if (!node.canUse(context.getSource())) continue;
            try {
                // Each provider is joined on the calling thread and runtime failures are dropped
                // too, whereas Brigadier combines the futures, catches only CommandSyntaxException
                // and also hands the builder a lower-cased copy of the input.
                all.add(node.listSuggestions(context.build(truncated), new SuggestionsBuilder(truncated, start)).join());
            } catch (CommandSyntaxException | RuntimeException ignored) {
                // a provider that fails offers nothing
            }
        }
        return CompletableFuture.completedFuture(Suggestions.merge(full, all));
    }

    /**
     * Brigadier's getAllUsage takes a restricted flag, while this stub always skips nodes the
     * source cannot use.
     */
    public String[] getAllUsage(CommandNode<S> node, S source) {
        List<String> out = new ArrayList<>();
        usage(node, source, "", out);
        return out.toArray(String[]::new);
    }

    private void usage(CommandNode<S> node, S source, String prefix, List<String> out) {
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) continue;
            String path = prefix.isEmpty() ? child.getUsageText() : prefix + " " + child.getUsageText();
            if (child.getCommand() != null) out.add(path);
            if (child.getRedirect() != null) out.add(path + " -> " + child.getRedirect().getName());
            else usage(child, source, path, out);
        }
    }
}
