package dev.pelderex.arcanahub;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The Hub's wrappers onto Arcana's magic and progression profiles.
 *
 * <p>Every call goes by name instead of by type, so when Arcana's classes
 * cannot be reached the Hub boots with magic switched off instead of
 * failing.
 */
public final class ArcanaBridge {

    /** Arcana's path id for Air Dash. */
    public static final String AIR_DASH = "arcana:air_dash";

    /** Arcana's path id for Silent Invocation. */
    public static final String SILENT_INVOCATION = "arcana:silent_invocation";

    private static final String PROGRESSION = "arcana_progression";

    /** Number of primary bar slots searched for a free one. */
    private static final int PRIMARY_SLOTS = 6;

    private static boolean resolved;
    private static boolean available;
    private static boolean guarded;

    private static Object server;
    private static Method profile;
    private static Method sync;
    private static Method load;
    private static Method existence;
    private static Method save;
    private static Method pay;
    private static Method wandActive;

    private static Field spells;
    private static Field slots;
    private static Field skills;
    private static Field enabledSkills;

    /** Arcana's combat refusal lookup, resolved on first use. */
    private static volatile boolean combatResolved;
    @Nullable
    private static Method combatRefusal;

    @Nullable
    private static volatile Field knowledge;

    private ArcanaBridge() {}

    /**
     * Resolves Arcana's profile methods once, recording — never throwing —
     * anything that cannot be reached.
     */
    public static synchronized boolean ready() {
        // Set before the attempt, so a failure is never retried and every later call returns the
        // same answer.
        if (resolved) {
            return available;
        }
        resolved = true;
        try {
            Class<?> magic = Class.forName("dev.arcana.magic.server.MagicServer");
            server = magic.getField("INSTANCE").get(null);
            profile = magic.getMethod("profile", ServerPlayer.class);
            sync = magic.getMethod("sync", ServerPlayer.class, boolean.class);

            Class<?> profileType = Class.forName("dev.arcana.magic.server.MagicProfile");
            load = profileType.getMethod("load", ServerPlayer.class);
            existence = profileType.getMethod("existence");
            save = profileType.getMethod("save", ServerPlayer.class);
            spells = profileType.getField("spells");
            slots = profileType.getField("slots");
            skills = profileType.getField("skills");
            enabledSkills = profileType.getField("enabledSkills");

            Class<?> pool = Class.forName("dev.arcana.ability.server.ManaPool");
            pay = pool.getMethod("pay", ServerPlayer.class, String.class, int.class, int.class);

            wandActive = Class.forName("dev.arcana.magic.wands.Wands").getMethod("active", ServerPlayer.class);

            // Every cast guard must be merged into Arcana's code before the
            // lobby opens Air Dash.
            Class<?> progression = Class.forName("dev.arcana.magic.progression.RankProgression");
            // Guards are found by name suffix, and all five must be present. One missing guard
            // leaves Air Dash sealed.
            guarded = hasGuard(magic, "arcanaHub$onlyAirDash")
                    && hasGuard(Class.forName("dev.arcana.ability.server.AbilityManager"), "arcanaHub$sealed")
                    && hasGuard(pool, "arcanaHub$free")
                    && hasGuard(progression, "arcanaHub$noRank")
                    && hasGuard(progression, "arcanaHub$noRankChant");
            // Profiles are usable even without the guards; guarded() reports those separately.
            available = true;
            if (!guarded) {
                ArcanaHub.LOG.warn("[Arcana Hub] The lobby's cast guards are not in Arcana's code; Air Dash stays sealed in the lobby");
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            ArcanaHub.LOG.warn("[Arcana Hub] Arcana's magic profiles could not be reached; "
                    + "the lobby's Air Dash and the EP board are off", failure);
            available = false;
        }
        return available;
    }

    /**
     * Why a player may not cast right now, from Arcana's combat tag —
     * {@code null} when they may, or when Arcana has no combat tag.
     */
    @Nullable
    public static String combatRefusal(ServerPlayer player) {
        if (!combatResolved) {
            synchronized (ArcanaBridge.class) {
                // Checked again under the lock so only one thread does the lookup. combatResolved
                // is volatile and written after combatRefusal, so a thread that sees it true also
                // sees the method.
                if (!combatResolved) {
                    try {
                        combatRefusal = Class.forName("dev.arcana.magic.combat.CombatTag")
                                .getMethod("refusal", ServerPlayer.class);
                    } catch (ReflectiveOperationException | LinkageError missing) {
                        // No combat tag: nothing to refuse.
                        combatRefusal = null;
                    }
                    combatResolved = true;
                }
            }
        }
        if (combatRefusal == null) {
            return null;
        }
        try {
            // A null or non-String result means the player may cast, and so does a failed call.
            return combatRefusal.invoke(null, player) instanceof String reason ? reason : null;
        } catch (ReflectiveOperationException | RuntimeException failure) {
            return null;
        }
    }

    /** Arcana is reachable and carries every lobby cast guard. */
    public static boolean guarded() {
        // ready() runs first, so guarded is only read after resolution has set it.
        return ready() && guarded;
    }

    /**
     * True when a declared method ends with the given name, whatever mixin
     * prefix it carries.
     */
    private static boolean hasGuard(Class<?> type, String name) {
        // Only methods declared on the class itself are searched, not inherited ones.
        return Arrays.stream(type.getDeclaredMethods()).anyMatch(m -> m.getName().endsWith(name));
    }

    /**
     * Only valid after ready() returned true; before that, the method handles are null.
     */
    private static Object profileOf(ServerPlayer player) throws ReflectiveOperationException {
        return profile.invoke(server, player);
    }

    /** EP of a player's live profile. */
    static int existence(ServerPlayer player) {
        try {
            // Reflection failures surface as IllegalStateException, so callers need not handle
            // checked exceptions.
            return (int) existence.invoke(profileOf(player));
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException(failure);
        }
    }

    /**
     * Knowledge of a player's live profile, read by name through
     * {@code knowledge}. When it does not resolve the figure comes from the
     * persisted progression tag instead.
     */
    static int insight(ServerPlayer player) {
        try {
            Field field = knowledge;
            // Two threads may both look the field up, but they store the same field, so the race
            // is harmless.
            if (field == null) {
                field = Class.forName("dev.arcana.magic.server.MagicProfile").getField("knowledge");
                knowledge = field;
            }
            // Negative figures are clamped to zero.
            return Math.max(0, field.getInt(profileOf(player)));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            // Any failure falls back to the stored tag. A missing tag yields an empty compound,
            // whose knowledge reads as 0.
            return insight(player.getPersistentData().getCompound(PROGRESSION));
        }
    }

    /** The insight a stored progression tag claims. */
    static int insight(CompoundTag progression) {
        return Math.max(0, progression.getInt("knowledge"));
    }

    /**
     * The EP a stored progression tag gives, loaded through Arcana's own
     * profile loader onto a stand-in player.
     */
    static int existence(ServerPlayer stand, CompoundTag progression) {
        try {
            // A copy is stored so the loader never shares the caller's tag. Any progression the
            // stand carried is overwritten.
            stand.getPersistentData().put(PROGRESSION, progression.copy());
            // load is static, so it is invoked with no receiver.
            return (int) existence.invoke(load.invoke(null, stand));
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException(failure);
        }
    }

    /** Whether the player's profile knows the spell. */
    public static boolean knows(ServerPlayer player, String spell) {
        try {
            return knows(profileOf(player), spell);
        } catch (ReflectiveOperationException failure) {
            return false;
        }
    }

    /** {@link #knows(ServerPlayer, String)}, reading a profile already loaded. */
    public static boolean knows(Object profile, String spell) {
        try {
            // Runtime failures such as a wrong field type also count as not knowing the spell.
            return ((Set<?>) spells.get(profile)).contains(spell);
        } catch (ReflectiveOperationException | RuntimeException failure) {
            return false;
        }
    }

    /** Whether {@code spell} sits in the given primary slot. */
    public static boolean slotHolds(ServerPlayer player, int index, String spell) {
        try {
            String[] bar = (String[]) slots.get(profileOf(player));
            // An out-of-range index is false rather than an exception.
            return index >= 0 && index < bar.length && spell.equals(bar[index]);
        } catch (ReflectiveOperationException failure) {
            return false;
        }
    }

    /** Whether the player holds an active wand. */
    public static boolean wandInHand(ServerPlayer player) {
        try {
            // A null or empty stack counts as no wand.
            return wandActive.invoke(null, player) instanceof ItemStack wand && !wand.isEmpty();
        } catch (ReflectiveOperationException failure) {
            // No wand rule to hide anything behind: treat it as held.
            return true;
        }
    }

    /** Pays for an ability through Arcana's mana pool at no cost, with the given cooldown. */
    public static boolean payFree(ServerPlayer player, String ability, int cooldownTicks) {
        try {
            return (boolean) pay.invoke(null, player, ability, 0, cooldownTicks);
        } catch (ReflectiveOperationException failure) {
            return false;
        }
    }

    /**
     * How many eyes each player holds, read from Arcana's eye registry and
     * heaven eye data.
     */
    @SuppressWarnings("unchecked")
    static Map<UUID, Integer> eyeCounts(MinecraftServer server, Collection<UUID> players) {
        HashMap<UUID, Integer> counts = new HashMap<>();
        try {
            Class<?> registryClass = Class.forName("dev.arcana.magic.eyes.EyeRegistry");
            Object registry = registryClass.getMethod("get", MinecraftServer.class).invoke(null, server);
            Map<UUID, Object> all = (Map<UUID, Object>) registryClass.getMethod("all").invoke(registry);

            Class<?> entryClass = Class.forName("dev.arcana.magic.eyes.EyeRegistry$Entry");
            Method where = entryClass.getMethod("where");
            Method owner = entryClass.getMethod("owner");
            for (Object entry : all.values()) {
                // Only eyes currently owned count.
                if (!"OWNED".equals(String.valueOf(where.invoke(entry)))) {
                    continue;
                }
                // Entries without a UUID owner are skipped.
                if (owner.invoke(entry) instanceof UUID wearer) {
                    counts.merge(wearer, 1, Integer::sum);
                }
            }

            Class<?> heavenClass = Class.forName("dev.arcana.magic.eyes.HeavenEyeData");
            Object heaven = heavenClass.getMethod("get", MinecraftServer.class).invoke(null, server);
            Method ownedBy = heavenClass.getMethod("ownedBy", UUID.class);
            // Heaven eyes are looked up for every requested player plus anyone who already holds a
            // registry eye. The two sources are summed per player.
            HashSet<UUID> everyone = new HashSet<>(players);
            everyone.addAll(counts.keySet());
            for (UUID id : everyone) {
                int eyes = ((List<?>) ownedBy.invoke(heaven, id)).size();
                if (eyes > 0) {
                    counts.merge(id, eyes, Integer::sum);
                }
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            // Logged because an empty board otherwise looks like nobody
            // holds an eye.
            ArcanaHub.LOG.warn("[Arcana Hub] Arcana's eye records could not be read; the eye board is empty", failure);
            // Any failure discards the counts gathered so far; a partial board is never returned.
            return Map.of();
        }
        return counts;
    }

    /**
     * Arcana's teams, read by reflection into plain data the board can
     * render; empty when they cannot be read.
     */
    static List<Team> teams(MinecraftServer server) {
        try {
            Class<?> teamDataType = Class.forName("dev.arcana.magic.team.TeamData");
            Object data = teamDataType.getMethod("get", MinecraftServer.class).invoke(null, server);
            Class<?> teamType = Class.forName("dev.arcana.magic.team.TeamData$Team");
            Class<?> memberType = Class.forName("dev.arcana.magic.team.TeamData$Member");
            Method id = teamType.getMethod("id");
            Method leader = teamType.getMethod("leader");
            Method name = teamType.getMethod("name");
            Method color = teamType.getMethod("color");
            Method members = teamType.getMethod("members");
            Method memberId = memberType.getMethod("id");
            Method memberName = memberType.getMethod("name");
            Method tag = Class.forName("dev.arcana.magic.team.TeamTags").getMethod("tag", String.class);

            ArrayList<Team> out = new ArrayList<>();
            for (Object team : (List<?>) teamDataType.getMethod("all").invoke(data)) {
                // Keeps Arcana's member order. A repeated id keeps its first position but takes
                // the last name.
                LinkedHashMap<UUID, String> names = new LinkedHashMap<>();
                for (Object member : (List<?>) members.invoke(team)) {
                    names.put((UUID) memberId.invoke(member), (String) memberName.invoke(member));
                }
                String title = (String) name.invoke(team);
                // The tag is derived from the team's name, not stored on the team.
                out.add(new Team((UUID) id.invoke(team), title, (String) tag.invoke(null, title),
                        (int) color.invoke(team), (UUID) leader.invoke(team), names));
            }
            return out;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            ArcanaHub.LOG.warn("[Arcana Hub] Arcana's teams could not be read; the team board is empty", failure);
            return List.of();
        }
    }

    /** An Arcana team, frozen at read time; the tag comes from Arcana's TeamTags. */
    record Team(UUID id, String name, String tag, int color, UUID leader,
            Map<UUID, String> members) {}

    /** Learns and enables a skill, saving and syncing the profile when it changed. */
    @SuppressWarnings("unchecked")
    static boolean ensureSkill(ServerPlayer player, String path) {
        try {
            Object profile = profileOf(player);
            boolean changed = ((Set<String>) skills.get(profile)).add(path);
            // The compound assignment always evaluates its right side, so the skill is enabled
            // even when learning it already changed the profile.
            changed |= ((Set<String>) enabledSkills.get(profile)).add(path);
            if (changed) {
                // Saved and synced only on a change, so repeated calls cost nothing.
                save.invoke(profile, player);
                sync.invoke(server, player, false);
            }
            return changed;
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException(failure);
        }
    }

    /**
     * Puts a spell on the player's first free primary slot (slot zero when
     * none is free), only if the bar does not already name it.
     */
    @SuppressWarnings("unchecked")
    static boolean ensureOnBar(ServerPlayer player, String spell) {
        try {
            Object profile = profileOf(player);
            // Learning the spell and placing it each count as a change, and either one triggers
            // the save.
            boolean changed = ((Set<String>) spells.get(profile)).add(spell);
            String[] bar = (String[]) slots.get(profile);
            if (Arrays.stream(bar).noneMatch(spell::equals)) {
                // Only the first PRIMARY_SLOTS entries are searched. With all six filled, slot
                // zero is overwritten. For example, ["a", "b", "", ...] puts the spell in slot 2.
                int free = 0;
                for (int i = 0; i < Math.min(PRIMARY_SLOTS, bar.length); i++) {
                    if (bar[i] == null || bar[i].isBlank()) {
                        free = i;
                        break;
                    }
                }
                // Writes into the profile's own array, which is what save then persists.
                bar[free] = spell;
                changed = true;
            }
            if (changed) {
                save.invoke(profile, player);
                sync.invoke(server, player, false);
            }
            return changed;
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException(failure);
        }
    }
}
