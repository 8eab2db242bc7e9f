package com.lansafen.simplemusicplayer;

import com.mojang.logging.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import org.slf4j.Logger;

/**
 * Persists player settings and the last played track to
 * {@code state.properties} in the music directory.
 *
 * Saved on a ~5-second debounce and restored once on the first client tick.
 */
public final class PlayerState {
    private PlayerState() {}

    private static final Logger LOGGER          = LogUtils.getLogger();
    private static final String FILE_NAME       = "state.properties";
    /**
     * 100 ticks at 20 ticks per second is about 5 s. The count runs from the last save, not from
     * markDirty.
     */
    private static final int    SAVE_DEBOUNCE_TICKS       = 100; // ~5 seconds
    // Periodic position snapshot while something is playing.
    private static final int    POSITION_REFRESH_TICKS  = 600; // ~30 seconds

    private static boolean loaded = false;
    /**
     * Written from other threads and read on tick. Other fields are only touched by tick and the
     * synchronized save.
     */
    private static volatile boolean dirty   = false;  // may be set from other threads
    private static int    ticksSinceSave = 0;

    /** Mark dirty from any thread. */
    public static void markDirty() {
        dirty = true;
    }

    /** Called every client tick to debounce saves to disk. */
    public static void tick() {
        // State is loaded lazily on the first tick, once.
        if (!loaded) {
            loaded = true;
            load();
            // Flush on JVM exit in case the debounce has not fired yet.
            Runtime.getRuntime().addShutdownHook(new Thread(PlayerState::save, "smp-state-save"));
        }

        // A change just after a save waits the full 100 ticks. A change after a long idle saves on
        // the next tick.
        ticksSinceSave++;
        // Refresh the saved position while something is actively playing.
        final boolean positionRefreshDue = ticksSinceSave >= POSITION_REFRESH_TICKS
                && MusicPlayer.getInstance().isPlaying();
        if ((dirty && ticksSinceSave >= SAVE_DEBOUNCE_TICKS) || positionRefreshDue) {
            save();
        }
    }

    // -------------------------------------------------------------------------
    // Internal
    // -------------------------------------------------------------------------

    private static void load() {
        final File f = new File(MusicDirectory.getDirectory(), FILE_NAME);
        // A missing file keeps all player defaults.
        if (!f.exists()) return;

        final Properties p = new Properties();
        try (final FileInputStream in = new FileInputStream(f)) {
            p.load(in);
        } catch (final Exception e) {
            LOGGER.warn("Failed to load player state", e);
            return;
        }

        // One try-catch for all settings — a malformed value falls back to
        // defaults without aborting the rest of the load.
        final MusicPlayer mp = MusicPlayer.getInstance();
        // Arguments are parsed before the call, so one malformed value skips restoreSettings
        // entirely.
        try {
            mp.restoreSettings(
                Float.parseFloat(   p.getProperty("volume",     "1.0")),
                Boolean.parseBoolean(p.getProperty("muted",      "false")),
                Boolean.parseBoolean(p.getProperty("shuffle",    "false")),
                Integer.parseInt(    p.getProperty("repeatMode", "0")),
                Float.parseFloat(    p.getProperty("speed",      "1.0"))
            );
        } catch (final Exception e) {
            LOGGER.warn("Malformed player state, using defaults", e);
        }

        // Restore last track if menu music is enabled and resume is requested
        if (!Config.ENABLE_MENU_MUSIC.get()) return;
        if (!Config.RESUME_ON_LAUNCH.get()) return;

        final String path = p.getProperty("lastTrack", "");
        if (!path.isEmpty()) {
            final File track = new File(path);
            // A saved track that no longer exists is skipped silently.
            if (track.exists()) {
                float pos = 0f;
                // lastPosition is a fraction of the track, as written by save, not seconds.
                try { pos = Float.parseFloat(p.getProperty("lastPosition", "0")); }
                catch (final NumberFormatException ignored) {}

                // Give the player a playlist so next/prev works immediately
                mp.setPlaylist(MusicDirectory.getAudioFiles());
                // Queue the restored position for the track about to play.
                mp.setPendingSeek(pos);
                // The pending seek is set before play so it applies to this track.
                mp.play(track);
            }
        }
    }

    /**
     * Called from tick and from the shutdown hook.
     */
    private static synchronized void save() {
        // Cleared before reading state, so a markDirty during the save triggers another save.
        dirty          = false;
        ticksSinceSave = 0;

        final MusicPlayer mp = MusicPlayer.getInstance();
        final Properties p  = new Properties();
        p.setProperty("volume",      String.valueOf(mp.getVolume()));
        p.setProperty("muted",       String.valueOf(mp.isMuted()));
        p.setProperty("shuffle",     String.valueOf(mp.isShuffle()));
        p.setProperty("repeatMode",  String.valueOf(mp.getRepeatMode()));
        p.setProperty("speed",       String.valueOf(mp.getSpeed()));

        final File cur = mp.getCurrentFile();
        // With no current file, lastTrack and lastPosition are omitted. The file is rewritten
        // whole, so the previous track is lost.
        if (cur != null) {
            p.setProperty("lastTrack",    cur.getAbsolutePath());
            p.setProperty("lastPosition", String.valueOf(mp.getPositionFraction()));
        }

        try (final FileOutputStream out =
                new FileOutputStream(new File(MusicDirectory.getDirectory(), FILE_NAME))) {
            p.store(out, "SimpleMusicPlayer state");
        } catch (final Exception e) {
            LOGGER.warn("Failed to save player state", e);
        }
    }
}
