/*
 * Wires Arcana Hub into NeoForge when the mod is constructed. Packet registrations go on the mod
 * bus, and lobby, moderation, world and auction listeners go on the game bus, some with priorities
 * that order them against other mods. Client setup is added only on the client side. The shared
 * logger and the safe wrapper are used by the rest of the package to report failures without
 * stopping the server.
 */
package dev.pelderex.arcanahub;

import dev.pelderex.arcanahub.auction.AuctionHouse;
import dev.pelderex.arcanahub.auction.AuctionPackets;
import dev.pelderex.arcanahub.client.HubClient;
import dev.pelderex.arcanahub.supporter.SupporterAuctionPackets;
import dev.pelderex.arcanahub.supporter.SupporterColorPackets;
import dev.pelderex.arcanahub.supporter.SupporterFlightPackets;
import dev.pelderex.arcanahub.supporter.SupporterPresentationPackets;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Arcana Hub's entry point: registers the packets and event listeners.
 */
@Mod(ArcanaHub.ID)
public final class ArcanaHub {
    public static final String ID = "arcana_hub";

    /**
     * Package-private so the other classes here, such as Announcements and ArcanaBridge, log under
     * the same name.
     */
    static final Logger LOG = LoggerFactory.getLogger("Arcana Hub");

    public ArcanaHub(IEventBus modBus, ModContainer container, Dist dist) {
        // Payload registration is a mod-bus setup event, which is why these six go on modBus and
        // not on NeoForge.EVENT_BUS.
        modBus.addListener(HubPackets::register);
        modBus.addListener(AuctionPackets::register);
        modBus.addListener(SupporterAuctionPackets::register);
        modBus.addListener(SupporterPresentationPackets::register);
        modBus.addListener(SupporterColorPackets::register);
        modBus.addListener(SupporterFlightPackets::register);

        IEventBus bus = NeoForge.EVENT_BUS;
        bus.addListener(HubServer::aboutToStart);
        bus.addListener(HubServer::started);
        bus.addListener(HubServer::stopping);
        bus.addListener(HubServer::stopped);
        bus.addListener(HubServer::login);
        bus.addListener(HubServer::logout);
        bus.addListener(HubServer::tick);
        // HIGH runs this before NORMAL listeners on the same event, so it can act on or cancel the
        // damage first.
        bus.addListener(EventPriority.HIGH, HubServer::damage);
        bus.addListener(HubServer::attack);
        bus.addListener(FinishingBlow::attack);
        bus.addListener(HubServer::interact);
        bus.addListener(HubServer::interactAt);
        bus.addListener(HubServer::trample);
        bus.addListener(EventPriority.HIGH, LobbyRules::useItem);
        bus.addListener(EventPriority.HIGH, LobbyRules::useOnBlock);
        bus.addListener(LobbyRules::toss);
        bus.addListener(EventPriority.HIGH, DimensionGates::travel);
        bus.addListener(DimensionGates::portal);
        bus.addListener(DimensionGates::login);
        bus.addListener(DimensionGates::respawn);
        bus.addListener(SpawnProtection::explosion);
        bus.addListener(SpawnProtection::trample);
        bus.addListener(WorldRules::hurt);
        // LOWEST lets every other death listener finish before this one runs.
        bus.addListener(EventPriority.LOWEST, WorldRules::death);
        bus.addListener(WorldRules::respawn);
        bus.addListener(SeeAll::respawn);
        bus.addListener(BoardFigure::respawn);
        bus.addListener(BoardFigure::changedDimension);
        bus.addListener(HubServer::commands);
        bus.addListener(EventPriority.LOWEST, HubServer::networkCommands);
        // LOWEST so other name listeners have spoken first.
        bus.addListener(EventPriority.LOWEST, Ranks::nameFormat);
        bus.addListener(EventPriority.HIGH, Ranks::tabName);
        bus.addListener(EventPriority.HIGH, Moderation::chat);
        bus.addListener(EventPriority.HIGH, Moderation::command);
        // Last, and also hears commands that were cancelled.
        bus.addListener(EventPriority.LOWEST, true, CommandLog::command);
        bus.addListener(AuctionHouse::commands);
        bus.addListener(AuctionHouse::tick);
        bus.addListener(AuctionHouse::login);
        bus.addListener(AuctionHouse::logout);

        // HubClient is only reached on the physical client, so a dedicated server never calls its
        // setup.
        if (dist == Dist.CLIENT) {
            HubClient.init(modBus, container);
        }
    }

    /**
     * Runs a step, logging any runtime failure instead of letting it
     * propagate.
     */
    public static void safe(String step, Runnable body) {
        // Runnable cannot throw checked exceptions, and Errors are not caught here, so they still
        // propagate.
        try {
            body.run();
        } catch (RuntimeException error) {
            // SLF4J takes the trailing throwable as the stack trace, so a step "poll" logs
            // "[Arcana Hub] poll failed" and the caller carries on.
            LOG.error("[Arcana Hub] {} failed", step, error);
        }
    }
}
