// Stand-in for net.minecraft.server.rcon.RconConsoleSource: plain, written from Arcana Hub's callers alone.
package net.minecraft.server.rcon;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.phys.Vec3;

/** The source of commands sent over RCON: it collects the reply text, and prints each line. */
public class RconConsoleSource implements net.minecraft.commands.CommandSource {
    private final StringBuffer buffer = new StringBuffer();
    private final MinecraftServer server;

    public RconConsoleSource(MinecraftServer server) { this.server = server; }

    public void prepareForCommand() { buffer.setLength(0); }

    public String getCommandResponse() { return buffer.toString(); }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, new Vec3(0, 0, 0), server.overworld(), 4, "Rcon", Component.literal("Rcon"), server, null);
    }

    @Override
    public void sendSystemMessage(Component message) {
        String text = message.getString();
        buffer.append(text).append('\n');
        System.out.println("-> RCON: " + text);
    }

    @Override public boolean acceptsSuccess() { return true; }
    @Override public boolean acceptsFailure() { return true; }
    @Override public boolean shouldInformAdmins() { return false; }
}
