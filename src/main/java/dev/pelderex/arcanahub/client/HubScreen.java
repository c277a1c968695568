/*
 * Shows the hub's world menu as a centered panel with one card per world and a button to stay in
 * the lobby. Each card's join button is active only for online worlds. While the screen is open it
 * asks the server for a fresh menu every 40 ticks. Each incoming menu replaces the stored one, and
 * the buttons are rebuilt only when world ids or online flags change. Joining sends the world id
 * and closes the screen.
 */
package dev.pelderex.arcanahub.client;

import dev.pelderex.arcanahub.HubPackets;

import java.util.stream.IntStream;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/** The world list the hub sends, with a join button per world. */
public final class HubScreen extends Screen {
    static final int CARD = 48;
    static final int GAP = 6;

    private HubPackets.Menu menu;
    private int x, y, w, h;
    private int ticks;

    public HubScreen(HubPackets.Menu menu) {
        super(Component.literal("Choose a World"));
        this.menu = menu;
    }

    /** Rebuilds the widgets only when the worlds or their online status changed. */
    void update(HubPackets.Menu menu) {
        // Compares worlds in order by id and online flag only; names, descriptions and player
        // counts can change without a rebuild because render reads them from the menu each frame.
        final boolean same = menu.worlds().size() == this.menu.worlds().size()
                && IntStream.range(0, menu.worlds().size()).allMatch(i ->
                        menu.worlds().get(i).id().equals(this.menu.worlds().get(i).id())
                                && menu.worlds().get(i).online() == this.menu.worlds().get(i).online());
        this.menu = menu;
        if (!same) rebuildWidgets();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float partial) {
        // The backdrop is drawn in render.
    }

    /**
     * Counts the cards that fit: with h = 200, (200 - 96) / 54 + 1 = 2, capped by the world count;
     * an empty list gives 0.
     */
    private int shown() {
        return Math.min(menu.worlds().size(), Math.max(1, (h - 96) / (CARD + GAP) + 1));
    }

    @Override
    protected void init() {
        // Sizes the panel for at least one card row so the empty message has room. Width is capped
        // at 360, and the height leaves a 12 pixel margin above and below.
        final int count = Math.max(1, menu.worlds().size());
        w = Math.min(360, width - 24);
        h = Math.min(height - 24, 64 + count * (CARD + GAP) + 32);
        x = (width - w) / 2;
        y = (height - h) / 2;

        for (int i = 0; i < shown(); i++) {
            final HubPackets.Entry world = menu.worlds().get(i);
            final int top = y + 44 + i * (CARD + GAP);
            final var join = addRenderableWidget(new HubDraw.HubButton(world.online() ? "Join" : "Offline",
                    x + w - 84, top + 14, 68, 20, () -> join(world)));
            // An offline world gets a disabled button labelled Offline, so join is reached only
            // for worlds the last menu marked online.
            join.active = world.online();
        }
        addRenderableWidget(new HubDraw.HubButton("Stay in the lobby", x + 16, y + h - 28, w - 32, 20, this::onClose));
    }

    private void join(HubPackets.Entry world) {
        PacketDistributor.sendToServer(new HubPackets.Join(world.id()));
        onClose();
    }

    @Override
    public void tick() {
        // Asks the server for a fresh list every 40 ticks.
        if (++ticks % 40 == 0) PacketDistributor.sendToServer(new HubPackets.Refresh());
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partial) {
        g.fill(0, 0, width, height, 0xA8090710); // dims the lobby without hiding it
        HubDraw.page(g, x, y, w, h);

        HubDraw.text(g, "Choose a World", x + 16, y + 14, 0xFFDBC18A);
        HubDraw.text(g, HubDraw.fit("Each world keeps its own progress. /worlds opens this again.", w - 32),
                x + 16, y + 27, 0xFF99929F);

        if (menu.worlds().isEmpty()) {
            HubDraw.text(g, "No worlds are set up on this hub yet.", x + 16, y + 52, 0xFFE4DDD3);
        }
        for (int i = 0; i < shown(); i++) {
            final HubPackets.Entry world = menu.worlds().get(i);
            final int top = y + 44 + i * (CARD + GAP);
            HubDraw.frame(g, x + 12, top, w - 24, CARD, 0xFF292237, world.online() ? 0xFF6E5A43 : 0xFF38303F);

            final boolean described = !world.description().isBlank();
            // With a description, the name moves up and the status moves down so three rows fit in
            // the 48 pixel card; without one, two rows are spaced evenly.
            final int nameY = described ? top + 6 : top + 12;
            final int statusY = described ? top + 33 : top + 27;
            HubDraw.text(g, HubDraw.fit(world.name(), w - 120), x + 20, nameY,
                    world.online() ? 0xFFDBC18A : 0xFF99929F);
            if (described) {
                HubDraw.text(g, HubDraw.fit(world.description(), w - 120), x + 20, top + 19, 0xFFE4DDD3);
            }
            final int dot = world.online() ? 0xFF8FD18F : 0xFFD58996;
            g.fill(x + 20, statusY + 2, x + 24, statusY + 6, dot);
            // For example, 3 players with max 20 reads "3 / 20 players", and 1 player with max 0
            // reads "1 player".
            final String status = world.online()
                    ? world.players() + (world.max() > 0 ? " / " + world.max() : "")
                    + (world.players() == 1 ? " player" : " players")
                    : "Offline";
            HubDraw.text(g, status, x + 28, statusY, dot);
        }
        // Widgets are drawn last so the buttons sit on top of the cards.
        super.render(g, mx, my, partial);
    }
}
