/*
 * Keeps one shared list of playlists for the whole process and builds it lazily on first access.
 * The list starts with a favorites entry built from starred audio files and a Minecraft-music
 * entry built from discovery. Next come user playlists read from the .txt files in a "playlists"
 * folder under the music directory, ordered by file name. Each user file has optional
 * "#PLAYLIST:", "#COLOR:" and "#ICON:" header lines and then one track file name per line; save
 * writes that format and load parses it. Track edits on ordinary playlists are saved right away,
 * favorites go through StarredTracks, and Minecraft music is left unchanged.
 */
package com.lansafen.simplemusicplayer;

import com.mojang.logging.LogUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;

public class PlaylistManager {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * This list is the same object getAll returns, so callers see later adds and removes without
     * calling getAll again.
     */
    private static final List<Playlist> playlists = new ArrayList<>();
    /**
     * Set at the start of load, so later calls return at once even when the folder listing fails;
     * only reload resets it.
     */
    private static boolean loaded = false;

    /**
     * Neither load nor reload touches this; only setActive changes it.
     */
    private static Playlist active = null;

    public static Playlist getActive()       { return active; }
    public static void     setActive(Playlist p) { active = p; }

    public static List<Playlist> getAll() {
        load();
        return playlists;
    }

    public static void load() {
        if (loaded) {
            return;  // Already loaded
        }
        loaded = true;
        playlists.clear();

        playlists.add(buildFavorites());
        playlists.add(buildMinecraftMusic());

        // listFiles returns null if the folder cannot be listed, and then only the two built-in
        // playlists are present. dir() creates the folder when it is missing.
        File[] files = dir().listFiles((d, name) -> name.endsWith(".txt"));
        if (files == null) {
            return;
        }

        // Sorting by name gives a fixed order, because listFiles does not guarantee one: "a_1.txt"
        // loads before "b_2.txt".
        Arrays.sort(files, Comparator.comparing(File::getName));
        for (File f : files) {
            try {
                List<String> lines = Files.readAllLines(f.toPath());
                // The id comes from the file name, so "road_trip_42.txt" gives id "road_trip_42".
                // The display name starts as the id until a "#PLAYLIST:" line replaces it.
                String id   = f.getName().replace(".txt", "");
                Playlist p  = new Playlist(id, id);
                for (String line : lines) {
                    // Known headers are checked before the general "#" skip, so other "#" lines
                    // and blank lines are ignored. The name keeps its spacing, but color, icon and
                    // track lines are trimmed.
                    if      (line.startsWith("#PLAYLIST:")) {
                        p.name = line.substring("#PLAYLIST:".length());
                    }
                    else if (line.startsWith("#COLOR:")) {
                        p.color = line.substring("#COLOR:".length()).trim();
                    }
                    else if (line.startsWith("#ICON:")) {
                        p.iconName = line.substring("#ICON:".length()).trim();
                    }
                    else if (!line.startsWith("#") && !line.isBlank()) {
                        p.addTrack(line.trim());
                    }
                }
                playlists.add(p);
            } catch (Exception e) {
                // A file that fails to read is logged and left out, and the remaining files still
                // load.
                LOGGER.error("Playlist load failed {}", f.getName(), e);
            }
        }
    }

    private static Playlist buildFavorites() {
        // Stars are loaded first so isStarred answers from stored data. Favorites keep the order
        // of getAudioFiles and include only files found there.
        StarredTracks.load();
        Playlist fav = new Playlist(Playlist.FAVORITES_ID, "");
        MusicDirectory.getAudioFiles().stream()
                .filter(f -> StarredTracks.isStarred(f.getName()))
                .forEach(f -> fav.addTrack(f.getName()));
        return fav;
    }

    private static Playlist buildMinecraftMusic() {
        Playlist mc = new Playlist(Playlist.MINECRAFT_ID, "");
        MinecraftMusicLibrary.discover().forEach(f -> mc.addTrack(f.getName()));
        return mc;
    }

    public static Playlist create(String name) {
        load();
        // For "My Mix!" the id is "my_mix_" followed by the current milliseconds. The file is
        // saved at once, so the new playlist appears on disk even while it is empty.
        String id = sanitize(name) + "_" + System.currentTimeMillis();
        Playlist p  = new Playlist(id, name);
        playlists.add(p);
        save(p);
        return p;
    }

    public static void rename(Playlist p, String newName) {
        // A built-in playlist or a blank name is ignored and nothing is written.
        if (p.isBuiltIn() || newName.isBlank()) {
            return;
        }
        p.name = newName;
        save(p);
    }

    public static void delete(Playlist p) {
        if (p.isBuiltIn()) {
            return;
        }
        // The playlist is removed from memory first, and then the file named after its id is
        // deleted. A file that is already gone is not treated as an error.
        playlists.remove(p);
        try {
            Files.deleteIfExists(dir().toPath().resolve(p.id + ".txt"));
        } catch (Exception e) {
            LOGGER.error("Playlist delete failed", e);
        }
    }

    public static void save(Playlist p) {
        if (p.isBuiltIn()) {
            return;
        }
        try {
            // The whole file is rewritten: the name line always, color and icon lines only when
            // non-empty, then the tracks in order. If writing fails, the error is logged and
            // memory stays as it was.
            List<String> lines = new ArrayList<>();
            lines.add("#PLAYLIST:" + p.name);
            if (!p.color.isEmpty()) {
                lines.add("#COLOR:" + p.color);
            }
            if (!p.iconName.isEmpty()) {
                lines.add("#ICON:" + p.iconName);
            }
            lines.addAll(p.getTracks());
            Files.write(dir().toPath().resolve(p.id + ".txt"), lines);
        } catch (Exception e) {
            LOGGER.error("Playlist save failed {}", p.id, e);
        }
    }

    // Track changes
    public static void addTrack(Playlist p, File f) {
        // Minecraft music accepts no edits.
        if (p.isMCMusic()) {
            return;
        }
        if (p.isFavorites()) {
            // For favorites, the file is starred only if it is not starred yet, so it is not added
            // twice. No playlist file is written here.
            if (!StarredTracks.isStarred(f.getName())) {
                StarredTracks.toggle(f.getName());
                p.addTrack(f.getName());
            }
        } else {
            p.addTrack(f.getName());
            save(p);
        }
    }

    public static void removeTrack(Playlist p, File f) {
        if (p.isMCMusic()) {
            return;
        }
        if (p.isFavorites()) {
            // Un-stars and removes the entry only when the file is currently starred, so toggle
            // never stars it by mistake.
            if (StarredTracks.isStarred(f.getName())) {
                StarredTracks.toggle(f.getName());
                p.removeTrack(f.getName());
            }
        } else {
            p.removeTrack(f.getName());
            save(p);
        }
    }

    public static void reload() {
        // Clearing the flag makes load rebuild everything, including the favorites taken from
        // current stars.
        loaded = false;
        playlists.clear();
        load();
    }

    private static File dir() {
        // The folder is rebuilt from MusicDirectory.getDirectory on every call and created if it
        // is missing. The mkdirs result is not checked.
        File d = new File(MusicDirectory.getDirectory(), "playlists");
        if (!d.exists()) {
            d.mkdirs();
        }
        return d;
    }

    private static String sanitize(String s) {
        // Example: "Rock & Roll!" becomes "rock___roll_", then "rock_roll_", then "rock_roll". A
        // name with no ASCII letters or digits gives "", so the id becomes "_" plus the
        // milliseconds.
        return s.toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]", "_")
                .replaceAll("_+", "_")
                .replaceAll("^_|_$", "");
    }
}
