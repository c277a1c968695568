/*
 * Lends supporters the Windflight and Cosmic Flight spells in the hub lobby and later puts back
 * the player's earned spell state, reaching the Arcana magic mod only through reflection. ready
 * resolves the reflective handles once and checks that every required guard method exists; until
 * it succeeds, granted returns nothing, so no loan starts. Each server tick, reconcile compares
 * each player's entitlement with their session in SESSIONS and either starts a FlightLoan on the
 * live profile or calls release to restore it. The guard queries (allows, borrowed, borrowedTome,
 * earnedTier, sustained) read the same SESSIONS map, and saveEarned writes a copy of the profile
 * with the loan removed into the player's persistent data.
 */
package dev.pelderex.arcanahub;

import dev.pelderex.arcanahub.supporter.FlightLoan;
import dev.pelderex.arcanahub.supporter.SupporterEntitlement;
import dev.pelderex.arcanahub.supporter.SupporterFlightPackets;
import dev.pelderex.arcanahub.supporter.SupporterServer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Lends supporters Arcana's Windflight and Cosmic Flight in the hub lobby, and restores the
 * profile's earned state when the loan ends.
 */
@EventBusSubscriber(modid = "arcana_hub")
public final class LobbySupporterFlight {
    /**
     * Key of the compound in the player's persistent data that saveEarned writes the earned
     * progression into.
     */
    private static final String PROGRESSION = "arcana_progression";
    /**
     * The player instance is kept so that checks using == can tell a newer ServerPlayer with the
     * same UUID apart from the one that started the loan; forms is the grant the loan was built
     * from, used to detect entitlement changes.
     */
    private record Session(ServerPlayer player, Object profile, FlightLoan loan, Map<String, Integer> forms) {}

    /**
     * One loan per UUID; a concurrent map, since readers such as allowsProfile stream over it.
     */
    private static final Map<UUID, Session> SESSIONS = new ConcurrentHashMap<>();

    /**
     * Both flags are only written inside the synchronized ready, which sets resolved first so a
     * failed lookup is not retried.
     */
    private static boolean resolved;
    private static boolean available;
    /**
     * Reflective handles into the Arcana classes; they stay null until ready has run.
     */
    private static Object server;
    private static Object catalog;
    private static Method profile;
    private static Method save;
    private static Method sync;
    private static Method end;
    private static Method cancel;
    private static Method spellId;
    private static Method tome;
    private static Method tomeSpells;
    private static Method teachingData;
    private static Method apprentice;
    private static Field channels;
    private static Field spells;
    private static Field mastery;
    private static Field ascensions;
    private static Field forms;
    private static Field slots;
    private static Field passives;

    private LobbySupporterFlight() {}

    /** Resolves the Arcana APIs once and checks that every required guard is present. */
    public static synchronized boolean ready() {
        // After the first call the cached answer is returned, whether it succeeded or not.
        if (resolved) return available;
        resolved = true;
        try {
            // Without the bridge's guards, the early return leaves available false.
            if (!ArcanaBridge.guarded()) return false;
            Class<?> magic = Class.forName("dev.arcana.magic.server.MagicServer");
            Class<?> data = Class.forName("dev.arcana.magic.server.MagicProfile");
            server = magic.getField("INSTANCE").get(null);
            profile = magic.getMethod("profile", ServerPlayer.class);
            save = data.getMethod("save", ServerPlayer.class);
            sync = magic.getMethod("sync", ServerPlayer.class, boolean.class);
            end = magic.getMethod("endPassive", ServerPlayer.class, String.class, boolean.class, String.class);
            cancel = magic.getMethod("cancelChannel", ServerPlayer.class, String.class);
            channels = magic.getDeclaredField("channels");
            channels.setAccessible(true);
            spellId = Class.forName("dev.arcana.magic.data.MagicCatalog$Spell").getMethod("id");
            Class<?> catalogType = Class.forName("dev.arcana.magic.data.MagicCatalog");
            catalog = catalogType.getField("INSTANCE").get(null);
            tome = catalogType.getMethod("tome", String.class);
            tomeSpells = Class.forName("dev.arcana.magic.data.MagicCatalog$Tome").getMethod("spells");
            Class<?> teaching = Class.forName("dev.arcana.magic.teach.TeachingData");
            teachingData = teaching.getMethod("get", MinecraftServer.class);
            apprentice = teaching.getMethod("apprenticed", UUID.class, String.class);
            spells = data.getField("spells");
            mastery = data.getField("mastery");
            ascensions = data.getField("ascensions");
            forms = data.getField("forms");
            slots = data.getField("slots");
            passives = data.getField("passives");
            // The && chain stops at the first missing guard; a class that cannot be loaded throws
            // instead and ends in the catch below, which also leaves available false.
            available = merged(magic, "arcanaHub$supporterCast")
                    && merged(magic, "arcanaHub$supporterLogout")
                    && merged(magic, "arcanaHub$loanReading")
                    && merged(magic, "arcanaHub$loanReadingComplete")
                    && merged(data, "arcanaHub$saveEarnedFlight")
                    && merged(Class.forName("dev.arcana.magic.progression.ProgressionContent"), "arcanaHub$loanSalvage")
                    && merged(Class.forName("dev.arcana.magic.progression.ProgressionContent"), "arcanaHub$loanMasteryBook")
                    && merged(Class.forName("dev.arcana.magic.server.SpellEvolution"), "arcanaHub$loanAscension")
                    && merged(Class.forName("dev.arcana.magic.server.SpellEvolution"), "arcanaHub$loanForm")
                    && merged(Class.forName("dev.arcana.magic.server.SpellEvolution"), "arcanaHub$earnedFlightTier")
                    && merged(Class.forName("dev.arcana.magic.teach.SpellTeaching"), "arcanaHub$loanTeaching")
                    && merged(Class.forName("dev.arcana.magic.teach.SpellTeaching"), "arcanaHub$loanPracticeCast")
                    && merged(Class.forName("dev.arcana.magic.teach.SpellTeaching"), "arcanaHub$loanApprentice")
                    && merged(Class.forName("dev.arcana.magic.server.SpellMastery"), "arcanaHub$noLoanPractice")
                    && merged(Class.forName("dev.arcana.magic.server.WindFlight"), "arcanaHub$flightInput")
                    && merged(Class.forName("dev.arcana.magic.server.WindFlight"), "arcanaHub$flightBoostCost")
                    && merged(Class.forName("dev.arcana.magic.server.WindFlight$1"), "arcanaHub$windUpkeep")
                    && merged(Class.forName("dev.arcana.magic.arts.cosmicflight.CosmicFlight$1"), "arcanaHub$cosmicUpkeep")
                    && merged(Class.forName("dev.arcana.magic.antimagic.AntiMagic"), "arcanaHub$lobbyFlightException");
            if (!available) ArcanaHub.LOG.warn("[Arcana Hub] Supporter flight is sealed: its restoration and exact flight guards are not all present");
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            available = false;
            ArcanaHub.LOG.warn("[Arcana Hub] Supporter flight is unavailable with this Arcana version", failure);
        }
        return available;
    }

    private static boolean merged(Class<?> type, String name) {
        // Matches any declared method whose name ends with the suffix, so a name such as
        // "prefix$arcanaHub$loanForm" counts for "arcanaHub$loanForm".
        return Arrays.stream(type.getDeclaredMethods()).anyMatch(m -> m.getName().endsWith(name));
    }

    private static Map<String, Integer> granted(ServerPlayer player) {
        // Outside hub mode, or when the APIs are unavailable, the grant is empty, and reconcile
        // then releases any existing session.
        if (!HubConfig.hub() || !ready()) return Map.of();
        return SupporterServer.current(player).filter(SupporterEntitlement::active)
                .map(entitlement -> FlightLoan.forms(entitlement.lobbySpells())).orElseGet(Map::of);
    }

    public static boolean allows(ServerPlayer player, String spell) {
        // Only the two flight spells can be lent; every other id is refused before the sessions
        // are consulted.
        if (!"arcana:wind_flight".equals(spell) && !"arcana:cosmic_flight".equals(spell)) return false;
        Session session = SESSIONS.get(player.getUUID());
        // Comparing the session's forms with the current grant makes an ended entitlement refuse
        // the spell at once, even before the next tick's reconcile releases the loan.
        return session != null && session.player == player && session.forms.equals(granted(player)) && session.loan.contains(spell);
    }

    /** True only while this player's current session lends the spell. */
    public static boolean borrowed(ServerPlayer player, String spell) {
        Session session = SESSIONS.get(player.getUUID());
        return session != null && session.player == player && session.loan.contains(spell);
    }

    /** Whether any session on this profile currently allows the flight spell. */
    public static boolean allowsProfile(Object data, String spell) {
        if (!"arcana:wind_flight".equals(spell) && !"arcana:cosmic_flight".equals(spell)) return false;
        // Profile identity (==) ties a profile object back to its session's player; only the two
        // flight spell ids can make this true.
        return SESSIONS.values().stream().anyMatch(session -> session.profile == data && allows(session.player, spell));
    }

    /** A tome that cannot be looked up counts as borrowed, so progression stays locked. */
    public static boolean borrowedBook(ServerPlayer player, String id) {
        // Players without a session are never treated as borrowing, so the lookup is skipped for
        // them.
        if (!SESSIONS.containsKey(player.getUUID())) return false;
        try {
            return borrowedTome(player, tome.invoke(catalog, id));
        } catch (ReflectiveOperationException | RuntimeException failure) {
            // A failed lookup counts as borrowed.
            return true;
        }
    }

    public static boolean borrowedTome(ServerPlayer player, Object book) {
        // A null tome, or a player without a session, is not borrowed.
        if (book == null || !SESSIONS.containsKey(player.getUUID())) return false;
        try {
            // A tome counts as borrowed when any of its spell ids is lent to this player;
            // non-string entries are ignored, and a failed lookup counts as borrowed.
            return ((List<?>) tomeSpells.invoke(book)).stream()
                    .anyMatch(id -> id instanceof String spell && borrowed(player, spell));
        } catch (ReflectiveOperationException | RuntimeException failure) {
            return true;
        }
    }

    public static String progressionRefusal() {
        return "Lobby flight is borrowed. Study, upgrade or teach this spell in a survival world.";
    }

    public static void explainProgression(ServerPlayer player) {
        player.displayClientMessage(Component.literal(progressionRefusal()), true);
    }

    public static boolean originalApprentice(ServerPlayer player, String spell) {
        try {
            // TeachingData is fetched for this player's server, then asked whether the player is
            // apprenticed to the spell; any failure answers true.
            return (boolean) apprentice.invoke(teachingData.invoke(null, player.getServer()), player.getUUID(), spell);
        } catch (ReflectiveOperationException | RuntimeException failure) {
            return true;
        }
    }

    /** The tier the player has earned for a borrowed spell, read from the live profile. */
    public static int earnedTier(ServerPlayer player, String spell) {
        Session session = SESSIONS.get(player.getUUID());
        // Zero when the spell is not lent to this exact player instance.
        if (session == null || session.player != player || !session.loan.contains(spell)) return 0;
        try {
            // The live profile's ascension for the spell, or 0 when it has none, is passed to the
            // loan to work out the earned tier.
            return session.loan.earnedTier(spell, view(session.profile).ascensions().getOrDefault(spell, 0));
        } catch (ReflectiveOperationException failure) {
            return 0;
        }
    }

    /** Whether the given hotbar slot holds a flight spell this player may use. */
    public static boolean onBar(ServerPlayer player, int index) {
        // && binds tighter than ||, so each flight spell must both be allowed and sit in the given
        // slot.
        return allows(player, "arcana:wind_flight") && ArcanaBridge.slotHolds(player, index, "arcana:wind_flight")
                || allows(player, "arcana:cosmic_flight") && ArcanaBridge.slotHolds(player, index, "arcana:cosmic_flight");
    }

    /** Whether the allowed flight spell is currently active as a passive on the profile. */
    public static boolean sustained(ServerPlayer player, String spell) {
        if (!allows(player, spell)) return false;
        try {
            @SuppressWarnings("unchecked")
            Set<String> active = (Set<String>) passives.get(SESSIONS.get(player.getUUID()).profile);
            return active.contains(spell);
        } catch (ReflectiveOperationException | RuntimeException failure) {
            return false;
        }
    }

    /** Lobby controls are allowed outside hub mode, for mages, or while borrowed Windflight is sustained. */
    public static boolean controlAllowed(ServerPlayer player) {
        // Any one of the three conditions is enough; the sustained check runs only in hub mode for
        // players who are not mages.
        return !HubConfig.hub() || LobbyRules.mage(player) || sustained(player, "arcana:wind_flight");
    }

    public static String spellId(Object spell) {
        try {
            // Ensures the handle is resolved; if it stays null, the id is the empty string.
            ready();
            return spellId != null ? (String) spellId.invoke(spell) : "";
        } catch (ReflectiveOperationException | RuntimeException failure) {
            return "";
        }
    }

    /** Starts, ends or replaces the player's loan so it matches their current entitlement. */
    public static void reconcile(ServerPlayer player) {
        Map<String, Integer> wanted = granted(player);
        Session session = SESSIONS.get(player.getUUID());
        // A session that belongs to another player instance, or whose grant no longer matches, is
        // released before anything new is started.
        if (session != null && (session.player != player || !session.forms.equals(wanted))) {
            release(session.player);
            // If release could not finish, the old session is still stored, so no new loan is laid
            // over an unrestored one.
            if (SESSIONS.containsKey(player.getUUID())) return;
            session = null;
        }
        // A new loan starts only for a live player in the world who has a non-empty grant.
        if (session == null && !wanted.isEmpty() && player.isAlive() && !player.isRemoved()) {
            try {
                Object data = profile.invoke(server, player);
                FlightLoan loan = new FlightLoan(view(data), wanted);
                // The session is registered before save and sync run, so any lookup made through
                // this class during those calls already sees the loan.
                SESSIONS.put(player.getUUID(), new Session(player, data, loan, wanted));
                save.invoke(data, player);
                sync.invoke(server, player, false);
                SupporterFlightPackets.send(player);
            } catch (ReflectiveOperationException | RuntimeException failure) {
                // On failure, the session just stored is released, so a partly applied loan is
                // undone.
                release(player);
                ArcanaHub.LOG.warn("[Arcana Hub] A supporter flight loan could not be applied", failure);
            }
        }
    }

    public static void release(ServerPlayer player) {
        Session session = SESSIONS.get(player.getUUID());
        if (session == null || session.player != player) return;
        try {
            // Live effects are cancelled only when the player still has the profile the loan was
            // applied to; the stored profile is restored either way.
            boolean sameProfile = profile.invoke(server, player) == session.profile;
            if (sameProfile) {
                // The active channel, looked up by UUID, is cancelled only when its spell is one
                // of the lent ones.
                Object active = ((Map<?, ?>) channels.get(server)).get(player.getUUID());
                if (active != null) {
                    Field cast = active.getClass().getDeclaredField("spell");
                    cast.setAccessible(true);
                    if (session.loan.contains(spellId(cast.get(active)))) cancel.invoke(server, player, "Your lobby flight access changed.");
                }
                // Ends every lent spell's passive, so no borrowed flight outlives the loan.
                for (String id : session.loan.spells()) end.invoke(server, player, id, false, "Your lobby flight fades.");
            }
            // Restores the earned state before the session is removed and the profile saved.
            session.loan.restore(view(session.profile));
            // Removes the entry only if it still maps to this session, so a newer session under
            // the same UUID is kept.
            SESSIONS.remove(player.getUUID(), session);
            save.invoke(session.profile, player);
            SupporterFlightPackets.send(player);
            // The client is resynced only when the profile is the live one and a connection
            // exists.
            if (sameProfile && player.connection != null) sync.invoke(server, player, false);
        } catch (ReflectiveOperationException | RuntimeException failure) {
            // Any failure leaves the session stored, so a later release can try again.
            ArcanaHub.LOG.warn("[Arcana Hub] A supporter flight loan could not be fully restored; it will be retried", failure);
        }
    }

    /** Writes the profile, with the loan taken back out, into the persistent progression tag. */
    public static void saveEarned(ServerPlayer player, Object data) {
        Session session = SESSIONS.get(player.getUUID());
        // Only the session's own player instance and profile are handled; any other call leaves
        // the stored data unchanged.
        if (session == null || session.player != player || session.profile != data) return;
        try {
            // The copy is stripped of the loan, while the live profile keeps its borrowed spells.
            FlightLoan.View earned = view(data).copy();
            session.loan.restore(earned);
            CompoundTag stored = player.getPersistentData().getCompound(PROGRESSION);
            ListTag known = new ListTag();
            earned.spells().forEach(spell -> known.add(StringTag.valueOf(spell)));
            stored.put("spells", known);
            stored.put("mastery", integers(earned.mastery()));
            stored.put("ascensions", integers(earned.ascensions()));
            stored.put("forms", integers(earned.forms()));
            ListTag bar = new ListTag();
            // Empty slots are written as empty strings so each slot keeps its position in the
            // list.
            for (String id : earned.slots()) bar.add(StringTag.valueOf(id == null ? "" : id));
            stored.put("slots", bar);
            // Lent spells are removed from the stored passives.
            ListTag active = stored.getList("passives", Tag.TAG_STRING);
            active.removeIf(value -> session.loan.contains(value.getAsString()));
        } catch (ReflectiveOperationException failure) {
            // The failure is rethrown instead of returned, since there is no value that could
            // stand for an unsaved profile.
            throw new IllegalStateException("Unable to persist earned flight state", failure);
        }
    }

    private static CompoundTag integers(Map<String, Integer> values) {
        CompoundTag tag = new CompoundTag();
        // Each map entry becomes an int tag under the same key; an empty map gives an empty
        // compound.
        values.forEach(tag::putInt);
        return tag;
    }

    @SuppressWarnings("unchecked")
    private static FlightLoan.View view(Object data) throws ReflectiveOperationException {
        // Builds a FlightLoan.View from the profile's spells, mastery, ascensions, forms and slots
        // fields.
        return new FlightLoan.View((Set<String>) spells.get(data), (Map<String, Integer>) mastery.get(data),
                (Map<String, Integer>) ascensions.get(data), (Map<String, Integer>) forms.get(data),
                (String[]) slots.get(data));
    }

    /**
     * Runs before every server tick at the highest priority, so each online player's loan is
     * reconciled before the tick's other handlers.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void tick(ServerTickEvent.Pre event) {
        for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) reconcile(player);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void stopping(ServerStoppingEvent event) {
        // Iterates over a snapshot, since release removes entries, and releases only sessions
        // whose player belongs to the stopping server.
        for (Session session : List.copyOf(SESSIONS.values())) {
            if (session.player.getServer() == event.getServer()) release(session.player);
        }
    }
}
