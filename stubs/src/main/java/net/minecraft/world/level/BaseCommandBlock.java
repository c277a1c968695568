// Stand-in for net.minecraft.world.level.BaseCommandBlock: plain, written from Arcana Hub's callers alone.
package net.minecraft.world.level;

import net.minecraft.world.phys.Vec3;

public abstract class BaseCommandBlock implements net.minecraft.commands.CommandSource {
    private String command = "";

    public String getCommand() { return command; }
    public void setCommand(String command) { this.command = command; }

    /** Where the block sits (its centre). */
    public abstract Vec3 getPosition();
}
