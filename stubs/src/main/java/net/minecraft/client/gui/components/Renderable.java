// Stand-in for net.minecraft.client.gui.components.Renderable: plain, written from Arcana Hub's callers alone.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;

public interface Renderable {
    void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);
}
