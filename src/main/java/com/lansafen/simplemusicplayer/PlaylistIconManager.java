package com.lansafen.simplemusicplayer;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;

/**
 * Loads and caches playlist-icon PNGs from the playlist icons directory.
 * Textures are registered on the main Minecraft thread; callers on the render thread
 * may call getIcon() freely.
 */
public class PlaylistIconManager {
    private static final Logger LOGGER = LogUtils.getLogger();

    private static final Map<String, DynamicTexture>   textures = new LinkedHashMap<>();
    private static final Map<String, ResourceLocation> texIds   = new LinkedHashMap<>();
    /** Original image pixel dimensions keyed by filename (set after first load). */
    private static final Map<String, int[]>            texDims  = new ConcurrentHashMap<>();
    private static final Set<String>                   loading  = ConcurrentHashMap.newKeySet();
    private static final Set<String>                   failed   = ConcurrentHashMap.newKeySet();

    /**
     * Returns a ResourceLocation for the icon with the given filename,
     * or null if not yet loaded / failed. Call from the render thread.
     */
    public static ResourceLocation getIcon(String filename) {
        if (filename == null || filename.isEmpty()) return null;
        ResourceLocation id = texIds.get(filename);
        if (id != null) return id;
        // Failed names are never retried, and a missing file is also recorded as failed.
        if (failed.contains(filename) || loading.contains(filename)) return null;
        loading.add(filename);
        // Decoding runs off-thread. The name stays in `loading` until the main-thread task
        // registers the texture, so repeated calls in between return null without starting a
        // second load.
        BackgroundTasks.run(() -> {
            try {
                File f = new File(MusicDirectory.getPlaylistIconsDirectory(), filename);
                if (!f.exists()) { failed.add(filename); loading.remove(filename); return; }
                NativeImage img;
                try (FileInputStream fis = new FileInputStream(f)) { img = NativeImage.read(fis); }
                int w = img.getWidth(), h = img.getHeight();
                // Texture creation and registration are handed to the main client thread. Only the
                // decoded image and its size come from the background thread.
                Minecraft.getInstance().execute(() -> {
                    DynamicTexture tex = new DynamicTexture(img);
                    ResourceLocation rl = ResourceLocation.fromNamespaceAndPath(
                            "simplemusicplayer", "pl_icon/" + toSafePath(filename));
                    Minecraft.getInstance().getTextureManager().register(rl, tex);
                    // Holds the DynamicTexture alongside its id, keyed by filename.
                    textures.put(filename, tex);
                    texIds.put(filename, rl);
                    texDims.put(filename, new int[]{ w, h });
                    loading.remove(filename);
                });
            } catch (Exception e) {
                LOGGER.warn("Failed to load playlist icon {}", filename, e);
                failed.add(filename);
                loading.remove(filename);
            }
        });
        return null;
    }

    /**
     * Returns the {@code int[]{width, height}} of the loaded PNG, or null if not yet available.
     * Populated after the first successful {@link #getIcon} load.
     */
    public static int[] getDimensions(String filename) {
        return texDims.get(filename);
    }

    /** Returns sorted filenames of all PNG files in the playlist_icons directory. */
    public static List<String> listAvailable() {
        File dir = MusicDirectory.getPlaylistIconsDirectory();
        File[] files = dir.listFiles(f -> f.isFile() && f.getName().toLowerCase(Locale.ROOT).endsWith(".png"));
        // listFiles returns null when the directory is missing or unreadable, and that case yields
        // an empty list.
        if (files == null) return List.of();
        List<String> names = new ArrayList<>();
        for (File f : files) names.add(f.getName());
        // Case-insensitive order keeps the grid order stable regardless of capitalization.
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    /** Eagerly load all available icons (call on main/render thread). */
    public static void preloadAll() {
        // Names that are already loaded, loading or failed are no-ops in getIcon.
        listAvailable().forEach(PlaylistIconManager::getIcon);
    }

    /** Produces a safe ResourceLocation path segment from an arbitrary filename. */
    private static String toSafePath(String filename) {
        try {
            // The MD5 hex gives "ic" plus 32 characters of [0-9a-f], so spaces, capitals or
            // non-ASCII characters in a filename can't produce an invalid ResourceLocation path.
            byte[] d = MessageDigest.getInstance("MD5")
                    .digest(filename.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder("ic");
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            // This fallback lowercases the name and turns every character outside [a-z0-9._-] into
            // '_'.
            return "ic_" + filename.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9._-]", "_");
        }
    }
}
