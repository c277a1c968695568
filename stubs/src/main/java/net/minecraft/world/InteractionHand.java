// Stand-in for net.minecraft.world.InteractionHand: plain, written from Arcana Hub's callers alone.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND, OFF_HAND
}
