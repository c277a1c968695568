package dev.pelderex.arcanahub;

import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;

/**
 * Lets a player kill a knocked-out player with one hit when Hardcore Revival is present. The
 * attacker must not be knocked out, and Arcana party allies are spared.
 */
final class FinishingBlow {

    /**
     * Set before the lookups, so a failed lookup is remembered and never retried.
     */
    private static boolean resolved;
    private static Method knockedOut;
    private static Method allied;

    private FinishingBlow() {
    }

    static void attack(AttackEntityEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer attacker)
                || !(event.getTarget() instanceof ServerPlayer victim)
                || attacker == victim
                || attacker.isSpectator()
                || !attacker.isAlive()
                || !victim.isAlive()
                || !attacker.server.isPvpAllowed()) {
            return;
        }
        // With no revival mod, ready() is false and the hit goes through unchanged.
        if (!ready() || !knockedOut(victim)) {
            return; // only knocked-out victims are finished
        }

        // A knocked-out attacker can't finish anyone.
        if (knockedOut(attacker)) {
            return;
        }
        if (allied(attacker.server, attacker.getUUID(), victim.getUUID())) {
            return;
        }

        // Cancels the ordinary hit, so its damage and knockback don't land on top of the kill.
        event.setCanceled(true);
        // Set before the damage, so the death counts as this attacker's kill.
        victim.setLastHurtByPlayer(attacker);
        victim.hurt(victim.damageSources().genericKill(), Float.MAX_VALUE);
    }

    /**
     * Resolves the bridges and logs once at startup, not on the first hit.
     */
    static void started() {
        ready();
    }

    /** Resolves both bridges once, and says which of them this server has. */
    private static synchronized boolean ready() {
        if (!resolved) {
            resolved = true;
            try {
                Class<?> api = Class.forName("net.blay09.mods.hardcorerevival.api.HardcoreRevivalAPI");
                knockedOut = api.getMethod("isKnockedOut", Player.class);
            } catch (ReflectiveOperationException | LinkageError absent) {
                knockedOut = null; // no revival mod: nobody is ever knocked out, nothing fires
            }
            try {
                allied = Class.forName("dev.arcana.magic.party.PartyService")
                        .getMethod("areAllied", MinecraftServer.class, UUID.class, UUID.class);
            } catch (ReflectiveOperationException | LinkageError absent) {
                allied = null; // no Arcana parties: nobody has allies, nobody is spared
            }
            if (knockedOut != null) {
                ArcanaHub.LOG.info("[Arcana Hub] Finishing blows on with Hardcore Revival{}",
                        allied == null ? "" : " (allies spared)");
            }
        }
        return knockedOut != null;
    }

    private static boolean knockedOut(ServerPlayer player) {
        try {
            return (boolean) knockedOut.invoke(null, player);
        } catch (ReflectiveOperationException | RuntimeException gone) {
            // Any failure counts as not knocked out, so the ordinary hit proceeds.
            return false;
        }
    }

    private static boolean allied(MinecraftServer server, UUID attacker, UUID victim) {
        if (allied == null) {
            return false;
        }
        try {
            return (boolean) allied.invoke(null, server, attacker, victim);
        } catch (ReflectiveOperationException | RuntimeException gone) {
            return true; // if the allegiance can't be read, spare
        }
    }
}
