// Stand-in for Arcana's magic server (dev.arcana.magic.server.MagicServer): plain, written from Arcana Hub's callers alone.
package dev.arcana.magic.server;

import dev.arcana.ability.server.AbilityManager;
import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.antimagic.AntiMagic;
import dev.arcana.magic.arts.cosmicflight.CosmicFlight;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.progression.RankProgression;
import dev.arcana.magic.teach.SpellTeaching;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** The live profiles of the players online, their casts (channels), readings and kept-up passives. */
public final class MagicServer {
    public static final MagicServer INSTANCE = new MagicServer();
    /** Ticks a tome takes to read. */
    public static final int READ_TICKS = 20;
    /** The upkeep of each passive spell. */
    static final Map<String, Passive> UPKEEP = Map.of(WindFlight.ID, WindFlight.UPKEEP, CosmicFlight.ID, CosmicFlight.UPKEEP);

    /** A cast under way. */
    record Channel(MagicCatalog.Spell spell, int started) {}

    record Reading(MagicCatalog.Tome tome, int done) {}

    private final Map<UUID, MagicProfile> profiles = new ConcurrentHashMap<>();
    private final Map<UUID, Channel> channels = new ConcurrentHashMap<>();
    private final Map<UUID, Reading> readings = new ConcurrentHashMap<>();
    /** How often each player's client was sent their profile. */
    public final Map<UUID, Integer> syncs = new ConcurrentHashMap<>();

    private MagicServer() {}

    /** The player's live profile, loaded from their saved progression on first use. */
    public MagicProfile profile(ServerPlayer player) {
        return profiles.computeIfAbsent(player.getUUID(), id -> MagicProfile.load(player));
    }

    /** Sends the player's client their profile (the stand-in counts it). */
    public void sync(ServerPlayer player, boolean full) {
        syncs.merge(player.getUUID(), 1, Integer::sum);
    }

    /** The client cast the spell in a bar slot. */
    public void begin(ServerPlayer player, int slot) {
        MagicProfile profile = profile(player);
        MagicCatalog.Spell spell = slot >= 0 && slot < profile.slots.length ? MagicCatalog.INSTANCE.spell(profile.slots[slot]) : null;
        if (spell != null) begin(player, spell, false, false);
    }

    /** Starts a cast (spoken: as an incantation); a refusal is told on the action bar. */
    public void begin(ServerPlayer player, MagicCatalog.Spell spell, boolean automatic, boolean spoken) {
        MagicProfile profile = profile(player);
        try {
            if (!profile.spells.contains(spell.id())) throw new IllegalStateException("You have not learned " + spell.name() + ".");
            if (ArcanaRules.disabled(spell.id())) throw new IllegalStateException(spell.name() + " is disabled on this server.");
            if (AntiMagic.blocks(player, spell.id())) throw new IllegalStateException("Anti-magic stops " + spell.name() + ".");
            if (!spoken) RankProgression.require(player, spell.id());
            else if (!RankProgression.canUse(profile, spell.id())) throw new IllegalStateException(spell.name() + " needs the " + spell.rank().label() + " rank.");
            if (spell.ability()) AbilityManager.INSTANCE.start(player, spell.id(), !automatic);
            else if (!ManaPool.pay(player, spell.id(), spell.cost(), spell.cooldown())) {
                throw new IllegalStateException("Not enough mana for " + spell.name() + ", or it is cooling down.");
            }
        } catch (IllegalStateException refused) {
            player.displayClientMessage(Component.literal(refused.getMessage()), true);
            return;
        }
        channels.put(player.getUUID(), new Channel(spell, player.server.getTickCount()));
        if (spell.passive()) profile.passives.add(spell.id());
        SpellMastery.award(player, spell.id(), 1);
        SpellTeaching.practise(player, spell, spoken);
        player.displayClientMessage(Component.literal("Casting " + spell.name()), true);
    }

    public void endPassive(ServerPlayer player, String spell, boolean silent, String message) {
        if (profile(player).passives.remove(spell) && !silent && message != null) {
            player.displayClientMessage(Component.literal(message), true);
        }
    }

    public void cancelChannel(ServerPlayer player, String reason) {
        if (channels.remove(player.getUUID()) != null && reason != null) player.displayClientMessage(Component.literal(reason), true);
    }

    /** The player logs out: the profile is saved and dropped. */
    public void leave(ServerPlayer player) {
        channels.remove(player.getUUID());
        readings.remove(player.getUUID());
        MagicProfile profile = profiles.remove(player.getUUID());
        if (profile != null) profile.save(player);
    }

    /** Starts reading a tome, finished READ_TICKS later; throws for a book the catalog does not know. */
    public void read(ServerPlayer player, String bookId) {
        MagicCatalog.Tome tome = MagicCatalog.INSTANCE.tome(bookId);
        if (tome == null) throw new IllegalStateException("There is no book " + bookId + ".");
        readings.put(player.getUUID(), new Reading(tome, player.server.getTickCount() + READ_TICKS));
        player.displayClientMessage(Component.literal("Reading " + bookId), true);
    }

    /** A reading is done: its spells are learned. */
    public void completeReading(ServerPlayer player, MagicCatalog.Tome book) {
        MagicProfile profile = profile(player);
        profile.spells.addAll(book.spells());
        profile.save(player);
        sync(player, false);
        player.displayClientMessage(Component.literal("You learned " + String.join(", ", book.spells())), false);
    }

    /** Each server tick: finishes due readings, and takes the upkeep of kept-up passives (anti-magic ends them). */
    public void tick(MinecraftServer server) {
        int now = server.getTickCount();
        readings.forEach((id, reading) -> {
            if (now < reading.done()) return;
            readings.remove(id);
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player != null) completeReading(player, reading.tome());
        });
        for (ServerPlayer player : List.copyOf(server.getPlayerList().getPlayers())) {
            MagicProfile profile = profiles.get(player.getUUID());
            if (profile == null) continue;
            for (String spell : List.copyOf(profile.passives)) {
                Passive upkeep = UPKEEP.get(spell);
                if (upkeep == null) continue;
                if (AntiMagic.blocks(player, spell)) {
                    endPassive(player, spell, false, "Anti-magic breaks your " + MagicCatalog.INSTANCE.spell(spell).name() + ".");
                    continue;
                }
                upkeep.tick(player);
                if (now % 20 == 0 && profile.passives.contains(spell)) upkeep.second(player);
            }
        }
    }
}
