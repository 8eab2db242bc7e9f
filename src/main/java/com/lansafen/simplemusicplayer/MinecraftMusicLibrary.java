package com.lansafen.simplemusicplayer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.File;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;

import org.slf4j.Logger;

/**
 * Discovers the Minecraft background-music audio files that live inside Minecraft's
 * own asset store (assets/objects/…/hash) and returns them as a list of {@link File}
 * objects.
 *
 * <p>How it works:
 * <ol>
 *   <li>Locates the Minecraft assets directory by checking, in order:
 *       <ol>
 *           <li>The {@code --assetsDir} JVM launch argument.</li>
 *           <li>The {@code minecraft.assetsDir} system property (fallback override).</li>
 *           <li>{@code Minecraft.getInstance().gameDirectory/assets}.</li>
 *           <li>The OS-default {@code .minecraft/assets} path.</li>
 *       </ol>
 *   </li>
 *   <li>Reads the asset index file whose name matches the {@code --assetIndex} launch
 *       argument, or otherwise picks the largest {@code *.json} in {@code indexes/}.</li>
 *   <li>Keeps only entries whose virtual path starts with
 *       {@code minecraft/sounds/music/}.</li>
 *   <li>Maps each hash to {@code assets/objects/<prefix>/<hash>} on disk.</li>
 * </ol>
 *
 * <p>Thread-safety: a non-empty result is cached; {@link #discover()} is
 * synchronized and returns the cached list immediately once it is set.
 */
public class MinecraftMusicLibrary {

    /**
     * Shared by every static method in this class; log lines carry the "[SMP]" tag.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Virtual path prefix of music entries in the asset index, with a trailing slash so only
     * entries inside this folder match. toDisplayName cuts exactly this many characters off the
     * front.
     */
    private static final String MUSIC_PREFIX = "minecraft/sounds/music/";

    /** Cached file list — populated by the first successful {@link #discover()} call. */
    private static List<File> cachedFiles = null;

    // -------------------------------------------------------------------------
    // Public API
    // -------------------------------------------------------------------------

    /**
     * Discovers all Minecraft music asset files. Non-empty results are cached.
     * Returns an empty list if the assets cannot be located or parsed.
     */
    public static synchronized List<File> discover() {
        // Only a non-empty list is ever cached, so after a failed or empty scan every call scans
        // again.
        if (cachedFiles != null) return cachedFiles;
        List<File> result = doDiscover();
        // An empty result is not stored, so a later call can still succeed once the assets can be
        // found.
        if (!result.isEmpty()) cachedFiles = result;
        return result;
    }

    /** Returns the last successfully-discovered file list without re-scanning. */
    public static List<File> getCachedFiles() {
        // Not synchronized; gives an empty list until some discover() call has found at least one
        // track.
        return cachedFiles != null ? cachedFiles : List.of();
    }

    // -------------------------------------------------------------------------
    // Implementation
    // -------------------------------------------------------------------------

    private static List<File> doDiscover() {
        try {
            Path assetsDir = findAssetsDir();
            if (assetsDir == null) {
                LOGGER.warn("[SMP] Minecraft assets directory not found — Minecraft Music playlist will be empty.");
                return List.of();
            }

            Path objectsDir = assetsDir.resolve("objects");
            Path indexes    = assetsDir.resolve("indexes");

            // Both are required: the index maps virtual paths to hashes and the objects folder
            // holds the files named by those hashes.
            if (!Files.isDirectory(indexes) || !Files.isDirectory(objectsDir)) {
                LOGGER.warn("[SMP] Minecraft assets/indexes or assets/objects not found — Minecraft Music playlist will be empty.");
                return List.of();
            }

            File indexFile = findIndexFile(indexes);
            if (indexFile == null) return List.of();

            JsonObject root;
            try (Reader r = Files.newBufferedReader(indexFile.toPath(), StandardCharsets.UTF_8)) {
                // Throws if the file is not a JSON object; the outer catch then turns this into an
                // empty list.
                root = JsonParser.parseReader(r).getAsJsonObject();
            }

            JsonObject objects = root.getAsJsonObject("objects");
            if (objects == null) return List.of();

            List<Map.Entry<String, File>> entries = new ArrayList<>();

            for (Map.Entry<String, JsonElement> entry : objects.entrySet()) {
                String virtualPath = entry.getKey();
                // Entries outside the music folder are ignored.
                if (!virtualPath.startsWith(MUSIC_PREFIX)) continue;

                // An entry without a string "hash" throws here and the whole scan returns empty.
                // Objects sit under their hash's first two characters, e.g. "ab12…" goes to
                // objects/ab/ab12….
                String hash = entry.getValue().getAsJsonObject().get("hash").getAsString();
                File file = objectsDir.resolve(hash.substring(0, 2)).resolve(hash).toFile();
                // Index entries whose object was never downloaded are skipped.
                if (!file.exists()) continue;

                String title = toDisplayName(virtualPath);
                // Keyed by the on-disk hash file name, which is what getTitle receives later. The
                // sort below reads these titles, so registration must come first.
                MusicDirectory.registerTitle(file.getName(), title);
                entries.add(Map.entry(virtualPath, file));
            }

            // Sort alphabetically by display title
            entries.sort(Comparator.comparing(e -> MusicDirectory.getTitle(e.getValue().getName())));

            List<File> result = new ArrayList<>();
            for (var e : entries) result.add(e.getValue());

            LOGGER.info("[SMP] Discovered {} Minecraft music track(s) from {}.", result.size(), indexFile.getName());
            return result;

        } catch (Exception e) {
            // Covers I/O, JSON parse and missing-field errors alike; discovery never throws to
            // callers.
            LOGGER.warn("[SMP] Failed to discover Minecraft music assets", e);
            return List.of();
        }
    }

    /**
     * Finds the asset-index JSON file to read.
     *
     * <ol>
     *   <li>If the {@code --assetIndex} launch argument is present, look for
     *       {@code indexes/<value>.json}.</li>
     *   <li>Otherwise pick the largest {@code *.json} in {@code indexes/}.</li>
     * </ol>
     */
    private static File findIndexFile(Path indexesDir) {
        String assetIndex = getLaunchArgument("--assetIndex");
        if (assetIndex != null) {
            File exact = indexesDir.resolve(assetIndex + ".json").toFile();
            // If the named index is missing, fall through to the size-based choice.
            if (exact.isFile()) return exact;
        }

        // Fallback: pick the largest JSON
        File[] candidates = indexesDir.toFile().listFiles(f -> f.getName().endsWith(".json"));
        // listFiles gives null when the path is not a directory or cannot be read.
        if (candidates == null || candidates.length == 0) return null;

        // orElseThrow cannot fire here because the array was checked non-empty.
        return Arrays.stream(candidates)
                .max(Comparator.comparingLong(File::length))
                .orElseThrow();
    }

    /**
     * Tries to locate the Minecraft assets root directory.
     *
     * <p>Search order:
     * <ol>
     *   <li>{@code --assetsDir} argument in {@code sun.java.command}.</li>
     *   <li>{@code minecraft.assetsDir} system property — manual override for non-standard setups.</li>
     *   <li>{@code Minecraft.getInstance().gameDirectory/assets}.</li>
     *   <li>OS-default {@code .minecraft/assets} — last resort.</li>
     * </ol>
     * Returns the first path that contains an {@code indexes/} subdirectory, or {@code null}
     * if nothing is found.
     */
    private static Path findAssetsDir() {
        // 1. --assetsDir launch argument
        String argAssets = getLaunchArgument("--assetsDir");
        if (argAssets != null) {
            Path p = Path.of(argAssets);
            // Each source is accepted only if it has an indexes/ subfolder; otherwise the next
            // source is tried.
            if (Files.isDirectory(p.resolve("indexes"))) {
                LOGGER.info("[SMP] Assets found via --assetsDir launch argument: {}", p);
                return p;
            }
        }

        // 2. Manual system-property override
        String prop = System.getProperty("minecraft.assetsDir");
        if (prop != null) {
            Path p = Path.of(prop);
            if (Files.isDirectory(p.resolve("indexes"))) {
                LOGGER.info("[SMP] Assets found via minecraft.assetsDir property: {}", p);
                return p;
            }
        }

        // 3. assets/ subfolder inside the game directory
        Path gameDirAssets = Minecraft.getInstance().gameDirectory.toPath().resolve("assets");
        // Needs the Minecraft client instance to exist when discovery runs.
        if (Files.isDirectory(gameDirAssets.resolve("indexes"))) {
            LOGGER.info("[SMP] Assets found in gameDirectory: {}", gameDirAssets);
            return gameDirAssets;
        }

        // 4. Standard OS-default .minecraft/assets
        Path mcDir = getDefaultMinecraftDir();
        if (mcDir != null) {
            Path p = mcDir.resolve("assets");
            if (Files.isDirectory(p.resolve("indexes"))) {
                LOGGER.info("[SMP] Assets found at OS default location: {}", p);
                return p;
            }
        }

        return null;
    }

    /**
     * Parses a single {@code --argName value} pair from the {@code sun.java.command}
     * system property. Returns {@code null} if the argument is absent.
     */
    private static String getLaunchArgument(String argName) {
        try {
            String cmd = System.getProperty("sun.java.command", "");
            // The trailing space stops a longer flag from matching as a prefix. Only the first
            // occurrence is used.
            int start = cmd.indexOf(argName + " ");
            if (start < 0) return null;
            // Advance past the arg name and the space separator.
            start += argName.length() + 1;
            // The value ends at the next " --" or end of string.
            int end = cmd.indexOf(" --", start);
            // Values run until " --", so spaces survive: in "Main --assetsDir /a b/assets
            // --assetIndex 17", "--assetsDir" yields "/a b/assets".
            String value = (end >= 0 ? cmd.substring(start, end) : cmd.substring(start)).trim();
            // A flag with no value counts as absent.
            return value.isEmpty() ? null : value;
        } catch (Exception e) {
            // Any parsing failure is treated as the argument being absent.
            return null;
        }
    }

    private static Path getDefaultMinecraftDir() {
        String os   = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String home = System.getProperty("user.home", "");
        if (os.contains("win")) {
            // APPDATA is preferred; the user-home path is used only when that variable is unset.
            String appData = System.getenv("APPDATA");
            return appData != null ? Path.of(appData, ".minecraft") : Path.of(home, "AppData", "Roaming", ".minecraft");
        } else if (os.contains("mac")) {
            return Path.of(home, "Library", "Application Support", "minecraft");
        } else {
            return Path.of(home, ".minecraft");
        }
    }

    /**
     * Converts a virtual asset path such as
     * {@code minecraft/sounds/music/game/alpha/sweden.ogg}
     * into a human-readable title like {@code "Sweden"}.
     */
    private static String toDisplayName(String virtualPath) {
        // Precondition: virtualPath starts with MUSIC_PREFIX, as guaranteed by the filter in
        // doDiscover.
        String rel = virtualPath.substring(MUSIC_PREFIX.length()); // game/alpha/sweden.ogg
        int dot = rel.lastIndexOf('.');                             // strip extension
        if (dot >= 0) rel = rel.substring(0, dot);                 // game/alpha/sweden
        int slash = rel.lastIndexOf('/');
        String name = slash >= 0 ? rel.substring(slash + 1) : rel; // sweden
        // Insert a space before any digit that immediately follows a letter, then
        // replace underscores with spaces, so e.g. "disc13" becomes "disc 13".
        name = name.replaceAll("([a-zA-Z])([0-9])", "$1 $2");
        // For example, "a_familiar_room" becomes "a familiar room" here and "creative3" becomes
        // "creative 3".
        name = name.replace('_', ' ');
        // Title-case every word
        String[] words = name.split(" ");
        StringBuilder sb = new StringBuilder();
        for (String w : words) {
            // Skips the empty pieces that consecutive spaces or underscores leave behind.
            if (!w.isEmpty()) {
                if (!sb.isEmpty()) sb.append(' ');
                // The rest of each word is lowercased, so "HAL4" ends up as "Hal 4".
                sb.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1).toLowerCase(Locale.ROOT));
            }
        }
        return sb.toString();
    }
}
