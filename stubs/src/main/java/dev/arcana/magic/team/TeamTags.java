// Stand-in for Arcana's team tags (dev.arcana.magic.team.TeamTags): plain, written from Arcana Hub's callers alone.
package dev.arcana.magic.team;

import java.util.Locale;

public final class TeamTags {
    private TeamTags() {}

    /** A team's short tag: the initials of a name of several words, else its first four letters; upper case. */
    public static String tag(String name) {
        String[] words = name.trim().split("\\s+");
        StringBuilder tag = new StringBuilder();
        if (words.length > 1) {
            for (String word : words) if (tag.length() < 4) tag.append(word.charAt(0));
        } else {
            tag.append(words[0], 0, Math.min(4, words[0].length()));
        }
        return tag.toString().toUpperCase(Locale.ROOT);
    }
}
