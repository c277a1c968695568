// Stand-in for net.minecraft.network.chat.ComponentContents: plain, written from Arcana Hub's callers alone.
package net.minecraft.network.chat;

public interface ComponentContents {
    /** This node's own plain text, without siblings. */
    String render();
}
