// Stand-in for net.minecraft.world.InteractionResult: plain, written from Arcana Hub's callers alone.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS, SUCCESS_NO_ITEM_USED, CONSUME, CONSUME_PARTIAL, PASS, FAIL
}
