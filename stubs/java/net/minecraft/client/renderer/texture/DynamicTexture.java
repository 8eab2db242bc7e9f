// Stand-in for Minecraft 1.21.1's client class of this name (only what the mod calls); not the real thing.
package net.minecraft.client.renderer.texture;

import java.awt.image.BufferedImage;

import com.mojang.blaze3d.platform.NativeImage;

/** A texture made from a NativeImage; upload() takes in later pixel changes, as on the GPU. */
public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;
    private BufferedImage uploaded;

    public DynamicTexture(NativeImage pixels) {
        this.pixels = pixels;
        upload();
    }

    public void upload() {
        // Copies the pixels to an AWT image; Minecraft uploads them to the GPU.
        if (pixels != null) uploaded = pixels.toBufferedImage();
    }

    @Override
    public BufferedImage image() { return uploaded; }

    @Override
    public void close() {
        if (pixels != null) pixels.close();
        pixels = null;
        uploaded = null;
    }
}
