// Stand-in for net.neoforged.fml.event.lifecycle.FMLClientSetupEvent: plain, written from Arcana Hub's callers alone.
package net.neoforged.fml.event.lifecycle;

import java.util.concurrent.CompletableFuture;
import net.neoforged.fml.event.IModBusEvent;

public class FMLClientSetupEvent extends net.neoforged.bus.api.Event implements IModBusEvent {
    /** Runs the work at once, on the posting thread. */
    public CompletableFuture<Void> enqueueWork(Runnable work) {
        work.run();
        return CompletableFuture.completedFuture(null);
    }
}
