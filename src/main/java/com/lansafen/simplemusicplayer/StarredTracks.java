/*
 * Keeps the set of starred track filenames in memory and mirrors it to starred.txt in the music
 * directory. The file is read lazily on first use, and every change rewrites the whole file.
 */
package com.lansafen.simplemusicplayer;

import com.mojang.logging.LogUtils;

import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

public class StarredTracks {

    private static final Set<String> starred = new HashSet<>();
    private static boolean loaded = false;

    private static java.nio.file.Path file() {
        return MusicDirectory.getDirectory().toPath().resolve("starred.txt");
    }

    /**
     * loaded is set before reading, so a failed read is logged once and not retried, and the set
     * starts empty. Names are trimmed and blank lines skipped.
     */
    public static void load() {
        if (loaded) return;
        loaded = true;
        try {
            java.nio.file.Path p = file();
            if (Files.exists(p))
                Files.readAllLines(p).stream()
                        .map(String::trim)
                        .filter(s -> !s.isEmpty())
                        .forEach(starred::add);
        } catch (Exception e) {
            LogUtils.getLogger().error("Failed to load starred.txt", e);
        }
    }

    public static boolean isStarred(String filename) {
        load();
        return starred.contains(filename);
    }

    public static void toggle(String filename) {
        load();
        // remove returns false when the name was absent, so one call either unstars or stars.
        if (!starred.remove(filename)) starred.add(filename);
        save();
    }

    public static void rename(String oldName, String newName) {
        load();
        // Renaming a track that is not starred writes nothing.
        if (starred.remove(oldName)) {
            starred.add(newName);
            save();
        }
    }

    private static void save() {
        try {
            // Writes one name per line in HashSet iteration order, which is unspecified.
            Files.write(file(), starred);
        } catch (Exception e) {
            LogUtils.getLogger().error("Failed to save starred.txt", e);
        }
    }
}
