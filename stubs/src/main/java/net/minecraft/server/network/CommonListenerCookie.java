// Stand-in for net.minecraft.server.network.CommonListenerCookie: plain, written from Arcana Hub's callers alone.
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;

public record CommonListenerCookie(GameProfile gameProfile, int latency) {
    public static CommonListenerCookie createInitial(GameProfile profile) {
        return new CommonListenerCookie(profile, 0);
    }
}
