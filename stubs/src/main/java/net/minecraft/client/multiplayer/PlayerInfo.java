// Stand-in for net.minecraft.client.multiplayer.PlayerInfo: plain, written from Arcana Hub's callers alone.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;

/** One tab-list entry: a profile and the display name the server gave it. */
public class PlayerInfo {
    private final GameProfile profile;
    private Component tabListDisplayName;

    public PlayerInfo(GameProfile profile) {
        this.profile = profile;
    }

    public GameProfile getProfile() { return profile; }
    public Component getTabListDisplayName() { return tabListDisplayName; }
    public void setTabListDisplayName(Component name) { this.tabListDisplayName = name; }

    @Override
    public String toString() {
        return tabListDisplayName != null ? tabListDisplayName.getString() : profile.getName();
    }
}
