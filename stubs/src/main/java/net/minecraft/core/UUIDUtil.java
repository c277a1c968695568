// Stand-in for net.minecraft.core.UUIDUtil: plain, written from Arcana Hub's callers alone.
package net.minecraft.core;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class UUIDUtil {
    /** The name-based UUID an offline-mode server gives a player. */
    public static UUID createOfflinePlayerUUID(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }
}
