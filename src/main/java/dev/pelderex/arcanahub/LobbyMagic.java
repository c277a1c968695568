package dev.pelderex.arcanahub;

import net.minecraft.server.level.ServerPlayer;

/** Hub magic policy.
    - Air Dash is free when the lobby enables it.
    - Other players cast only from the hotbar, and only allowed movement spells.
    - Silent Invocation stays enabled when the lobby enables it. */
public final class LobbyMagic {
    private LobbyMagic() {}

    public static boolean active() {
        // Lobby Air Dash is free only when the hub enables it and Arcana is guarded.
        return HubConfig.hub() && HubConfig.lobbyAirDash() && ArcanaBridge.guarded();
    }

    /**
     * The player is not consulted; whether a spell is free depends only on its id and the lobby
     * settings.
     */
    public static boolean free(ServerPlayer player, String id) {
        return free(id);
    }

    public static boolean free(String id) {
        return ArcanaBridge.AIR_DASH.equals(id) && active();
    }

    /**
     * Unlike active(), this needs ArcanaBridge.ready() rather than guarded().
     */
    public static boolean silent() {
        return HubConfig.hub() && HubConfig.lobbySilent() && ArcanaBridge.ready();
    }

    /** A non-staff player in the hub may cast from a hotbar slot only if it holds the
        free Air Dash or a supporter flight spell, and never with a wand in hand. */
    public static boolean barCastAllowed(ServerPlayer player, int slot) {
        // Outside the hub, or for staff, every slot may cast; the checks below apply to everyone
        // else.
        if (!HubConfig.hub() || LobbyRules.mage(player)) return true;
        // Runs before the wand check, so it happens even when the cast is then refused.
        LobbySupporterFlight.reconcile(player);
        if (ArcanaBridge.wandInHand(player)) return false;
        return (active() && ArcanaBridge.slotHolds(player, slot, ArcanaBridge.AIR_DASH))
                || LobbySupporterFlight.onBar(player, slot);
    }

    /**
     * Unlike barCastAllowed, there is no hotbar-slot or wand check here.
     */
    public static boolean spellCastAllowed(ServerPlayer player, String spell) {
        return !HubConfig.hub()
                || LobbyRules.mage(player)
                || free(spell)
                || LobbySupporterFlight.allows(player, spell);
    }

    /**
     * Supporter flight is not accepted here, only the free Air Dash.
     */
    public static boolean abilityAllowed(ServerPlayer player, String ability) {
        return !HubConfig.hub() || LobbyRules.mage(player)
                || (ArcanaBridge.AIR_DASH.equals(ability) && active());
    }

    /** Put Air Dash on the hotbar and Silent Invocation on, when the lobby enables them. */
    static void ensure(ServerPlayer player) {
        // The two are independent; either may be applied without the other.
        if (active()) ArcanaBridge.ensureOnBar(player, ArcanaBridge.AIR_DASH);
        if (silent()) ArcanaBridge.ensureSkill(player, ArcanaBridge.SILENT_INVOCATION);
    }

}
