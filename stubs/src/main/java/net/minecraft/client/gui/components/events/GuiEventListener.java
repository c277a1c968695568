// Stand-in for net.minecraft.client.gui.components.events.GuiEventListener: plain, written from Arcana Hub's callers alone.
package net.minecraft.client.gui.components.events;

/** Something on a screen that takes clicks, keys, typed characters and focus. */
public interface GuiEventListener {
    default boolean mouseClicked(double mouseX, double mouseY, int button) { return false; }
    default boolean keyPressed(int key, int scanCode, int modifiers) { return false; }
    default boolean charTyped(char c, int modifiers) { return false; }
    default boolean isMouseOver(double mouseX, double mouseY) { return false; }
    void setFocused(boolean focused);
    boolean isFocused();
}
