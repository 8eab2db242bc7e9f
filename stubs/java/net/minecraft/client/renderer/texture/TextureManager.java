// Stand-in for Minecraft 1.21.1's client class of this name (only what the mod calls); not the real thing.
package net.minecraft.client.renderer.texture;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.resources.ResourceLocation;

/**
 * Maps locations to textures: registered ones first, else a PNG on the classpath at
 * assets/&lt;namespace&gt;/&lt;path&gt;, read once and kept (a missing one as an empty texture).
 */
public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();

    public TextureManager() {}

    public void register(ResourceLocation id, AbstractTexture texture) {
        AbstractTexture old = textures.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    public void release(ResourceLocation id) {
        AbstractTexture old = textures.remove(id);
        if (old != null) old.close();
    }

    public AbstractTexture getTexture(ResourceLocation id) {
        return textures.computeIfAbsent(id, TextureManager::load);
    }

    /**
     * A missing or unreadable PNG gives a texture with a null image here; Minecraft falls back to
     * its missing-texture checkerboard and reads through resource packs.
     */
    private static AbstractTexture load(ResourceLocation id) {
        BufferedImage img = null;
        String path = "assets/" + id.getNamespace() + "/" + id.getPath();
        try (InputStream in = TextureManager.class.getClassLoader().getResourceAsStream(path)) {
            if (in != null) img = ImageIO.read(in);
        } catch (Exception ignored) {
            // A texture that cannot be read draws nothing.
        }
        BufferedImage loaded = img;
        return new AbstractTexture() {
            @Override public BufferedImage image() { return loaded; }
        };
    }
}
