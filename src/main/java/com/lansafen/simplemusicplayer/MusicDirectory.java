package com.lansafen.simplemusicplayer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;

/**
 * Lazily creates the mod's folders under the game directory and resolves display titles for audio
 * file names.
 */
public class MusicDirectory {
    private static File directory;
    private static File toolsDirectory;
    private static File previewsDirectory;
    private static File playlistIconsDirectory;

    // Cached titles: maps audio filename -> display title
    private static final Map<String, String> TITLE_CACHE = new ConcurrentHashMap<>();
    /**
     * Written only by registerTitle and never cleared, so a registered title lasts for the rest of
     * the session.
     */
    private static final Map<String, String> TITLE_OVERRIDES = new ConcurrentHashMap<>();

    // Cached audio file listing
    private static List<File> cachedAudioFiles = null;

    public static File getDirectory() {
        // Lazy initialisation without locking. mkdirs' result is ignored, so the folder may still
        // be missing afterwards.
        if(directory == null) {
            directory = new File(Minecraft.getInstance().gameDirectory, "simplemusicplayer");
            directory.mkdirs();
        }

        return directory;
    }

    public static File getToolsDirectory() {
        if(toolsDirectory == null) {
            toolsDirectory = new File(getDirectory(), "tools");
            toolsDirectory.mkdirs();
        }
        return toolsDirectory;
    }

    public static File getPreviewsDirectory() {
        if(previewsDirectory == null) {
            previewsDirectory = new File(getDirectory(), "previews");
            previewsDirectory.mkdirs();
        }
        return previewsDirectory;
    }

    public static File getPlaylistIconsDirectory() {
        if(playlistIconsDirectory == null) {
            playlistIconsDirectory = new File(getDirectory(), "playlist_icons");
            playlistIconsDirectory.mkdirs();
        }
        return playlistIconsDirectory;
    }

    /**
     * Registers a known display title for an audio file that does not live in
     * the user's music directory (e.g. bundled Minecraft background music).
     * This entry takes priority over any filesystem-based lookup.
     *
     * @param filename the audio filename (just the name, not the full path)
     * @param title    the human-readable display title
     */
    public static void registerTitle(String filename, String title) {
        TITLE_OVERRIDES.put(filename, title);
        // getTitle checks overrides before this cache, so a leftover entry would never be returned
        // anyway. Removing it keeps the two maps consistent.
        TITLE_CACHE.remove(filename); // invalidate stale cache entry
    }

    /**
     * Returns the display title for the given audio filename.
     * Checks registered overrides first, then a .title sidecar file, then the bare filename.
     * Results are cached to avoid repeated filesystem lookups.
     */
    public static String getTitle(String filename) {
        String override = TITLE_OVERRIDES.get(filename);
        if (override != null) return override;
        return TITLE_CACHE.computeIfAbsent(filename, fn -> {
            // Strips only the last extension: "song.final.ogg" becomes "song.final", and a name
            // with no dot stays unchanged.
            String base = fn.replaceFirst("\\.[^.]+$", "");
            File titleFile = new File(getDirectory(), base + ".title");
            if (titleFile.exists()) {
                try {
                    // A read failure falls back to the bare name. Either result is cached, so
                    // later edits to the sidecar need invalidateTitleCache.
                    return Files.readString(titleFile.toPath()).trim();
                } catch (Exception ignored) {}
            }
            return base;
        });
    }

    /** Invalidates the title cache for a specific file. */
    public static void invalidateTitleCache(String filename) {
        TITLE_CACHE.remove(filename);
    }

    /** Returns all audio files (.ogg and .wav) in the simplemusicplayer directory. Cached. */
    public static List<File> getAudioFiles() {
        // Files added later are not seen until invalidateAudioFilesCache runs. Callers all share
        // this one mutable list.
        if (cachedAudioFiles != null) return cachedAudioFiles;
        File dir = getDirectory();
        File[] files = dir.listFiles(f -> {
            // Lowercases with the default locale, not Locale.ROOT.
            String n = f.getName().toLowerCase();
            return f.isFile() && (n.endsWith(".ogg") || n.endsWith(".wav"));
        });
        // listFiles gives null for a missing or unreadable folder, which becomes an empty list.
        List<File> list = files == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(files));
        list.sort(Comparator.comparing(f -> f.getName().toLowerCase()));
        cachedAudioFiles = list;
        return cachedAudioFiles;
    }

    /** Invalidates the cached audio-file listing. */
    public static void invalidateAudioFilesCache() {
        cachedAudioFiles = null;
    }
}
