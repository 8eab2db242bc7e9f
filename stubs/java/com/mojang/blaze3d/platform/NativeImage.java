// Stand-in for Minecraft 1.21.1's class of this name (only what the mod calls); not the real thing.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/** An image held as ints packed A-B-G-R (red in the low byte), like the game's native images. */
public class NativeImage implements AutoCloseable {
    private final int width, height;
    private final int[] pixels;

    /**
     * useCalloc is ignored, because a Java array always starts zeroed; the game uses it to choose
     * between zeroed and uninitialised native memory.
     */
    public NativeImage(int width, int height, boolean useCalloc) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    /** Reads a PNG (or any format ImageIO knows). */
    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage bi = ImageIO.read(in);
        if (bi == null) throw new IOException("Not an image");
        NativeImage img = new NativeImage(bi.getWidth(), bi.getHeight(), false);
        for (int y = 0; y < img.height; y++)
            for (int x = 0; x < img.width; x++) img.pixels[y * img.width + x] = swapRedBlue(bi.getRGB(x, y));
        return img;
    }

    /** ARGB to ABGR and back: red and blue change places. */
    private static int swapRedBlue(int c) {
        return (c & 0xFF00FF00) | ((c >> 16) & 0xFF) | ((c & 0xFF) << 16);
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public void setPixelRGBA(int x, int y, int abgr) { pixels[y * width + x] = abgr; }

    /** A copy as an ARGB image. */
    public BufferedImage toBufferedImage() {
        BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        int[] argb = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) argb[i] = swapRedBlue(pixels[i]);
        bi.setRGB(0, 0, width, height, argb, 0, width);
        return bi;
    }

    /**
     * Does nothing here; the game's close frees the image's native memory.
     */
    @Override
    public void close() {}
}
