// Stand-in for net.minecraft.world.entity.player.Abilities: plain, written from Arcana Hub's callers alone.
package net.minecraft.world.entity.player;

import net.minecraft.nbt.CompoundTag;

public class Abilities {
    public boolean invulnerable;
    public boolean flying;
    public boolean mayfly;
    public boolean instabuild;
    public boolean mayBuild = true;

    public void addSaveData(CompoundTag tag) {
        // Minecraft nests these under "abilities" with fly and walk speeds, but this stub writes
        // the flags flat.
        tag.putBoolean("invulnerable", invulnerable);
        tag.putBoolean("flying", flying);
        tag.putBoolean("mayfly", mayfly);
        tag.putBoolean("instabuild", instabuild);
        tag.putBoolean("mayBuild", mayBuild);
    }

    public void loadSaveData(CompoundTag tag) {
        if (!tag.contains("mayBuild")) return;
        invulnerable = tag.getBoolean("invulnerable");
        flying = tag.getBoolean("flying");
        mayfly = tag.getBoolean("mayfly");
        instabuild = tag.getBoolean("instabuild");
        mayBuild = tag.getBoolean("mayBuild");
    }
}
