// Stand-in for net.minecraft.client.multiplayer.ServerList: plain, written from Arcana Hub's callers alone.
package net.minecraft.client.multiplayer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;

/** The multiplayer list, kept in <gameDirectory>/servers.dat as {servers: [{name, ip, hidden?}]}. */
public class ServerList {
    private final Minecraft minecraft;
    private final List<ServerData> servers = new ArrayList<>();
    private final List<ServerData> hidden = new ArrayList<>();

    public ServerList(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    private Path file() {
        return minecraft.gameDirectory.resolve("servers.dat");
    }

    public void load() {
        servers.clear();
        hidden.clear();
        try {
            if (!Files.exists(file())) return;
            CompoundTag root = NbtIo.read(file());
            if (root == null) return;
            ListTag list = root.getList("servers", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag entry = list.getCompound(i);
                ServerData data = ServerData.read(entry);
                if (entry.getBoolean("hidden")) hidden.add(data);
                else servers.add(data);
            }
        } catch (Exception e) {
            System.err.println("Couldn't load server list: " + e);
        }
    }

    public void save() {
        try {
            ListTag list = new ListTag();
            for (ServerData data : servers) list.add(data.write());
            for (ServerData data : hidden) {
                CompoundTag tag = data.write();
                tag.putBoolean("hidden", true);
                list.add(tag);
            }
            CompoundTag root = new CompoundTag();
            root.put("servers", list);
            Files.createDirectories(minecraft.gameDirectory);
            // Writes servers.dat directly, with no temporary file and no servers.dat_old backup as
            // Minecraft's save keeps.
            NbtIo.write(root, file());
        } catch (Exception e) {
            System.err.println("Couldn't save server list: " + e);
        }
    }

    public ServerData get(int index) { return servers.get(index); }
    public int size() { return servers.size(); }

    public void add(ServerData data, boolean isHidden) {
        if (isHidden) hidden.add(data);
        else servers.add(data);
    }

    public void remove(ServerData data) {
        if (!servers.remove(data)) hidden.remove(data);
    }

    /**
     * Unlike Minecraft's ServerList, whose swap also calls save(), this only reorders the list in
     * memory; call save() for the new order to reach servers.dat.
     */
    public void swap(int a, int b) {
        ServerData first = servers.get(a);
        servers.set(a, servers.get(b));
        servers.set(b, first);
    }
}
