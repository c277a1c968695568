// Stand-in for the Arcana mod's loading (its payloads and game listeners): plain, written from Arcana Hub's callers alone.
package dev.arcana;

import dev.arcana.magic.arts.anchor.SpatialAnchor;
import dev.arcana.magic.arts.oresight.OreSightPackets;
import dev.arcana.magic.combat.CombatTag;
import dev.arcana.magic.network.MagicPackets;
import dev.arcana.magic.realms.RealmTravel;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.WildShapeDisguisePackets;
import dev.arcana.race.RacePackets;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** What the loader does with Arcana: its payloads on the mod bus, its listeners on the game bus. */
public final class Arcana {
    public static final String ID = "arcana";

    private Arcana() {}

    public static void load(IEventBus modBus) {
        modBus.addListener(Arcana::payloads);
        IEventBus bus = NeoForge.EVENT_BUS;
        // LOWEST: Heaven and the anchor tickets load with the levels, after the start event's other listeners.
        bus.addListener(EventPriority.LOWEST, Arcana::levels);
        bus.addListener(Arcana::login);
        bus.addListener(Arcana::logout);
        bus.addListener(Arcana::damage);
        bus.addListener(Arcana::tick);
    }

    private static void payloads(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("1").optional();
        MagicPackets.register(registrar);
        WildShapeDisguisePackets.register(registrar);
        RacePackets.register(registrar);
        OreSightPackets.register(registrar);
    }

    private static void levels(ServerAboutToStartEvent event) {
        MinecraftServer server = event.getServer();
        server.createLevel(RealmTravel.HEAVEN);
        for (ServerLevel level : server.getAllLevels()) SpatialAnchor.TICKETS.validate(level);
    }

    private static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        MagicServer.INSTANCE.sync(player, true);
        RacePackets.send(player);
    }

    private static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) MagicServer.INSTANCE.leave(player);
    }

    /** A player hurting another puts both in combat. */
    private static void damage(LivingDamageEvent.Post event) {
        if (event.getEntity() instanceof ServerPlayer victim && event.getSource().getEntity() instanceof ServerPlayer attacker
                && attacker != victim) {
            CombatTag.tag(victim);
            CombatTag.tag(attacker);
        }
    }

    private static void tick(ServerTickEvent.Post event) {
        MagicServer.INSTANCE.tick(event.getServer());
        RealmTravel.tick(event.getServer());
    }
}
