// Stand-in for Minecraft 1.21.1's client class of this name (only what the mod calls); not the real thing.
package net.minecraft.client.renderer.texture;

import java.awt.image.BufferedImage;

/** A texture as GuiGraphics sees it: an ARGB image, or null when there is nothing to draw. */
public abstract class AbstractTexture implements AutoCloseable {
    /**
     * Minecraft's textures hold GL ids instead.
     */
    public abstract BufferedImage image();

    @Override
    public void close() {}
}
