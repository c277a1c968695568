// Stand-in for Arcana's player titles (dev.arcana.magic.titles.PlayerTitles): plain, written from Arcana Hub's callers alone.
package dev.arcana.magic.titles;

import dev.arcana.magic.server.MagicProfile;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.team.TeamData;
import dev.arcana.magic.team.TeamTags;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

/** The names Arcana shows for a player: in chat (with rank and title) and on the tab list (with team badges). */
public final class PlayerTitles {
    private PlayerTitles() {}

    /** A chat message's sender name, titled. */
    public static ChatType.Bound chat(ServerPlayer sender, ChatType.Bound bound) {
        return new ChatType.Bound(bound.chatType(), name(sender, bound.name()), bound.targetName());
    }

    public static MutableComponent name(ServerPlayer player, Component base) {
        MagicProfile profile = MagicServer.INSTANCE.profile(player);
        return TitleStyle.name(profile.rank, profile.title, profile.titleColor, base);
    }

    public static MutableComponent tabName(ServerPlayer player) {
        MagicProfile profile = MagicServer.INSTANCE.profile(player);
        List<Component> badges = new ArrayList<>();
        for (TeamData.Team team : TeamData.get(player.server).all()) {
            if (team.members().stream().anyMatch(member -> member.id().equals(player.getUUID()))) {
                badges.add(Component.literal("[" + TeamTags.tag(team.name()) + "]").withColor(team.color()));
            }
        }
        return TitleStyle.name(profile.rank, profile.title, profile.titleColor, badges, player.getName());
    }
}
