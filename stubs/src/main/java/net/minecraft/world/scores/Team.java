// Stand-in for net.minecraft.world.scores.Team: plain, written from Arcana Hub's callers alone.
package net.minecraft.world.scores;

import java.util.Collection;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public abstract class Team {
    public abstract String getName();
    public abstract MutableComponent getFormattedName(Component name);
    public abstract Visibility getNameTagVisibility();
    public abstract CollisionRule getCollisionRule();
    public abstract Collection<String> getPlayers();

    public enum Visibility {
        ALWAYS("always"), NEVER("never"), HIDE_FOR_OTHER_TEAMS("hideForOtherTeams"), HIDE_FOR_OWN_TEAM("hideForOwnTeam");

        public final String name;

        Visibility(String name) { this.name = name; }
    }

    public enum CollisionRule {
        ALWAYS("always"), NEVER("never"), PUSH_OTHER_TEAMS("pushOtherTeams"), PUSH_OWN_TEAM("pushOwnTeam");

        public final String name;

        CollisionRule(String name) { this.name = name; }
    }
}
