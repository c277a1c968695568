// Stand-in for net.neoforged.neoforge.network.handling.IPayloadContext: plain, written from Arcana Hub's callers alone.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** The sending player on the server; the local player on a client. */
    Player player();

    /** Runs the work on the main thread (here: at once), completing when it is done. */
    CompletableFuture<Void> enqueueWork(Runnable work);

    /** Sends a payload back the way this one came. */
    void reply(CustomPacketPayload payload);

    void disconnect(Component reason);
}
