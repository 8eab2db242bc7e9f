// Stand-in for Minecraft 1.21.1's class of this name (only what the mod calls); not the real thing.
package com.mojang.blaze3d.platform;

/** The game window's size in pixels and in GUI units (pixels divided by the GUI scale). */
public class Window {
    private final int width;
    private final int height;
    private final int guiScale;

    public Window(int width, int height, int guiScale) {
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
    }

    public int getGuiScaledWidth() {
        // Rounds down, so 853 pixels at scale 2 give 426; the game rounds up, to 427.
        return width / guiScale;
    }

    public int getGuiScaledHeight() {
        return height / guiScale;
    }
}
