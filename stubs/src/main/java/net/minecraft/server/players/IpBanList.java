// Stand-in for net.minecraft.server.players.IpBanList: plain, written from Arcana Hub's callers alone.
package net.minecraft.server.players;

import java.util.LinkedHashSet;
import java.util.Set;

/** The server's banned IP addresses. */
public class IpBanList {
    private final Set<String> ips = new LinkedHashSet<>();

    public void add(String ip) { ips.add(ip); }
    public void remove(String ip) { ips.remove(ip); }
    public boolean isBanned(String ip) { return ips.contains(ip); }
    public String[] getUserList() { return ips.toArray(String[]::new); }
}
