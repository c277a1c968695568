// Stand-in for net.neoforged.neoforge.event.RegisterCommandsEvent: plain, written from Arcana Hub's callers alone.
package net.neoforged.neoforge.event;

import com.mojang.brigadier.CommandDispatcher;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;

public class RegisterCommandsEvent extends net.neoforged.bus.api.Event {
    private final CommandDispatcher<CommandSourceStack> dispatcher;
    private final CommandBuildContext context;

    /** Without a build context: getBuildContext() is then null. */
    public RegisterCommandsEvent(CommandDispatcher<CommandSourceStack> dispatcher) { this(dispatcher, null); }

    public RegisterCommandsEvent(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext context) {
        this.dispatcher = dispatcher;
        this.context = context;
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }
    /**
     * NeoForge always supplies a build context, but this stub gives null when the one-argument
     * constructor made the event.
     */
    public CommandBuildContext getBuildContext() { return context; }
}
