// Stand-in for net.neoforged.neoforge.common.util.FakePlayer: plain, written from Arcana Hub's callers alone.
package net.neoforged.neoforge.common.util;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.level.ServerLevel;

/** A server player with no client behind it: its connection stays null, so nothing sent to it goes anywhere. */
public class FakePlayer extends net.minecraft.server.level.ServerPlayer {
    public FakePlayer(ServerLevel level, GameProfile profile) {
        super(level.getServer(), level, profile);
    }
}
