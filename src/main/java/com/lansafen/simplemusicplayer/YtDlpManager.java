/*
 * Finds the platform's yt-dlp executable in the tools directory, fetching it through DownloadUtil
 * the first time it is missing and remembering the path in cachedPath. getBinaryName picks the
 * release file from os.name, and that same name is used for both the download and the local file.
 */
package com.lansafen.simplemusicplayer;

import com.mojang.logging.LogUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

import org.slf4j.Logger;

public class YtDlpManager {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String BASE_URL = "https://github.com/yt-dlp/yt-dlp/releases/latest/download/";

    private static final String WIN   = "yt-dlp.exe";
    private static final String LINUX = "yt-dlp";
    private static final String MAC   = "yt-dlp_macos";

    private static Path cachedPath = null;

    // ── public API ────────────────────────────────────────────────────────────

    /** Returns true if yt-dlp is already downloaded. */
    public static boolean isAvailable() {
        // The cached path is checked on disk again, so a deleted binary is not reported; otherwise
        // the expected file is probed without filling the cache.
        if (cachedPath != null && Files.exists(cachedPath)) return true;
        Path dest = MusicDirectory.getToolsDirectory().toPath().resolve(getBinaryName());
        return Files.exists(dest);
    }

    /**
     * Returns the path to the yt-dlp binary, downloading it first if needed.
     * Returns null when the download call reports true.
     */
    public static Path get(Consumer<String> onStatus) {
        if (cachedPath != null && Files.exists(cachedPath)) return cachedPath;

        String binaryName = getBinaryName();
        Path dest = MusicDirectory.getToolsDirectory().toPath().resolve(binaryName);

        if (!Files.exists(dest)) {
            LOGGER.info("Downloading yt-dlp...");
            // onStatus is passed on for status messages. The null return skips both the executable
            // bit and the cache, so the next call tries again.
            if (DownloadUtil.download(BASE_URL + binaryName, dest, "yt-dlp", onStatus)) return null;
            // A Windows .exe needs no executable bit; the other builds need it before they can be
            // run.
            if (!binaryName.endsWith(".exe")) makeExecutable(dest);
        }

        cachedPath = dest;
        return dest;
    }

    // ── helpers ───────────────────────────────────────────────────────────────

    private static String getBinaryName() {
        // Matching is by substring of the lowercased property: any name containing "win" selects
        // the .exe, then "mac" selects the macOS build, and everything else gets the Linux build.
        String os = System.getProperty("os.name").toLowerCase();
        if (os.contains("win")) return WIN;
        if (os.contains("mac")) return MAC;
        return LINUX;
    }

    private static void makeExecutable(Path path) {
        try {
            // Thrown exceptions are logged at warn level, and get still caches and returns the
            // path afterwards.
            path.toFile().setExecutable(true);
        } catch (Exception e) {
            LOGGER.warn("Could not set yt-dlp executable bit", e);
        }
    }

    public static final String REPO_URL =
            "https://github.com/yt-dlp/yt-dlp";
}
