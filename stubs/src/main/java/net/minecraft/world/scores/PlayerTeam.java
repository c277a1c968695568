// Stand-in for net.minecraft.world.scores.PlayerTeam: plain, written from Arcana Hub's callers alone.
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class PlayerTeam extends Team {
    private final Scoreboard scoreboard;
    private final String name;
    private final Set<String> players = new LinkedHashSet<>();
    private Component displayName;
    private Component playerPrefix = Component.empty();
    private Component playerSuffix = Component.empty();
    private ChatFormatting color = ChatFormatting.RESET;
    private Visibility nameTagVisibility = Visibility.ALWAYS;
    private CollisionRule collisionRule = CollisionRule.ALWAYS;

    public PlayerTeam(Scoreboard scoreboard, String name) {
        this.scoreboard = scoreboard;
        this.name = name;
        this.displayName = Component.literal(name);
    }

    public Scoreboard getScoreboard() { return scoreboard; }
    @Override
    public String getName() { return name; }
    public Component getDisplayName() { return displayName; }
    /**
     * In this stub the setters only store the value. In the game, each team setter also calls the
     * scoreboard's onTeamChanged.
     */
    public void setDisplayName(Component displayName) { this.displayName = displayName; }
    public Component getPlayerPrefix() { return playerPrefix; }
    public void setPlayerPrefix(Component prefix) { this.playerPrefix = prefix == null ? Component.empty() : prefix; }
    public Component getPlayerSuffix() { return playerSuffix; }
    public void setPlayerSuffix(Component suffix) { this.playerSuffix = suffix == null ? Component.empty() : suffix; }
    public ChatFormatting getColor() { return color; }
    public void setColor(ChatFormatting color) { this.color = color; }
    @Override
    public Visibility getNameTagVisibility() { return nameTagVisibility; }
    public void setNameTagVisibility(Visibility visibility) { this.nameTagVisibility = visibility; }
    @Override
    public CollisionRule getCollisionRule() { return collisionRule; }
    public void setCollisionRule(CollisionRule rule) { this.collisionRule = rule; }
    @Override
    public Collection<String> getPlayers() { return players; }

    /** Prefix, name and suffix, in the team's colour. */
    @Override
    public MutableComponent getFormattedName(Component name) {
        MutableComponent out = Component.empty().append(playerPrefix).append(name).append(playerSuffix);
        return color != ChatFormatting.RESET ? out.withStyle(color) : out;
    }

    public static MutableComponent formatNameForTeam(Team team, Component name) {
        return team == null ? name.copy() : team.getFormattedName(name);
    }
}
