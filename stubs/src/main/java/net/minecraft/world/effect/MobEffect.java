// Stand-in for net.minecraft.world.effect.MobEffect: plain, written from Arcana Hub's callers alone.
package net.minecraft.world.effect;

public class MobEffect {
    @Override
    public String toString() {
        return String.valueOf(net.minecraft.core.registries.BuiltInRegistries.MOB_EFFECT.getKey(this));
    }
}
