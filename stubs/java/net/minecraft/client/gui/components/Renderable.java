// Stand-in for Minecraft 1.21.1's client interface of this name (only what the mod calls); not the real thing.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;

/** Something a screen draws each frame. */
public interface Renderable {
    void render(GuiGraphics g, int mouseX, int mouseY, float partialTick);
}
