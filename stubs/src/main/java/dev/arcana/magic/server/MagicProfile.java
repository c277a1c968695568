// Stand-in for Arcana's magic profile (dev.arcana.magic.server.MagicProfile): plain, written from Arcana Hub's callers alone.
package dev.arcana.magic.server;

import dev.arcana.magic.data.MagicCatalog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;

/** A player's magic: known spells, the bar, skills, progress figures; stored in the player's "arcana_progression" tag. */
public class MagicProfile {
    static final String TAG = "arcana_progression";

    /** EP (existence points). */
    public int ep;
    /** Insight. */
    public int knowledge;
    public MagicCatalog.Rank rank = MagicCatalog.Rank.NOVICE;
    public String title = "";
    public int titleColor = 0xAAAAAA;
    public final Set<String> spells = new LinkedHashSet<>();
    /** The spell bar; "" is an empty slot. */
    public final String[] slots = new String[9];
    public final Set<String> skills = new LinkedHashSet<>();
    public final Set<String> enabledSkills = new LinkedHashSet<>();
    /** Passive spells kept up right now (e.g. the flights). */
    public final Set<String> passives = new LinkedHashSet<>();
    public final Map<String, Integer> mastery = new HashMap<>();
    public final Map<String, Integer> ascensions = new HashMap<>();
    public final Map<String, Integer> forms = new HashMap<>();

    public MagicProfile() {
        Arrays.fill(slots, "");
    }

    /** The profile stored in the player's persistent data (an empty one when none is). */
    public static MagicProfile load(ServerPlayer player) {
        CompoundTag tag = player.getPersistentData().getCompound(TAG);
        MagicProfile profile = new MagicProfile();
        profile.ep = tag.getInt("ep");
        profile.knowledge = tag.getInt("knowledge");
        for (MagicCatalog.Rank rank : MagicCatalog.Rank.values()) {
            if (rank.name().equals(tag.getString("rank"))) profile.rank = rank;
        }
        profile.title = tag.getString("title");
        if (tag.contains("titleColor")) profile.titleColor = tag.getInt("titleColor");
        read(tag, "spells", profile.spells);
        read(tag, "skills", profile.skills);
        read(tag, "enabledSkills", profile.enabledSkills);
        read(tag, "passives", profile.passives);
        read(tag, "mastery", profile.mastery);
        read(tag, "ascensions", profile.ascensions);
        read(tag, "forms", profile.forms);
        ListTag bar = tag.getList("slots", Tag.TAG_STRING);
        for (int i = 0; i < Math.min(bar.size(), profile.slots.length); i++) profile.slots[i] = bar.getString(i);
        return profile;
    }

    public int existence() {
        return ep;
    }

    /** Writes the profile into the player's persistent data. */
    public void save(ServerPlayer player) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("ep", ep);
        tag.putInt("knowledge", knowledge);
        tag.putString("rank", rank.name());
        tag.putString("title", title);
        tag.putInt("titleColor", titleColor);
        tag.put("spells", list(spells));
        tag.put("skills", list(skills));
        tag.put("enabledSkills", list(enabledSkills));
        tag.put("passives", list(passives));
        tag.put("mastery", ints(mastery));
        tag.put("ascensions", ints(ascensions));
        tag.put("forms", ints(forms));
        tag.put("slots", list(Arrays.asList(slots)));
        player.getPersistentData().put(TAG, tag);
    }

    private static ListTag list(Iterable<String> values) {
        ListTag list = new ListTag();
        for (String value : values) list.add(StringTag.valueOf(value == null ? "" : value));
        return list;
    }

    private static CompoundTag ints(Map<String, Integer> values) {
        CompoundTag tag = new CompoundTag();
        values.forEach(tag::putInt);
        return tag;
    }

    private static void read(CompoundTag tag, String key, Set<String> into) {
        ListTag list = tag.getList(key, Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) into.add(list.getString(i));
    }

    private static void read(CompoundTag tag, String key, Map<String, Integer> into) {
        CompoundTag values = tag.getCompound(key);
        for (String id : values.getAllKeys()) into.put(id, values.getInt(id));
    }
}
