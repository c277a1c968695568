// Stand-in for net.minecraft.client.gui.GuiGraphics: plain, written from Arcana Hub's callers alone.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/** Records what a screen draws: its text lines in order, the items, the tooltip and the fill count. */
public class GuiGraphics {
    private final int guiWidth;
    private final int guiHeight;
    private final PoseStack pose = new PoseStack();
    /** Every non-blank text line drawn, in order. */
    public final List<String> drawn = new ArrayList<>();
    /** Every item drawn, as "count name". */
    public final List<String> items = new ArrayList<>();
    /** The tooltip drawn last, or null. */
    public String tooltip;
    public int fills;

    public GuiGraphics(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public int guiWidth() { return guiWidth; }
    public int guiHeight() { return guiHeight; }
    public PoseStack pose() { return pose; }

    private int text(Font font, String text, int x) {
        if (!text.isBlank()) drawn.add(text);
        return x + font.width(text);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) { return text(font, text == null ? "" : text, x); }
    public int drawString(Font font, String text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }
    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) { return text(font, text.getString(), x); }
    public int drawString(Font font, Component text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }
    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) { return text(font, text.text(), x); }
    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    /**
     * Only counts the call; the game's fill draws the coloured rectangle.
     */
    public void fill(int x1, int y1, int x2, int y2, int color) {
        fills++;
    }

    public void renderItem(ItemStack stack, int x, int y) {
        if (!stack.isEmpty()) items.add(stack.getCount() + " " + stack.getHoverName().getString());
    }

    /**
     * Draws nothing; the game draws the stack count and durability bar here.
     */
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {
    }

    public void renderItemDecorations(Font font, ItemStack stack, int x, int y, String countText) {
    }

    /**
     * Keeps only the hover name; the game's item tooltip shows every tooltip line, such as
     * enchantments and lore.
     */
    public void renderTooltip(Font font, ItemStack stack, int x, int y) {
        tooltip = stack.getHoverName().getString();
    }
}
