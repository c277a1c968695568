package dev.pelderex.arcanahub;

import java.util.Arrays;

import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Helpers for the shield terrain hook that keeps block entities in place.
 */
public final class ShieldBlockEntities {

    /** Walks only the nearest frames of the calling thread, with their classes. */
    private static final StackWalker WALKER =
            StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    private ShieldBlockEntities() {
    }

    /**
     * Whether the call came from {@link LevelChunk}, looking at the six nearest frames only.
     */
    public static boolean fromChunkHook() {
        // Frames past the sixth are never looked at, so a LevelChunk caller deeper in the stack
        // than that gives false.
        return WALKER.walk(frames -> frames.limit(6)
                .anyMatch(frame -> frame.getDeclaringClass() == LevelChunk.class));
    }

    /**
     * Whether {@code ShieldTerrain} is present and carries the hub's keepBlockEntities hook.
     * A missing or unloadable class counts as not hooked.
     */
    static boolean hooked() {
        try {
            return Arrays.stream(Class.forName("dev.arcana.magic.shield.ShieldTerrain").getDeclaredMethods())
                    .anyMatch(method -> method.getName().endsWith("arcanaHub$keepBlockEntities"));
        } catch (ClassNotFoundException | LinkageError absent) {
            return false;
        }
    }
}
