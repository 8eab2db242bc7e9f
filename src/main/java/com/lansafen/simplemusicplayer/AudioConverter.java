/*
 * Scans the music folder for files with a listed source extension and keeps those whose base name
 * has no matching .ogg yet. It hands that list to one daemon thread, which gets an FFmpeg binary
 * through FfmpegManager (progress goes to DownloadToast). The thread then encodes each file into a
 * .ogg.part file and renames it into place. The volatile running flag is shared between the caller
 * and the worker, so a call made while a batch is in progress does nothing. The worker clears the
 * flag in a finally block even if conversion throws.
 */
package com.lansafen.simplemusicplayer;

import com.mojang.logging.LogUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Converts non-OGG audio files in the music folder to OGG with FFmpeg on a
 * background thread. Files that already have an OGG counterpart are skipped.
 */
public final class AudioConverter {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Extensions are compared after ext() lowercases them, so "Song.MP3" matches "mp3".
     */
    private static final Set<String> SOURCE_EXTS =
            Set.of("mp3", "flac", "m4a", "aac", "opus", "wma", "mp4", "webm");

    private static volatile boolean running = false;

    private AudioConverter() {}

    public static void convertPendingAsync() {
        if (running) return;
        File dir      = MusicDirectory.getDirectory();
        File[] sources = dir.listFiles(f -> f.isFile() && SOURCE_EXTS.contains(ext(f.getName())));
        if (sources == null || sources.length == 0) return;

        List<File> pending = new ArrayList<>();
        // A source is pending only if "<stem>.ogg" is absent, so "song.flac" is skipped when
        // "song.ogg" exists. Two sources with the same stem are both queued, and the later one's
        // output replaces the first.
        for (File src : sources)
            if (!new File(dir, stem(src.getName()) + ".ogg").exists()) pending.add(src);
        if (pending.isEmpty()) return;

        running = true;
        Thread t = new Thread(() -> {
            try {
                convertAll(pending);
            } finally {
                running = false;
            }
        }, "smp-audio-convert");
        t.setDaemon(true);
        t.start();
    }

    private static void convertAll(List<File> pending) {
        // A null result abandons the whole batch and clears the toast.
        Path ffmpeg = FfmpegManager.get(DownloadToast::setStatus);
        if (ffmpeg == null) {
            LOGGER.warn("ffmpeg unavailable — cannot convert {} file(s)", pending.size());
            DownloadToast.clear();
            return;
        }

        File dir  = MusicDirectory.getDirectory();
        int  done = 0;
        for (File src : pending) {
            // done is incremented first so the status counts from 1, e.g. "(1/3)" for the first of
            // three files.
            done++;
            String title = stem(src.getName());
            DownloadToast.setStatus("Converting " + title + " (" + done + "/" + pending.size() + ")...");

            File out = new File(dir, title + ".ogg");
            // Output is written to a .part file and moved only after a zero exit code and
            // non-empty output, so a half-written file never sits at the final .ogg name.
            File tmp = new File(dir, title + ".ogg.part");

            try {
                if (runFfmpeg(ffmpeg, src, tmp) && tmp.length() > 0) {
                    Files.move(tmp.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    // The audio-file cache is invalidated after each successful move, so each
                    // track becomes visible as soon as it is ready rather than at the end of the
                    // batch.
                    MusicDirectory.invalidateAudioFilesCache();
                    MusicPlayer.getInstance().signalLibraryChanged();
                } else {
                    Files.deleteIfExists(tmp.toPath());
                    LOGGER.warn("ffmpeg produced no output for {}", src.getName());
                }
            } catch (Exception e) {
                LOGGER.error("Failed to convert {}", src.getName(), e);
                // A failure on one file is logged, its partial output is removed, and the loop
                // goes on to the next source.
                try { Files.deleteIfExists(tmp.toPath()); } catch (Exception ignored) {}
            }
        }
        DownloadToast.clear();
    }

    /** -vn drops embedded cover-art video streams; default mapping picks the primary audio stream. */
    private static boolean runFfmpeg(Path ffmpeg, File src, File out) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(
            ffmpeg.toAbsolutePath().toString(),
            "-y", "-i", src.getAbsolutePath(),
            "-vn", "-c:a", "libvorbis", "-q:a", "5",
            "-f", "ogg", out.getAbsolutePath());
        pb.redirectErrorStream(true);
        Process proc = pb.start();
        // Stdout and stderr are merged and drained line by line so the child cannot block on a
        // full pipe before waitFor is reached; "-y" lets FFmpeg overwrite a leftover .part file.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(proc.getInputStream()))) {
            while (br.readLine() != null) {}
        }
        return proc.waitFor() == 0;
    }

    private static String ext(String name) {
        int dot = name.lastIndexOf('.');
        // Returns the text after the last dot, lowercased, or "" when there is no dot.
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    private static String stem(String name) {
        // Strips only the final extension, so "live.set.mp3" becomes "live.set"; a name with no
        // dot is returned unchanged.
        return name.replaceFirst("\\.[^.]+$", "");
    }
}
