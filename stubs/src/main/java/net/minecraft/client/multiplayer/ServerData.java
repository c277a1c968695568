// Stand-in for net.minecraft.client.multiplayer.ServerData: plain, written from Arcana Hub's callers alone.
package net.minecraft.client.multiplayer;

import net.minecraft.nbt.CompoundTag;

/** One multiplayer-list entry: a name and an address as typed. */
public class ServerData {
    public String name;
    public String ip;
    private final Type type;

    public ServerData(String name, String ip, Type type) {
        this.name = name;
        this.ip = ip;
        this.type = type;
    }

    public Type type() { return type; }

    public CompoundTag write() {
        CompoundTag tag = new CompoundTag();
        tag.putString("name", name);
        tag.putString("ip", ip);
        return tag;
    }

    public static ServerData read(CompoundTag tag) {
        return new ServerData(tag.getString("name"), tag.getString("ip"), Type.OTHER);
    }

    @Override
    public String toString() {
        return name + " (" + ip + ")";
    }

    public enum Type { LAN, REALM, OTHER }
}
