// Stand-in for net.minecraft.client.multiplayer.resolver.ServerAddress: plain, written from Arcana Hub's callers alone.
package net.minecraft.client.multiplayer.resolver;

/** A host and port parsed from an address as typed; 25565 when no port is given. */
public final class ServerAddress {
    private static final ServerAddress INVALID = new ServerAddress("server.invalid", 25565);
    private final String host;
    private final int port;

    public ServerAddress(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() { return host; }
    public int getPort() { return port; }

    public static ServerAddress parseString(String address) {
        ServerAddress parsed = parse(address);
        return parsed == null ? INVALID : parsed;
    }

    public static boolean isValidAddress(String address) {
        return parse(address) != null;
    }

    /** host, host:port, [v6] or [v6]:port; null when malformed. */
    private static ServerAddress parse(String address) {
        if (address == null) return null;
        String text = address.trim();
        String host;
        String port = null;
        if (text.startsWith("[")) {
            int close = text.indexOf(']');
            if (close < 0) return null;
            host = text.substring(1, close);
            String rest = text.substring(close + 1);
            if (!rest.isEmpty()) {
                if (!rest.startsWith(":")) return null;
                port = rest.substring(1);
            }
        } else {
            int colon = text.indexOf(':');
            if (colon >= 0 && colon == text.lastIndexOf(':')) {
                host = text.substring(0, colon);
                port = text.substring(colon + 1);
            } else {
                host = text;
            }
        }
        if (host.isEmpty() || host.chars().anyMatch(c -> Character.isWhitespace(c) || c == '/')) return null;
        int number = 25565;
        if (port != null) {
            try {
                // Integer.parseInt accepts a leading '+', and an empty port fails it, so "host:"
                // is rejected; Guava's HostAndPort, which Minecraft parses with, refuses '+' and
                // reads "host:" as the host with the default port.
                number = Integer.parseInt(port);
            } catch (NumberFormatException bad) {
                return null;
            }
            if (number < 0 || number > 65535) return null;
        }
        return new ServerAddress(host, number);
    }

    @Override public boolean equals(Object o) {
        return o instanceof ServerAddress other && host.equals(other.host) && port == other.port;
    }
    @Override public int hashCode() { return host.hashCode() * 31 + port; }
    @Override public String toString() { return host + ":" + port; }
}
