// Stand-in for Cosmetic Armor's lain.mods.cos.impl.InventoryManager: plain, written from Arcana Hub's callers alone.
package lain.mods.cos.impl;

import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Each player's cosmetic armor slots, in {@code <world>/playerdata/<uuid>.cosarmor}: read at login, written at logout. */
public class InventoryManager {
    /**
     * Login reads the player's .cosarmor NBT file from the world's playerdata folder into a map
     * entry; logout removes that entry and writes it back. Read or write failures are only logged.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(InventoryManager.class);
    private final Map<UUID, Slots> inventories = new ConcurrentHashMap<>();
    private Path dir;

    /** A player's slots, kept as the tag the file holds. */
    public static class Slots {
        public CompoundTag tag = new CompoundTag();
    }

    @SubscribeEvent
    public void login(PlayerEvent.PlayerLoggedInEvent event) {
        dir = event.getEntity().getServer().getWorldPath(LevelResource.PLAYER_DATA_DIR);
        Slots slots = new Slots();
        loadInventory(event.getEntity().getUUID(), slots);
        inventories.put(event.getEntity().getUUID(), slots);
    }

    @SubscribeEvent
    public void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        Slots slots = inventories.remove(event.getEntity().getUUID());
        if (slots != null) saveInventory(event.getEntity().getUUID(), slots);
    }

    protected void saveInventory(UUID uuid, Slots slots) {
        try {
            NbtIo.write(slots.tag, dir.resolve(uuid + ".cosarmor"));
        } catch (Exception e) {
            LOGGER.warn("Failed to save cosmetic armor of {}", uuid, e);
        }
    }

    protected void loadInventory(UUID uuid, Slots slots) {
        try {
            CompoundTag tag = NbtIo.read(dir.resolve(uuid + ".cosarmor"));
            if (tag != null) slots.tag = tag;
        } catch (Exception e) {
            LOGGER.warn("Failed to load cosmetic armor of {}", uuid, e);
        }
    }
}
