/*
 * Finds or installs ffmpeg and ffprobe in the tools directory and returns the ffmpeg path. get
 * reuses the cached path, or a pair already on disk, only when both tools exist, so a lone ffmpeg
 * triggers a new download. On Linux it gives up without downloading. Otherwise it fetches a
 * platform archive, extracts both binaries, marks them executable and caches the path. Progress
 * text goes to the caller's consumer and to DownloadToast.
 */
package com.lansafen.simplemusicplayer;

import com.mojang.logging.LogUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;

public class FfmpegManager {

    private static final Logger LOGGER = LogUtils.getLogger();

    private static final String BASE      = "https://github.com/yt-dlp/FFmpeg-Builds/releases/download/latest/";
    private static final String WIN_ZIP   = "ffmpeg-master-latest-win64-gpl.zip";
    private static final String LIN_ZIP   = "ffmpeg-master-latest-linux64-gpl.tar.xz";
    private static final String MAC_ZIP   = "ffmpeg-master-latest-macos64-gpl.zip";

    /**
     * Set only after ffmpeg is found on disk or freshly extracted; while it is null, the
     * filesystem is checked again.
     */
    private static Path cachedPath = null;

    public static boolean isAvailable() {
        // True only when both executables exist; the cached path only saves recomputing the ffmpeg
        // half.
        if (cachedPath != null && Files.exists(cachedPath)) return Files.exists(getProbePath());
        return Files.exists(getFfmpegPath()) && Files.exists(getProbePath());
    }

    public static Path get(Consumer<String> onStatus) {
        Path dest = getFfmpegPath();
        Path probeDest = getProbePath();
        if (cachedPath != null && Files.exists(cachedPath) && Files.exists(probeDest)) return cachedPath;
        if (Files.exists(dest) && Files.exists(probeDest)) { cachedPath = dest; return dest; }

        // os.name is lowercased so "Linux" matches "lin" and "Mac OS X" matches "mac"; any other
        // system gets the Windows archive.
        String os = System.getProperty("os.name").toLowerCase();
        if (os.contains("lin")) {
            LOGGER.warn("Linux: automatic ffmpeg download not supported, install ffmpeg + ffprobe manually");
            return null;
        }

        String zipName = os.contains("mac") ? MAC_ZIP : WIN_ZIP;
        Path zipPath = MusicDirectory.getToolsDirectory().toPath().resolve(zipName);

        try {
            if (DownloadUtil.download(BASE + zipName, zipPath, "ffmpeg", onStatus)) return null;
            onStatus.accept("Extracting ffmpeg...");
            DownloadToast.setStatus("Extracting ffmpeg...");
            extractBinaries(zipPath, dest, probeDest);
            // The archive is deleted only after extraction succeeds; if an exception is thrown it
            // stays at zipPath.
            Files.deleteIfExists(zipPath);
            dest.toFile().setExecutable(true);
            probeDest.toFile().setExecutable(true);
            cachedPath = dest;
            LOGGER.info("ffmpeg ready at {}", dest);
            DownloadToast.clear();
            return dest;
        } catch (Exception e) {
            LOGGER.error("Failed to download ffmpeg", e);
            return null;
        }
    }

    private static void extractBinaries(Path zip, Path ffmpegDest, Path ffprobeDest) throws IOException {
        String ffmpegName  = ffmpegDest.getFileName().toString();
        String ffprobeName = ffprobeDest.getFileName().toString();
        // A binary already on disk counts as found and is not overwritten, so a present ffmpeg
        // leaves only ffprobe to extract.
        boolean gotFfmpeg  = Files.exists(ffmpegDest);
        boolean gotFfprobe = Files.exists(ffprobeDest);

        try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
            ZipEntry entry;
            // Stops at the end of the archive or once both are found. Entries match by trailing
            // file name after either separator, so nested folders don't matter, but a bare name at
            // the archive root is not matched.
            while ((entry = zis.getNextEntry()) != null && (!gotFfmpeg || !gotFfprobe)) {
                String name = entry.getName();
                if (!gotFfmpeg && (name.endsWith("/" + ffmpegName) || name.endsWith("\\" + ffmpegName))) {
                    Files.createDirectories(ffmpegDest.getParent());
                    Files.copy(zis, ffmpegDest, StandardCopyOption.REPLACE_EXISTING);
                    gotFfmpeg = true;
                } else if (!gotFfprobe && (name.endsWith("/" + ffprobeName) || name.endsWith("\\" + ffprobeName))) {
                    Files.createDirectories(ffprobeDest.getParent());
                    Files.copy(zis, ffprobeDest, StandardCopyOption.REPLACE_EXISTING);
                    gotFfprobe = true;
                }
            }
        }

        // A missing ffmpeg fails the call, which get turns into null; a missing ffprobe is only
        // logged.
        if (!gotFfmpeg) throw new IOException("ffmpeg binary not found inside zip");
        if (!gotFfprobe) LOGGER.warn("ffprobe not found in zip — audio conversion may fail");
    }

    private static Path getFfmpegPath() {
        return getToolPath("ffmpeg");
    }

    private static Path getProbePath() {
        return getToolPath("ffprobe");
    }

    private static Path getToolPath(String base) {
        String os   = System.getProperty("os.name").toLowerCase();
        // On Windows the name gets .exe, e.g. tools/ffmpeg.exe; elsewhere the bare name is used.
        String name = os.contains("win") ? base + ".exe" : base;
        return MusicDirectory.getToolsDirectory().toPath().resolve(name);
    }
}
