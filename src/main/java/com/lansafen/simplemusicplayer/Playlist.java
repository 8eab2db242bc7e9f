package com.lansafen.simplemusicplayer;

import java.util.ArrayList;
import java.util.List;

/**
 * A named, ordered collection of track names.
 *
 * Two built-in ids exist:
 *   FAVORITES_ID  — the favorites list
 *   MINECRAFT_ID  — the Minecraft music list
 */
public class Playlist {
    /**
     * Built-in checks compare id with equals, so user playlists must not reuse these ids.
     */
    public static final String FAVORITES_ID = "__favorites__";
    public static final String MINECRAFT_ID = "__minecraft_music__";

    public final String       id;
    public       String       name;
    /** RGB hex string like "FF9500", or empty to use the default color. */
    public       String       color    = "";
    /** Icon name key, or empty. */
    public       String       iconName = "";

    /** Ordered list of track names. */
    private final List<String> tracks   = new ArrayList<>();

    public Playlist(final String id, final String name) {
        this.id   = id;
        this.name = name;
    }

    // -------------------------------------------------------------------------
    // Color
    // -------------------------------------------------------------------------

    /** Returns the playlist color as an ARGB int, or a built-in default. */
    public int getColorArgb() {
        if (!color.isEmpty()) {
            try {
                // Parsed as hex with alpha forced opaque: "FF9500" gives 0xFFFF9500. Eight digits
                // like "FFFFFFFF" overflow parseInt and fall back to the default.
                return 0xFF000000 | Integer.parseInt(color, 16);
            } catch (final NumberFormatException ignored) {}
        }
        if (isFavorites()) return 0xFFFF5388; // pink for favorites
        if (isMCMusic())   return 0xFF5DBA45; // green for MC music
        return 0xFF5588FF;
    }

    // -------------------------------------------------------------------------
    // Track management
    // -------------------------------------------------------------------------

    public List<String> getTracks()             { return tracks; }

    public void addTrack(final String fn) {
        // Keeps names unique. The check is a linear scan.
        if (!tracks.contains(fn)) tracks.add(fn);
    }

    /**
     * Removes the first occurrence. An absent name is a no-op.
     */
    public void removeTrack(final String fn) { tracks.remove(fn); }

    /**
     * Moves {@code fromName} to immediately before {@code beforeName} in this
     * playlist. Pass {@code null} as {@code beforeName} to append at the end.
     */
    public void moveTrackByName(final String fromName, final String beforeName) {
        // fromName is removed before beforeName is looked up, so the insert index is correct. If
        // beforeName is missing, or equals fromName, the track is appended.
        final int from = tracks.indexOf(fromName);
        if (from < 0) return;
        tracks.remove(from);
        if (beforeName == null) {
            tracks.add(fromName);
        } else {
            final int before = tracks.indexOf(beforeName);
            if (before < 0) tracks.add(fromName);
            else            tracks.add(before, fromName);
        }
    }

    public boolean contains(final String fn)    { return tracks.contains(fn); }
    public int     size()                       { return tracks.size(); }
    public boolean isFavorites()                { return FAVORITES_ID.equals(id); }
    public boolean isMCMusic()                  { return MINECRAFT_ID.equals(id); }
    public boolean isBuiltIn()                  { return isFavorites() || isMCMusic(); }
}
