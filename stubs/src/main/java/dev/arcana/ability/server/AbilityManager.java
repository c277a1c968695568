// Stand-in for Arcana's ability manager (dev.arcana.ability.server.AbilityManager): plain, written from Arcana Hub's callers alone.
package dev.arcana.ability.server;

import dev.arcana.magic.data.MagicCatalog;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/** Starts abilities (such as Air Dash), paying for them through ManaPool. */
public final class AbilityManager {
    public static final AbilityManager INSTANCE = new AbilityManager();

    /** An ability started: who, which, and whether it opened a cast. */
    public record Started(UUID player, String ability, boolean opening) {}

    /** The abilities started, by the id start answered. */
    public final Map<UUID, Started> started = new ConcurrentHashMap<>();

    private AbilityManager() {}

    /** Pays the ability's mana and cooldown and records it; throws when it cannot be paid. */
    public UUID start(ServerPlayer player, String abilityId, boolean opening) {
        MagicCatalog.Spell spell = MagicCatalog.INSTANCE.spell(abilityId);
        int cost = spell == null ? 0 : spell.cost();
        int cooldown = spell == null ? 0 : spell.cooldown();
        if (!ManaPool.pay(player, abilityId, cost, cooldown)) {
            throw new IllegalStateException("Not enough mana, or " + abilityId + " is cooling down.");
        }
        UUID id = UUID.randomUUID();
        started.put(id, new Started(player.getUUID(), abilityId, opening));
        return id;
    }
}
