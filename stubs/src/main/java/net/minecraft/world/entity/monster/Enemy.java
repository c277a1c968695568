// Stand-in for net.minecraft.world.entity.monster.Enemy: plain, written from Arcana Hub's callers alone.
package net.minecraft.world.entity.monster;

public interface Enemy {
}
