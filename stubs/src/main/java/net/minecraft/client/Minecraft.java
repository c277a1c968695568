// Stand-in for net.minecraft.client.Minecraft: plain, written from Arcana Hub's callers alone.
package net.minecraft.client;

import java.nio.file.Path;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/** The client: its folder, font, local player, level and the open screen. The launcher creates it. */
public class Minecraft {
    private static Minecraft instance;

    public final Path gameDirectory;
    public final Font font = new Font();
    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    private int guiWidth = 480;
    private int guiHeight = 270;

    public Minecraft(Path gameDirectory) {
        this.gameDirectory = gameDirectory;
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** The connection of the local player, or null when not connected. */
    public ClientPacketListener getConnection() {
        return player == null ? null : player.connection;
    }

    /** Closes the old screen (removed()) and lays out the new one at the window's GUI size. */
    public void setScreen(Screen next) {
        Screen old = screen;
        if (old != null && old != next) old.removed();
        screen = next;
        if (next != null) next.init(this, guiWidth, guiHeight);
    }

    /** The client runs everything on the calling thread. */
    public void execute(Runnable task) {
        task.run();
    }

    /** One client tick: ClientTickEvent.Pre, the open screen's tick, then ClientTickEvent.Post. */
    public void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (screen != null) screen.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** Draws the open screen once; the returned graphics holds what it drew. */
    public GuiGraphics render(int mouseX, int mouseY) {
        GuiGraphics graphics = new GuiGraphics(guiWidth, guiHeight);
        if (screen != null) screen.render(graphics, mouseX, mouseY, 0.0F);
        return graphics;
    }

    /** A new GUI size; the open screen is laid out again. */
    public void resize(int width, int height) {
        guiWidth = width;
        guiHeight = height;
        if (screen != null) screen.init(this, width, height);
    }

    public int guiWidth() { return guiWidth; }
    public int guiHeight() { return guiHeight; }
}
