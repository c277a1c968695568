package dev.pelderex.arcanahub.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** Shared drawing for the hub's screens: the panel, framed boxes, plain text and fitted labels. */
final class HubDraw {
    private static final String ELLIPSIS = "...";

    private HubDraw() {}

    /** The panel behind a screen: a dark sheet with a gold border. */
    static void page(GuiGraphics g, int x, int y, int w, int h) {
        frame(g, x, y, w, h, 0xF01B1826, 0xFF6E5A43);
    }

    /** A filled box with a 1 px border. */
    static void frame(GuiGraphics g, int x, int y, int w, int h, int fillArgb, int borderArgb) {
        g.fill(x, y, x + w, y + h, borderArgb);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, fillArgb);
    }

    /** One line in the vanilla font, without a shadow. */
    static void text(GuiGraphics g, String s, int x, int y, int argb) {
        g.drawString(Minecraft.getInstance().font, s, x, y, argb, false);
    }

    /**
     * Shortens the text to the pixel width, ending it with "..." when it was cut. A width too small
     * for anything (including zero or negative) gives an empty string.
     */
    static String fit(String s, int maxWidthPx) {
        Font font = Minecraft.getInstance().font;
        if (s.isEmpty() || font.width(s) <= maxWidthPx) return s;
        int room = maxWidthPx - font.width(ELLIPSIS);
        if (room < 0) return "";
        int end = s.length();
        while (end > 0 && font.width(s.substring(0, end)) > room) end--;
        return s.substring(0, end).stripTrailing() + ELLIPSIS;
    }

    /** A framed button with a centred label that is dimmed while inactive. */
    static final class HubButton extends Button {
        HubButton(String label, int x, int y, int w, int h, Runnable onPress) {
            super(x, y, w, h, Component.literal(label), button -> onPress.run(), DEFAULT_NARRATION);
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mx, int my, float partial) {
            boolean hot = active && isHoveredOrFocused();
            frame(g, getX(), getY(), width, height, hot ? 0xFF30263E : 0xFF1B1827,
                    !active ? 0xFF292532 : hot ? 0xFFB29AE8 : 0xFF6E5A43);
            String label = fit(getMessage().getString(), width - 8);
            g.drawCenteredString(Minecraft.getInstance().font, label, getX() + width / 2, getY() + (height - 8) / 2,
                    active ? 0xFFE4DDD3 : 0xFF716B7C);
        }
    }
}
