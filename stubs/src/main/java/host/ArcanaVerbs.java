// Host stand-in: the console verbs that set a player's state in the stand-in mods (Arcana, Vanishmod, Hardcore Revival) and play what Arcana's client sends.
package host;

import dev.arcana.ability.server.AbilityManager;
import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.antimagic.AntiMagic;
import dev.arcana.magic.arts.anchor.SpatialAnchor;
import dev.arcana.magic.arts.disguise.Disguise;
import dev.arcana.magic.arts.oresight.OreSightPackets;
import dev.arcana.magic.combat.CombatTag;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.eyes.EyePowers;
import dev.arcana.magic.eyes.EyeRegistry;
import dev.arcana.magic.eyes.HeavenEyeData;
import dev.arcana.magic.network.MagicPackets;
import dev.arcana.magic.party.PartyService;
import dev.arcana.magic.prison.PrisonRealms;
import dev.arcana.magic.progression.ProgressionContent;
import dev.arcana.magic.realms.HeavenRevival;
import dev.arcana.magic.realms.RealmTravel;
import dev.arcana.magic.scouter.ScouterService;
import dev.arcana.magic.server.MagicContent;
import dev.arcana.magic.server.MagicProfile;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.WildShapeDisguisePackets;
import dev.arcana.magic.teach.SpellTeaching;
import dev.arcana.magic.teach.TeachingData;
import dev.arcana.magic.team.TeamData;
import dev.arcana.magic.titles.PlayerTitles;
import dev.arcana.race.RacePackets;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.blay09.mods.hardcorerevival.api.HardcoreRevivalAPI;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import redstonedubstep.mods.vanishmod.VanishUtil;

/** `NAME vanish [off]`, `NAME knockout [off]` and `NAME arcana WHAT ARGS` (see the README). */
final class ArcanaVerbs {
    /** The verbs that change the profile, which is then saved and synced. */
    private static final Set<String> PROFILE = Set.of("ep", "insight", "rank", "title", "learn", "slot", "skill");

    private ArcanaVerbs() {}

    static void run(ServerPlayer player, String verb, String[] a) {
        switch (verb) {
            case "vanish" -> mark(VanishUtil.VANISHED, player.getUUID(), a.length > 0 ? a[0] : "");
            case "knockout" -> mark(HardcoreRevivalAPI.KNOCKED_OUT, player.getUUID(), a.length > 0 ? a[0] : "");
            default -> arcana(player, a.length > 0 ? a[0] : "show", a);
        }
    }

    private static void arcana(ServerPlayer player, String what, String[] a) {
        String arg = a.length > 1 ? a[1] : "";
        String rest = String.join(" ", Arrays.copyOfRange(a, Math.min(1, a.length), a.length));
        MinecraftServer server = player.server;
        MagicServer magic = MagicServer.INSTANCE;
        MagicProfile profile = magic.profile(player);
        UUID id = player.getUUID();
        try {
            switch (what) {
                // The player's state
                case "ep" -> profile.ep = Integer.parseInt(arg);
                case "insight" -> profile.knowledge = Integer.parseInt(arg);
                case "rank" -> profile.rank = MagicCatalog.Rank.valueOf(arg.toUpperCase(Locale.ROOT));
                case "title" -> profile.title = rest;
                case "learn" -> profile.spells.add(arg);
                case "slot" -> profile.slots[Integer.parseInt(arg)] = a.length > 2 ? a[2] : "";
                case "skill" -> {
                    profile.skills.add(arg);
                    profile.enabledSkills.add(arg);
                }
                case "mana" -> ManaPool.MANA.put(id, Double.parseDouble(arg));
                case "eye" -> {
                    if (arg.equals("heaven")) HeavenEyeData.get(server).add(id);
                    else if (!EyeRegistry.get(server).claim(player)) System.out.println("eye refused: " + player.getScoreboardName() + " holds the most eyes allowed");
                }
                case "team" -> TeamData.get(server).join(player, rest);
                case "party" -> {
                    Map<UUID, UUID> parties = PartyService.parties(server);
                    parties.put(other(player, arg).getUUID(), parties.computeIfAbsent(id, leader -> id));
                }
                case "apprentice" -> TeachingData.get(server).apprentice(id, arg);
                case "race" -> RacePackets.RACES.put(id, arg);
                case "combat" -> {
                    if (arg.equals("off")) CombatTag.UNTIL.remove(id);
                    else CombatTag.tag(player);
                }
                case "knocked" -> mark(HeavenRevival.KNOCKED, id, arg);
                case "captured" -> mark(PrisonRealms.CAPTURED, id, arg);
                case "nameless" -> mark(Disguise.NAMELESS, id, arg);
                case "coated" -> mark(Disguise.COATED, id, arg);
                case "antimagic" -> mark(AntiMagic.FIELD, id, arg);
                case "wand" -> player.setItemInHand(InteractionHand.MAIN_HAND, arg.equals("off") ? ItemStack.EMPTY : new ItemStack(MagicContent.WAND));
                // What Arcana's client sends
                case "cast" -> send(player, new MagicPackets.Request(MagicPackets.Action.CAST_BEGIN, "", arg));
                case "chant" -> send(player, new MagicPackets.Request(MagicPackets.Action.INCANTATION, arg, ""));
                case "request" -> send(player, new MagicPackets.Request(MagicPackets.Action.valueOf(arg),
                        a.length > 2 ? a[2] : "", a.length > 3 ? a[3] : ""));
                case "fly" -> send(player, new MagicPackets.FlightInput(rest.contains("boost"), rest.contains("kick")));
                case "shape" -> send(player, new WildShapeDisguisePackets.Request(arg.equals("off") ? "" : arg));
                // Arcana's own actions
                case "ability" -> System.out.println("ability started " + AbilityManager.INSTANCE.start(player, arg, true));
                case "read" -> magic.read(player, arg);
                case "salvage" -> ProgressionContent.salvage(player, arg);
                case "teach" -> {
                    ServerPlayer pupil = other(player, arg);
                    String refusal = SpellTeaching.cannotTeach(player, MagicCatalog.INSTANCE.spell(a[2]));
                    if (refusal != null) player.displayClientMessage(Component.literal(refusal), true);
                    else TeachingData.get(server).apprentice(pupil.getUUID(), a[2]);
                }
                case "anchor" -> SpatialAnchor.place(player, MagicCatalog.INSTANCE.spell("arcana:spatial_anchor"), true);
                case "heaven" -> {
                    if (!arg.equals("leave")) RealmTravel.enterHeaven(player);
                    else if (!RealmTravel.leaveHeaven(player, false) && player.level().dimension() == RealmTravel.HEAVEN) RealmTravel.LEAVING.add(id);
                }
                case "oresight" -> {
                    long[] found = new long[(a.length - 1) / 3];
                    for (int i = 0; i < found.length; i++) {
                        found[i] = new BlockPos(Integer.parseInt(a[1 + 3 * i]), Integer.parseInt(a[2 + 3 * i]), Integer.parseInt(a[3 + 3 * i])).asLong();
                    }
                    PacketDistributor.sendToPlayer(player, new OreSightPackets.Found(found));
                }
                case "titles" -> System.out.println(player.getScoreboardName() + " titles: chat "
                        + PlayerTitles.chat(player, ChatType.bind(ChatType.CHAT, player.getDisplayName())).name().getString()
                        + " | tab " + PlayerTitles.tabName(player).getString());
                case "identify" -> player.sendSystemMessage(EyePowers.describe(player, other(player, arg)));
                case "scout" -> ScouterService.player(player, other(player, arg));
                case "show" -> System.out.println(player.getScoreboardName() + " arcana: rank " + profile.rank.label()
                        + ", EP " + profile.ep + ", insight " + profile.knowledge + ", mana " + ManaPool.mana(player)
                        + ", spells " + profile.spells + ", bar " + Arrays.toString(profile.slots) + ", skills on "
                        + profile.enabledSkills + ", passives " + profile.passives + ", mastery " + profile.mastery);
                default -> throw new IllegalArgumentException("Unknown arcana verb " + what);
            }
        } catch (IllegalStateException refused) {
            // Arcana tells the player why an action was refused.
            player.displayClientMessage(Component.literal(refused.getMessage()), true);
        }
        if (PROFILE.contains(what)) {
            profile.save(player);
            magic.sync(player, false);
        }
    }

    /** A payload from the player's client, through the server's packet listener. */
    private static void send(ServerPlayer player, CustomPacketPayload payload) {
        player.connection.handleCustomPayload(new ServerboundCustomPayloadPacket(payload));
    }

    private static ServerPlayer other(ServerPlayer player, String name) {
        return Launcher.online(player.server, name);
    }

    private static void mark(Set<UUID> set, UUID id, String arg) {
        if (arg.equals("off")) set.remove(id);
        else set.add(id);
    }
}
