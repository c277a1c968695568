// Stand-in for net.minecraft.commands.CommandSource: plain, written from Arcana Hub's callers alone.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

/** Whoever a command's output goes to: a player, the console, RCON, a command block. */
public interface CommandSource {
    /** A source that hears nothing, for suppressed output. */
    CommandSource NULL = new CommandSource() {
        @Override public void sendSystemMessage(Component message) {}
        @Override public boolean acceptsSuccess() { return false; }
        @Override public boolean acceptsFailure() { return false; }
        @Override public boolean shouldInformAdmins() { return false; }
    };

    void sendSystemMessage(Component message);

    boolean acceptsSuccess();

    boolean acceptsFailure();

    boolean shouldInformAdmins();

    default boolean alwaysAccepts() { return false; }
}
