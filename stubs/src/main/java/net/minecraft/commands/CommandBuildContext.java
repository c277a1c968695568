// Stand-in for net.minecraft.commands.CommandBuildContext: plain, written from Arcana Hub's callers alone.
package net.minecraft.commands;

/** What argument types may look up while the tree is built; the stand-ins read the built-in registries directly. */
public interface CommandBuildContext {
    static CommandBuildContext simple() { return new CommandBuildContext() {}; }
}
