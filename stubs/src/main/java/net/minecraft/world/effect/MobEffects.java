// Stand-in for net.minecraft.world.effect.MobEffects: plain, written from Arcana Hub's callers alone.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class MobEffects {
    public static final Holder<MobEffect> SLOW_FALLING = register("slow_falling", new MobEffect());

    private static Holder<MobEffect> register(String name, MobEffect effect) {
        // Direct holder, not the registry reference the real field holds.
        return Holder.direct(Registry.register(BuiltInRegistries.MOB_EFFECT, ResourceLocation.withDefaultNamespace(name), effect));
    }
}
