// Stand-in for net.minecraft.client.gui.components.AbstractButton: plain, written from Arcana Hub's callers alone.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** A widget pressed by a click, Enter or Space. */
public abstract class AbstractButton extends AbstractWidget {
    public AbstractButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public abstract void onPress();

    @Override
    public void onClick(double mouseX, double mouseY) {
        onPress();
    }

    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        // GLFW Enter, Space and keypad Enter.
        if (!active || !visible || (key != 257 && key != 32 && key != 335)) return false;
        onPress();
        return true;
    }
}
