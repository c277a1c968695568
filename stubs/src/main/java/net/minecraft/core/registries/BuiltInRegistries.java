// Stand-in for net.minecraft.core.registries.BuiltInRegistries: plain, written from Arcana Hub's callers alone.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluid;

/** The registries values add themselves to when their holder class (Items, Blocks, ...) loads. */
public class BuiltInRegistries {
    public static final Registry<Item> ITEM = new MappedRegistry<>(Registries.ITEM);
    public static final Registry<Block> BLOCK = new MappedRegistry<>(Registries.BLOCK);
    public static final Registry<EntityType<?>> ENTITY_TYPE = new MappedRegistry<>(Registries.ENTITY_TYPE);
    public static final Registry<MobEffect> MOB_EFFECT = new MappedRegistry<>(Registries.MOB_EFFECT);
    public static final Registry<SoundEvent> SOUND_EVENT = new MappedRegistry<>(Registries.SOUND_EVENT);
    public static final Registry<Fluid> FLUID = new MappedRegistry<>(Registries.FLUID);
    public static final Registry<MenuType<?>> MENU = new MappedRegistry<>(Registries.MENU);
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = new MappedRegistry<>(Registries.PARTICLE_TYPE);
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = new MappedRegistry<>(Registries.DATA_COMPONENT_TYPE);
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = new MappedRegistry<>(Registries.BLOCK_ENTITY_TYPE);

    private static final String[] HOLDERS = {
        "net.minecraft.world.level.block.Blocks", "net.minecraft.world.level.material.Fluids",
        "net.minecraft.world.level.block.entity.BlockEntityType", "net.minecraft.core.particles.ParticleTypes",
        "net.minecraft.core.component.DataComponents", "net.minecraft.world.item.Items",
        "net.minecraft.world.entity.EntityType", "net.minecraft.world.effect.MobEffects",
        "net.minecraft.sounds.SoundEvents", "net.minecraft.world.inventory.MenuType",
        // Arcana's items and blocks (stand-in of another mod)
        "dev.arcana.magic.server.MagicContent",
        // Alex's Mobs' Transmutation Table (stand-in of another mod)
        "host.AlexsMobsContent"};
    private static volatile boolean bootstrapped;

    /** Loads every holder class, so each registry holds all its values; safe to call again. */
    public static synchronized void bootStrap() {
        if (bootstrapped) return;
        bootstrapped = true;
        for (String holder : HOLDERS) {
            try {
                Class.forName(holder, true, BuiltInRegistries.class.getClassLoader());
            } catch (ClassNotFoundException absent) {
                // a holder that does not exist registers nothing
            }
        }
    }
}
