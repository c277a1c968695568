// Stand-in for net.minecraft.world.level.storage.PlayerDataStorage: plain, written from Arcana Hub's callers alone.
package net.minecraft.world.level.storage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import net.minecraft.Util;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.entity.player.Player;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** {@code <world>/playerdata/<uuid>.dat}: written through a temp file swapped in, read back at login. */
public class PlayerDataStorage {
    private static final Logger LOGGER = LoggerFactory.getLogger(PlayerDataStorage.class);
    private final Path playerDir;

    /** Makes the folder at once, as the server does at its start. */
    public PlayerDataStorage(Path playerDir) {
        this.playerDir = playerDir;
        try {
            Files.createDirectories(playerDir);
        } catch (java.io.IOException e) {
            LOGGER.warn("Failed to make {}", playerDir, e);
        }
    }

    public PlayerDataStorage(java.io.File playerDir) {
        this(playerDir.toPath());
    }

    public Path getPlayerDir() { return playerDir; }

    public void save(Player player) {
        try {
            CompoundTag tag = player.saveWithoutId(new CompoundTag());
            Path temp = Files.createTempFile(playerDir, player.getStringUUID() + "-", ".dat");
            NbtIo.writeCompressed(tag, temp);
            Path file = playerDir.resolve(player.getStringUUID() + ".dat");
            Path old = playerDir.resolve(player.getStringUUID() + ".dat_old");
            Util.safeReplaceFile(file, temp, old);
        } catch (Exception e) {
            LOGGER.warn("Failed to save player data for {}", player.getName().getString(), e);
        }
    }

    /** Reads the player's file and loads it into the player; empty when there is none or it is unreadable. */
    public Optional<CompoundTag> load(Player player) {
        Path file = playerDir.resolve(player.getStringUUID() + ".dat");
        if (!Files.isRegularFile(file)) return Optional.empty();
        try {
            CompoundTag tag = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
            player.load(tag);
            return Optional.of(tag);
        } catch (Exception e) {
            LOGGER.warn("Failed to load player data for {}", player.getName().getString(), e);
            return Optional.empty();
        }
    }
}
