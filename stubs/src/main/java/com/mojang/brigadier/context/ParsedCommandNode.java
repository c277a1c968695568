// Stand-in for com.mojang.brigadier.context.ParsedCommandNode: plain, written from Arcana Hub's callers alone.
package com.mojang.brigadier.context;

import com.mojang.brigadier.tree.CommandNode;

public record ParsedCommandNode<S>(CommandNode<S> node, StringRange range) {
    public CommandNode<S> getNode() { return node; }
    public StringRange getRange() { return range; }
}
