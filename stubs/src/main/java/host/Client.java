// Host stand-in: the launcher's client mode: a Minecraft client whose local player joins the launcher's server in this process.
package host;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.function.Consumer;

import io.netty.buffer.Unpooled;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.Connection;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ClientboundDisconnectPacket;
import net.minecraft.network.protocol.common.ClientboundTransferPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * The stand-in Minecraft client of the launcher's client mode. Its local player joins the
 * launcher's (integrated) server over an in-process connection; payloads pass through their
 * registered StreamCodecs both ways. What the client sends reaches the server when the current
 * console line or tick ends, as it would after crossing a wire.
 */
public final class Client {
    private static final Map<String, Integer> KEYS = Map.ofEntries(Map.entry("escape", 256), Map.entry("enter", 257),
            Map.entry("tab", 258), Map.entry("backspace", 259), Map.entry("delete", 261), Map.entry("right", 262),
            Map.entry("left", 263), Map.entry("down", 264), Map.entry("up", 265), Map.entry("home", 268),
            Map.entry("end", 269), Map.entry("space", 32));

    public final Minecraft minecraft;
    private final Launcher launcher;
    private final String name;
    private final Queue<Runnable> toServer = new ArrayDeque<>();
    /** The local player as the server holds it; null while not connected. */
    private ServerPlayer serverSide;

    Client(Launcher launcher, String name) {
        this.launcher = launcher;
        this.name = name;
        minecraft = new Minecraft(launcher.dir);
        PacketDistributor.toServer = payload -> toServer.add(() -> deliver(payload));
    }

    /** The local player logs in: the client's login (LoggingIn) comes before the server places the player. */
    void connect() {
        ClientPacketListener listener = new ClientPacketListener();
        listener.channels.addAll(NetworkRegistry.channels());
        Connection connection = new Connection(name);
        connection.channels.addAll(NetworkRegistry.channels());
        connection.sink = this::receive;
        Consumer<ServerPlayer> loggingIn = player -> {
            minecraft.level = new ClientLevel(Level.OVERWORLD);
            minecraft.player = new LocalPlayer(minecraft.level, player.getGameProfile(), listener);
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(minecraft.player));
        };
        ServerPlayer placed = launcher.join(name, connection, loggingIn);
        serverSide = minecraft.player != null ? placed : null;
        flush();
    }

    /** One client tick, then what the client sent goes to the server. */
    void tick() {
        syncInventory();
        minecraft.tick();
        flush();
    }

    /** The server's slot updates at the end of its tick: the local player's main inventory becomes the server's. */
    private void syncInventory() {
        if (serverSide == null || minecraft.player == null) return;
        var from = serverSide.getInventory().items;
        for (int i = 0; i < from.size(); i++) minecraft.player.getInventory().items.set(i, from.get(i).copy());
    }

    /** Hands the server what the client sent so far. */
    void flush() {
        for (Runnable next; (next = toServer.poll()) != null; ) next.run();
    }

    private void receive(Packet<?> packet) {
        if (minecraft.player == null) return;
        if (packet instanceof ClientboundCustomPayloadPacket custom) {
            try {
                NetworkRegistry.handleClientbound(roundTrip(custom.payload()), minecraft.player);
            } catch (RuntimeException error) {
                // A payload the game cannot read ends the connection.
                String why = "could not read " + custom.payload().type().id() + ": " + error.getMessage();
                toServer.add(() -> leave(why));
            }
        } else if (packet instanceof ClientboundTransferPacket transfer) {
            // The game leaves for the other server, which this launcher does not run.
            toServer.add(() -> leave("transferred to " + transfer.host() + ":" + transfer.port()));
        } else if (packet instanceof ClientboundDisconnectPacket disconnect) {
            loggedOut(disconnect.reason().getString());
        }
    }

    private void deliver(CustomPacketPayload payload) {
        if (serverSide == null) return;
        ServerboundCustomPayloadPacket packet = new ServerboundCustomPayloadPacket(roundTrip(payload));
        System.out.println("<- " + name + ": " + packet);
        serverSide.connection.handleCustomPayload(packet);
    }

    /** Encodes the payload with its registered codec and decodes it back, as a wire would. */
    @SuppressWarnings("unchecked")
    private <T extends CustomPacketPayload> T roundTrip(T payload) {
        StreamCodec<? super RegistryFriendlyByteBuf, T> codec = NetworkRegistry.codec((CustomPacketPayload.Type<T>) payload.type());
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), launcher.server.registryAccess());
        codec.encode(buffer, payload);
        T copy = codec.decode(buffer);
        if (buffer.isReadable()) throw new IllegalStateException(buffer.readableBytes() + " bytes left unread");
        return copy;
    }

    /** The game closes its connection; the server sees the disconnect. */
    private void leave(String why) {
        ServerPlayer player = serverSide;
        if (player == null) return;
        loggedOut(why);
        player.connection.onDisconnect(new DisconnectionDetails(Component.literal(why)));
    }

    private void loggedOut(String why) {
        System.out.println("[client] " + name + " left the server: " + why);
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(minecraft.player));
        minecraft.setScreen(null);
        minecraft.player = null;
        minecraft.level = null;
        serverSide = null;
    }

    // The console's client verbs

    /** screen, click LABEL [#N], type TEXT, key NAME, close; connect (the local player joins again); nametag NAME. */
    void act(String verb, String args) {
        Screen screen = minecraft.screen;
        if (verb.equals("connect")) {
            if (serverSide != null) throw new IllegalStateException(name + " is connected");
            connect();
            return;
        }
        if (verb.equals("screen")) {
            print(screen);
            return;
        }
        if (verb.equals("nametag")) {
            // The name tag drawn over that player (the local player, or the one of that name in this process).
            net.minecraft.world.entity.player.Player shown = minecraft.player != null && minecraft.player.getGameProfile().getName().equals(args)
                    ? minecraft.player : launcher.server.getPlayerList().getPlayerByName(args);
            if (shown == null) throw new IllegalArgumentException("No player " + args);
            Component tag = NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.RenderNameTagEvent(shown, shown.getDisplayName())).getContent();
            System.out.println("[client] name tag of " + args + ": " + tag.getString() + " " + Component.Serializer.toJson(tag, launcher.server.registryAccess()));
            return;
        }
        if (screen == null) throw new IllegalStateException("No screen is open");
        switch (verb) {
            case "click" -> click(screen, args);
            case "type" -> {
                for (char c : args.toCharArray()) screen.charTyped(c, 0);
            }
            case "key" -> {
                Integer key = KEYS.get(args.toLowerCase(java.util.Locale.ROOT));
                if (key == null) throw new IllegalArgumentException("Unknown key " + args + "; known: " + KEYS.keySet());
                screen.keyPressed(key, 0, 0);
            }
            case "close" -> screen.onClose();
            default -> throw new IllegalArgumentException("Unknown verb " + verb);
        }
    }

    /** The open screen: its title, the text it drew, the items, then its widgets with their labels and state. */
    private void print(Screen screen) {
        if (screen == null) {
            System.out.println("[screen] none");
            return;
        }
        GuiGraphics drawn = minecraft.render(-1, -1);
        System.out.println("[screen] " + screen.getTitle().getString());
        for (String text : drawn.drawn) System.out.println("[screen]   " + text);
        for (String item : drawn.items) System.out.println("[screen]   item: " + item);
        if (drawn.tooltip != null) System.out.println("[screen]   tooltip: " + drawn.tooltip);
        for (GuiEventListener child : screen.children()) {
            if (!(child instanceof AbstractWidget widget) || widget.visible) System.out.println("[screen]   widget: " + child);
        }
    }

    /** Clicks the centre of the widget labelled so (the Nth of them with " #N"; "#N" alone: the Nth unlabelled one), through the screen. */
    private static void click(Screen screen, String label) {
        int nth = 1;
        java.util.regex.Matcher numbered = java.util.regex.Pattern.compile("(.*?) ?#(\\d+)").matcher(label);
        if (numbered.matches()) {
            label = numbered.group(1);
            nth = Integer.parseInt(numbered.group(2));
        }
        List<AbstractWidget> found = new ArrayList<>();
        for (GuiEventListener child : screen.children()) {
            if (child instanceof AbstractWidget widget && widget.visible && widget.getMessage().getString().equals(label)) found.add(widget);
        }
        if (nth < 1 || found.size() < nth) throw new IllegalArgumentException("No widget labelled " + label + (nth != 1 ? " #" + nth : ""));
        AbstractWidget widget = found.get(nth - 1);
        if (!screen.mouseClicked(widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0, 0)) {
            System.out.println("[client] the click on " + label + " did nothing");
        }
    }
}
