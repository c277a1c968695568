/*
 * Enforces supporter limits on another mod's Spatial Anchors by reaching into its classes through
 * reflection. ready() resolves that access once; it is then used for each level's owner registry,
 * the spell rule check, the loss hook and the chunk ticket controller. Per-server State is rebuilt
 * by scan(), which reads every level's anchor owners and lets SpatialAnchorSelection pick one kept
 * anchor per owner. The public hooks check placements and holds, while the server tick releases
 * anchors that are no longer kept or eligible and forces the 3x3 chunk square of at most one newly
 * kept anchor per tick.
 */
package dev.pelderex.arcanahub.supporter;

import dev.pelderex.arcanahub.HubConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.world.chunk.TicketController;
import net.neoforged.neoforge.common.world.chunk.TicketHelper;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.LoggerFactory;

/** Server-side enforcement of the supporter limits on Spatial Anchors. */
@EventBusSubscriber(modid = "arcana_hub")
public final class SupporterSpatialAnchors {

  /**
   * Used both as the rule name given to the reflected disabled check and as the block registry id
   * compared in the tick.
   */
  public static final String SPELL = "arcana:spatial_anchor";

  private static final ResourceLocation BLOCK = ResourceLocation.parse(SPELL);

  private SupporterSpatialAnchors() {}

  /**
   * One planted anchor: the level object, the block position packed with BlockPos.asLong, and its
   * owner. key() swaps the level for its dimension id string, so the selection logic can compare
   * anchors without level objects.
   */
  private record Anchor(ServerLevel level, long position, UUID owner) {
    SpatialAnchorSelection.Anchor key() {
      return new SpatialAnchorSelection.Anchor(
          level.dimension().location().toString(), position, owner);
    }
  }

  /**
   * Per-server bookkeeping. anchors holds the last scan in level and registry order, active holds
   * the anchors whose chunks this class has forced, and keepers maps each owner to the single
   * anchor chosen for them from the last scan.
   */
  private static final class State {
    final Map<SpatialAnchorSelection.Anchor, Anchor> anchors = new LinkedHashMap<>();
    final Set<Anchor> active = new HashSet<>();
    Map<UUID, SpatialAnchorSelection.Anchor> keepers = Map.of();
    /**
     * Integer.MIN_VALUE means no scan has happened yet or a rescan is wanted, so the tick scans at
     * once instead of waiting for the 20-tick interval.
     */
    int scanned = Integer.MIN_VALUE;
  }

  /**
   * Cleared per server in stopped(), so a later server in the same process starts without the
   * previous one's anchors.
   */
  private static final Map<MinecraftServer, State> STATES = new HashMap<>();

  /**
   * resolved makes the reflective lookup run only once, and available caches its outcome for every
   * later call.
   */
  private static boolean resolved;
  private static boolean available;
  private static java.lang.reflect.Method registry;
  private static java.lang.reflect.Method disabled;
  private static java.lang.reflect.Method lost;
  private static java.lang.reflect.Field owners;
  private static TicketController tickets;

  /**
   * Both the hub's world setting and the supporter server's management must be on; otherwise each
   * hook returns early or gives back the upstream value.
   */
  public static boolean managed(MinecraftServer server) {
    return HubConfig.world() && SupporterServer.managed(server);
  }

  /**
   * Synchronized so that only the first caller does the lookup. resolved is set before the
   * attempt, so a failure is logged once and never retried.
   */
  private static synchronized boolean ready() {
    if (resolved) {
      return available;
    }
    resolved = true;
    try {
      Class<?> anchor = Class.forName("dev.arcana.magic.arts.anchor.SpatialAnchor");
      registry = anchor.getDeclaredMethod("anchors", ServerLevel.class);
      registry.setAccessible(true);
      owners =
          Class.forName("dev.arcana.magic.arts.anchor.SpatialAnchor$Anchors")
              .getDeclaredField("owners");
      owners.setAccessible(true);
      lost = anchor.getDeclaredMethod("lost", ServerLevel.class, BlockPos.class);
      lost.setAccessible(true);
      disabled = Class.forName("dev.arcana.magic.server.ArcanaRules").getMethod("disabled", String.class);
      tickets = (TicketController) anchor.getField("TICKETS").get(null);
      // Access counts as usable only when RING is 1 and every listed marker method is declared on
      // the anchor class; if any one is missing, the whole feature stays off rather than running
      // partly.
      available =
          anchor.getField("RING").getInt(null) == 1
              && merged(anchor, "arcanaHub$anchorPlacement")
              && merged(anchor, "arcanaHub$anchorLimit")
              && merged(anchor, "arcanaHub$anchorHold")
              && merged(anchor, "arcanaHub$anchorHeld")
              && merged(anchor, "arcanaHub$anchorTickets");
    } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
      available = false;
    }
    if (!available) {
      LoggerFactory.getLogger("Arcana Hub Supporters")
          .warn("Spatial Anchor supporter access is unavailable: its server guards are not all present.");
    }
    return available;
  }

  /**
   * Any declared method whose name ends with the marker counts, even if the name has extra leading
   * text.
   */
  private static boolean merged(Class<?> anchor, String marker) {
    return java.util.Arrays.stream(anchor.getDeclaredMethods())
        .anyMatch(method -> method.getName().endsWith(marker));
  }

  @SuppressWarnings("unchecked")
  private static Map<Long, UUID> registry(ServerLevel level) throws ReflectiveOperationException {
    // Calls the static anchors(level) lookup and reads its owners field, which maps a packed block
    // position to the owner's UUID.
    return (Map<Long, UUID>) owners.get(registry.invoke(null, level));
  }

  /**
   * Counts as disabled when access is unavailable or the rule lookup throws, so a failure blocks
   * the spell instead of allowing it.
   */
  private static boolean spellDisabled() {
    try {
      return !ready() || (boolean) disabled.invoke(null, SPELL);
    } catch (ReflectiveOperationException | RuntimeException failed) {
      return true;
    }
  }

  /**
   * Requires a current, active supporter state. SpatialAnchorSelection.eligible then weighs the
   * anchor allowance, the offline setting and whether the player is online on this very server; a
   * player connected to another server counts as not online here.
   */
  private static boolean eligible(MinecraftServer server, UUID player) {
    if (spellDisabled()) {
      return false;
    }
    ServerPlayer online = server.getPlayerList().getPlayer(player);
    return SupporterServer.current(server, player)
        .filter(state -> state.active())
        .map(
            state ->
                SpatialAnchorSelection.eligible(
                    state.maxSpatialAnchors(),
                    state.spatialAnchorsOffline(),
                    online != null && online.getServer() == server,
                    false))
        .orElse(false);
  }

  private static State state(MinecraftServer server) {
    return STATES.computeIfAbsent(server, ignored -> new State());
  }

  private static void scan(MinecraftServer server, State state)
      throws ReflectiveOperationException {
    LinkedHashMap<SpatialAnchorSelection.Anchor, Anchor> current = new LinkedHashMap<>();
    for (ServerLevel level : server.getAllLevels()) {
      for (Map.Entry<Long, UUID> entry : registry(level).entrySet()) {
        Anchor planted = new Anchor(level, entry.getKey(), entry.getValue());
        current.put(planted.key(), planted);
      }
    }
    // Iterates a copy because release() removes entries from active during the loop.
    for (Anchor old : List.copyOf(state.active)) {
      if (!current.containsKey(old.key())) {
        release(state, old);
      }
    }
    for (Anchor added : current.values()) {
      if (!state.anchors.containsKey(added.key()) && !state.active.contains(added)) {
        // An anchor seen for the first time has its 3x3 square unforced, so no ticket left from
        // before this class knew of the anchor keeps those chunks loaded.
        chunks(added.level(), BlockPos.of(added.position()), false);
      }
    }
    state.anchors.clear();
    state.anchors.putAll(current);
    // Keepers come only from this scan, so an anchor that is gone can never stay chosen.
    state.keepers = SpatialAnchorSelection.keepers(current.keySet());
    state.scanned = server.getTickCount();
  }

  /**
   * Asks for the player's supporter state first, then rejects the placement with a player-facing
   * message when access is missing or the player already keeps an anchor in any dimension. The
   * fresh scan means an anchor broken since the last tick no longer counts.
   */
  public static void checkPlacement(ServerPlayer player) {
    MinecraftServer server = player.getServer();
    if (!managed(server)) {
      return;
    }
    SupporterServer.request(server, player.getUUID());
    if (!ready() || !eligible(server, player.getUUID())) {
      throw new IllegalStateException(
          "Spatial Anchor requires active supporter access on this server. Your spell remains learned.");
    }
    try {
      State state = state(server);
      scan(server, state);
      if (state.keepers.containsKey(player.getUUID())) {
        throw new IllegalStateException(
            "You can hold one Spatial Anchor across this server's dimensions. Break your existing anchor before placing another.");
      }
    } catch (ReflectiveOperationException failure) {
      throw new IllegalStateException(
          "Spatial Anchor access could not be verified. Try again shortly.");
    }
  }

  /**
   * Managed servers cap each player at one anchor, whatever the upstream limit is.
   */
  public static int placementLimit(ServerPlayer player, int vanilla) {
    return managed(player.getServer()) ? 1 : vanilla;
  }

  /**
   * Only narrows an upstream yes: when upstream says no or the server is not managed, it returns
   * true. Otherwise the anchor must be exactly the one chosen for its owner (same dimension,
   * position and owner), and the owner must be eligible. A read failure answers no.
   */
  public static boolean allowHold(ServerLevel level, BlockPos pos, boolean allowed) {
    if (!allowed || !managed(level.getServer())) {
      return true;
    }
    if (!ready()) {
      return false;
    }
    try {
      MinecraftServer server = level.getServer();
      State state = state(server);
      scan(server, state);
      UUID owner = registry(level).get(pos.asLong());
      SpatialAnchorSelection.Anchor placed = owner == null ? null : state.keepers.get(owner);
      return placed != null
          && placed.equals(
              new SpatialAnchorSelection.Anchor(
                  level.dimension().location().toString(), pos.asLong(), owner))
          && eligible(server, owner);
    } catch (ReflectiveOperationException | RuntimeException failed) {
      return false;
    }
  }

  /**
   * Keeps active in step with holds that the anchor code starts or stops. Any entry for this level
   * and position is dropped first, so a repeated add never leaves two records. On add, the owner
   * is read from the registry; if that read fails, the chunks are unforced instead.
   */
  public static void held(ServerLevel level, BlockPos pos, boolean add) {
    if (!managed(level.getServer()) || !ready()) {
      return;
    }
    State state = state(level.getServer());
    state.active.removeIf(anchor -> anchor.level() == level && anchor.position() == pos.asLong());
    if (!add) {
      return;
    }
    try {
      UUID owner = registry(level).get(pos.asLong());
      if (owner != null) {
        state.active.add(new Anchor(level, pos.asLong(), owner));
      }
    } catch (ReflectiveOperationException failed) {
      chunks(level, pos, false);
    }
  }

  /**
   * Drops every saved block- and entity-owned ticket in a managed level, so no forced chunk is
   * carried over from a saved world; anchors are held again only through the tick checks.
   */
  public static void validateTickets(ServerLevel level, TicketHelper tickets) {
    if (!managed(level.getServer())) {
      return;
    }
    for (BlockPos pos : tickets.getBlockTickets().keySet()) {
      tickets.removeAllTickets(pos);
    }
    // Entity-owned tickets are dropped as well, not only the ones tied to an anchor block.
    for (UUID owner : tickets.getEntityTickets().keySet()) {
      tickets.removeAllTickets(owner);
    }
  }

  /**
   * Forces or unforces the 3x3 square of chunks centred on the chunk holding pos, with pos as the
   * ticket owner and ticking on. The arithmetic shift by 4 divides by 16 and floors: block x 35
   * gives chunk 2 (chunks 1 to 3), and block x -1 gives chunk -1 (chunks -2 to 0).
   */
  private static void chunks(ServerLevel level, BlockPos pos, boolean ticketsOn) {
    int originX = pos.getX() >> 4;
    int originZ = pos.getZ() >> 4;
    for (int x = -1; x <= 1; x++) {
      for (int z = -1; z <= 1; z++) {
        tickets.forceChunk(level, pos, originX + x, originZ + z, ticketsOn, true);
      }
    }
  }

  private static void release(State state, Anchor anchor) {
    chunks(anchor.level(), BlockPos.of(anchor.position()), false);
    state.active.remove(anchor);
  }

  /**
   * Runs after other post-tick listeners. It rescans every 20 ticks, keeps each keeper's supporter
   * state requested and releases active anchors before any new one is turned on.
   */
  @SubscribeEvent(priority = EventPriority.LOWEST)
  public static void tick(ServerTickEvent.Post event) {
    MinecraftServer server = event.getServer();
    if (!managed(server) || !ready()) {
      return;
    }
    State state = state(server);
    try {
      if (state.scanned == Integer.MIN_VALUE || server.getTickCount() - state.scanned >= 20) {
        scan(server, state);
      }
      for (UUID player : state.keepers.keySet()) {
        SupporterServer.request(server, player);
      }
      for (Anchor active : List.copyOf(state.active)) {
        // The active anchor must still be exactly the one chosen for its owner, so a newer pick
        // for that owner releases the old one.
        boolean stillKept = active.key().equals(state.keepers.get(active.owner()));
        if (!stillKept || !eligible(server, active.owner())) {
          release(state, active);
        }
      }
      // At most one kept anchor is activated per tick.
      for (SpatialAnchorSelection.Anchor selected : state.keepers.values()) {
        Anchor record = state.anchors.get(selected);
        if (state.active.contains(record) || !eligible(server, record.owner())) {
          continue;
        }
        BlockPos pos = BlockPos.of(record.position());
        // The stored position must still hold the anchor block. If it does not, the anchor code's
        // lost hook is called and the next tick rescans before anything else is activated.
        if (!BuiltInRegistries.BLOCK
            .getKey(record.level().getBlockState(pos).getBlock())
            .equals(BLOCK)) {
          lost.invoke(null, record.level(), pos);
          state.scanned = Integer.MIN_VALUE;
          break;
        }
        if (!eligible(server, record.owner())) {
          break;
        }
        state.active.add(record);
        chunks(record.level(), pos, true);
        break;
      }
    } catch (ReflectiveOperationException | RuntimeException failed) {
      // Invalid upstream state is contained rather than extending a supporter ticket.
      for (Anchor active : List.copyOf(state.active)) {
        release(state, active);
      }
    }
  }

  @SubscribeEvent
  public static void stopped(ServerStoppedEvent event) {
    STATES.remove(event.getServer());
  }
}
