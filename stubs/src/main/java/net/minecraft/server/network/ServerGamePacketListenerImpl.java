// Stand-in for net.minecraft.server.network.ServerGamePacketListenerImpl: plain, written from Arcana Hub's callers alone.
package net.minecraft.server.network;

import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.Connection;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ServerChatEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerGamePacketListenerImpl extends ServerCommonPacketListenerImpl {
    private static final Logger LOGGER = LoggerFactory.getLogger(ServerGamePacketListenerImpl.class);

    public ServerPlayer player;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player) {
        super(server, connection);
        this.player = player;
    }

    /** A chat line: the event may cancel or change it; otherwise everyone sees "<name> text". */
    public void handleChat(String rawText) {
        ServerChatEvent event = new ServerChatEvent(player, rawText, Component.literal(rawText));
        NeoForge.EVENT_BUS.post(event);
        if (event.isCanceled()) return;
        Component line = Component.literal("<").append(player.getDisplayName())
                .append(Component.literal("> ")).append(event.getMessage());
        server.getPlayerList().broadcastSystemMessage(line, false);
    }

    /** A command typed by the player (without signed arguments). */
    public void performUnsignedChatCommand(String command) {
        try {
            server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
        } catch (RuntimeException failure) {
            LOGGER.error("Command from {} could not run: {}", player.getGameProfile().getName(), command);
        }
    }

    /**
     * A command whose arguments the client says it signed. The stand-in signs nothing, so any
     * signed argument is a mismatch and the player is disconnected.
     */
    public void performSignedChatCommand(String command, Set<String> clientSigned) {
        if (clientSigned.isEmpty()) {
            performUnsignedChatCommand(command);
            return;
        }
        IllegalStateException mismatch = createSignedArgumentMismatchException(command, clientSigned, Set.of());
        disconnect(Component.literal(mismatch.getMessage()));
    }

    private static IllegalStateException createSignedArgumentMismatchException(String command, Set<String> clientArguments,
                                                                              Set<String> serverArguments) {
        LOGGER.error("Signed command arguments do not match ('{}'): client signed [{}], server expected [{}]",
                command, String.join(", ", clientArguments), String.join(", ", serverArguments));
        return new IllegalStateException("Chat command signature mismatch");
    }

    @Override
    public void onDisconnect(DisconnectionDetails details) {
        super.onDisconnect(details);
        // Only once: a second disconnect of a player already gone changes nothing.
        if (server.getPlayerList().getPlayer(player.getUUID()) == player) {
            LOGGER.info("{} lost connection: {}", player.getGameProfile().getName(), details.reason().getString());
            removePlayerFromWorld();
        }
    }

    private void removePlayerFromWorld() {
        this.server.getPlayerList().broadcastSystemMessage(
                Component.translatable("multiplayer.player.left", this.player.getDisplayName()).withStyle(ChatFormatting.YELLOW), false);
        this.server.getPlayerList().remove(this.player);
    }
}
