// Stand-in for net.neoforged.neoforge.common.world.chunk.TicketHelper: plain, written from Arcana Hub's callers alone.
package net.neoforged.neoforge.common.world.chunk;

import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** A controller's tickets in one level, handed to its validation callback. */
public class TicketHelper {
    private final TicketController controller;
    private final ServerLevel level;

    public TicketHelper(TicketController controller, ServerLevel level) {
        this.controller = controller;
        this.level = level;
    }

    public Map<BlockPos, TicketController.Tickets> getBlockTickets() { return controller.blockTickets(level); }

    public Map<UUID, TicketController.Tickets> getEntityTickets() { return controller.entityTickets(level); }

    public void removeAllTickets(BlockPos owner) { controller.removeAll(level, owner); }

    public void removeAllTickets(UUID owner) { controller.removeAll(level, owner); }
}
