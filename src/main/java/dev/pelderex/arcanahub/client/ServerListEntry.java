package dev.pelderex.arcanahub.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerList;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Puts the network's server at the top of the multiplayer list. */
final class ServerListEntry {
    private static final Logger LOG = LoggerFactory.getLogger("Arcana Hub");

    private ServerListEntry() {}

    /** Whether a new entry was written. */
    static boolean ensure() {
        // Returns false when the entry is disabled, the address is blank or invalid, or some entry
        // already has that host and port.
        if (!value(HubClientConfig.ADD)) return false;

        final String address = value(HubClientConfig.ADDRESS).trim();
        final String name = value(HubClientConfig.NAME).trim();
        if (address.isEmpty() || !ServerAddress.isValidAddress(address)) return false;

        // Hosts are matched ignoring case, together with the port, so an entry the player renamed
        // still counts. An address typed without a port parses to the default port.
        final ServerAddress target = ServerAddress.parseString(address);
        // A fresh copy is read from disk. It is written back only when an entry is added.
        final ServerList list = new ServerList(Minecraft.getInstance());
        list.load();
        for (int i = 0; i < list.size(); i++) {
            // The entry they have, under whatever they named it.
            final ServerAddress entry = ServerAddress.parseString(list.get(i).ip);
            if (entry.getHost().equalsIgnoreCase(target.getHost()) && entry.getPort() == target.getPort()) {
                return false;
            }
        }

        // The entry stores the address as typed.
        list.add(new ServerData(name.isEmpty() ? address : name, address, ServerData.Type.OTHER), false);
        // Moves the new entry to the top, keeping the others in order.
        for (int i = list.size() - 1; i > 0; i--) list.swap(i, i - 1);
        // Saved after the move, so the stored order has the new entry first.
        list.save();
        LOG.info("[Arcana Hub] Added {} ({}) to the top of the multiplayer list", name, address);
        return true;
    }

    private static <T> T value(ModConfigSpec.ConfigValue<T> setting) {
        // Falls back to the default when the config is not loaded yet.
        try {
            return setting.get();
        } catch (IllegalStateException notLoaded) {
            return setting.getDefault();
        }
    }
}
