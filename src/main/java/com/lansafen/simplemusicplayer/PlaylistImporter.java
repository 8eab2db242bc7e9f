/*
 * Imports a YouTube playlist on a background thread into the music directory as <id>.ogg files,
 * each with a <id>.title text file, and moves thumbnails to the previews directory. start resets
 * progress and spawns a worker that locates yt-dlp and ffmpeg, lists tracks with a flat JSON dump,
 * then downloads them one at a time. The phase moves from FETCHING to DOWNLOADING and then to
 * DONE, CANCELLED or ERROR. Other threads poll the volatile accessors, and afterwards they collect
 * results with takeDownloaded and return to IDLE with reset.
 */
package com.lansafen.simplemusicplayer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;

/**
 * Downloads a full YouTube playlist into the music directory.
 *
 * Uses {@code yt-dlp --flat-playlist --dump-json} to get track IDs without
 * downloading audio, then downloads each track one by one via yt-dlp.
 * Singleton; progress is exposed through the accessors.
 */
public final class PlaylistImporter {

    private static final Logger LOGGER = LogUtils.getLogger();

    public enum Phase { IDLE, FETCHING, DOWNLOADING, DONE, CANCELLED, ERROR }

    /**
     * These fields are volatile because the worker thread writes them while other threads read
     * them through the accessors.
     */
    private volatile Phase  phase        = Phase.IDLE;
    private volatile int    done         = 0;
    private volatile int    total        = 0;
    private volatile String currentTitle = "";
    private volatile String playlistName = "YouTube Playlist";
    private volatile String errorMsg     = "";
    /**
     * The flag is checked per output line while fetching and between tracks, so a track download
     * already running is not interrupted.
     */
    private volatile boolean cancelReq   = false;
    /**
     * The list is synchronized because the worker appends to it while another thread may call
     * takeDownloaded.
     */
    private final List<File> downloadedFiles = Collections.synchronizedList(new ArrayList<>());

    private static final PlaylistImporter INSTANCE = new PlaylistImporter();
    public static PlaylistImporter getInstance() { return INSTANCE; }
    private PlaylistImporter() {}

    // ── Accessors ─────────────────────────────────────────────────────────────

    public Phase  getPhase()        { return phase; }
    public int    getDone()         { return done; }
    public int    getTotal()        { return total; }
    public String getCurrentTitle() { return currentTitle; }
    public String getPlaylistName() { return playlistName; }
    public String getError()        { return errorMsg; }

    /** Returns and clears the downloaded file list. */
    public List<File> takeDownloaded() {
        // Locking the list makes the copy and the clear atomic with respect to the worker's adds,
        // so no file is lost between them.
        synchronized (downloadedFiles) {
            List<File> copy = new ArrayList<>(downloadedFiles);
            downloadedFiles.clear();
            return copy;
        }
    }

    /** Reset to IDLE unless an import is running. */
    public void reset() {
        // This has no effect during an import. Otherwise it returns to IDLE and discards any files
        // not yet taken.
        if (phase == Phase.FETCHING || phase == Phase.DOWNLOADING) return;
        phase = Phase.IDLE;
        downloadedFiles.clear();
    }

    /** Request cancellation. The background thread checks this flag. */
    public void cancel() { cancelReq = true; }

    // ── Helpers ───────────────────────────────────────────────────────────────

    /** Returns true if the URL looks like a YouTube playlist URL. */
    public static boolean isPlaylistUrl(String url) {
        // This is a plain substring test: "youtube.com/watch?v=x&list=PL1" passes, while a
        // youtu.be link or a URL without "list=" fails.
        return url.contains("youtube.com") && url.contains("list=");
    }

    // ── Public API ────────────────────────────────────────────────────────────

    public void start(String playlistUrl) {
        // A second start while an import is running is ignored.
        if (phase == Phase.FETCHING || phase == Phase.DOWNLOADING) return;
        cancelReq    = false;
        phase        = Phase.FETCHING;
        done         = 0;
        total        = 0;
        currentTitle = "";
        playlistName = "YouTube Playlist";
        errorMsg     = "";
        downloadedFiles.clear();
        // Each import gets a fresh thread, which runs run().
        new Thread(() -> run(playlistUrl), "smp-playlist-import").start();
    }

    // ── Background worker ─────────────────────────────────────────────────────

    private void run(String playlistUrl) {
        try {
            // Progress callbacks are discarded, and a null path ends the import as ERROR.
            Path ytdlp = YtDlpManager.get(p -> {});
            if (ytdlp == null) { fail("yt-dlp unavailable"); return; }
            Path ffmpeg = FfmpegManager.get(p -> {});
            if (ffmpeg == null) { fail("ffmpeg unavailable"); return; }

            // 1. Fetch individual track URLs
            List<String[]> tracks = fetchTrackList(ytdlp, playlistUrl);
            // A cancel during fetching ends the import as CANCELLED, before any check for an empty
            // list.
            if (cancelReq) { phase = Phase.CANCELLED; return; }
            if (tracks.isEmpty()) { fail("No tracks found in playlist"); return; }

            total = tracks.size();
            phase = Phase.DOWNLOADING;

            File musicDir = MusicDirectory.getDirectory();

            // 2. Download each track
            for (String[] track : tracks) {
                // done counts attempted tracks, so after a cancel it shows how many were
                // processed.
                if (cancelReq) break;
                currentTitle = track[2]; // video title
                // track holds {url, id, title}, in the order fetchTrackList builds it.
                File f = downloadTrack(ytdlp, ffmpeg, track[0], track[1], track[2], musicDir);
                if (f != null) downloadedFiles.add(f);
                // done advances even when a track fails, so it reaches total even if some files
                // are missing.
                done++;
            }

            phase = cancelReq ? Phase.CANCELLED : Phase.DONE;

        } catch (Exception e) {
            LOGGER.error("Playlist import error", e);
            // Any unexpected exception becomes ERROR, carrying its message or "Unknown error".
            fail(e.getMessage() != null ? e.getMessage() : "Unknown error");
        }
    }

    /**
     * Fetches the playlist track list using {@code --flat-playlist --dump-json}.
     * Each entry becomes {@code String[]{ videoUrl, videoId, videoTitle }}.
     */
    private List<String[]> fetchTrackList(Path ytdlp, String playlistUrl) throws Exception {
        List<String[]> tracks = new ArrayList<>();
        ProcessBuilder pb = new ProcessBuilder(
                ytdlp.toString(),
                "--flat-playlist",
                "--dump-json",
                "--no-warnings",
                "--",                      // the URL is never parsed as an option
                playlistUrl);
        // stderr is discarded so it cannot fill a pipe and stall yt-dlp while only stdout is read.
        pb.redirectError(ProcessBuilder.Redirect.DISCARD);
        Process proc = pb.start();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(proc.getInputStream()))) {
            String line;
            while ((line = r.readLine()) != null) {
                // Killing the process on cancel ends the read loop, and the waitFor below then
                // returns promptly.
                if (cancelReq) { proc.destroyForcibly(); break; }
                try {
                    JsonObject obj = JsonParser.parseString(line).getAsJsonObject();
                    // Every line may carry the playlist title, and the last non-null one wins.
                    if (obj.has("playlist_title") && !obj.get("playlist_title").isJsonNull()) {
                        playlistName = obj.get("playlist_title").getAsString();
                    }
                    String id    = obj.has("id")    ? obj.get("id").getAsString()    : "";
                    // A missing title falls back to the video id.
                    String title = obj.has("title") ? obj.get("title").getAsString() : id;
                    String url = obj.has("url") ? obj.get("url").getAsString() : "";
                    if (url.isEmpty() && !id.isEmpty())
                        url = "https://www.youtube.com/watch?v=" + id;
                    // Entries without an id are dropped, because the id names the output files.
                    if (!url.isEmpty() && !id.isEmpty())
                        tracks.add(new String[]{ url, id, title });
                } catch (Exception ignored) {
                    // Skip unparseable lines
                }
            }
        }
        // The exit code is ignored, so a failed listing shows up only as an empty list ("No tracks
        // found").
        proc.waitFor();
        return tracks;
    }

    /**
     * Downloads a single track via yt-dlp and moves its thumbnail to the
     * previews directory.  Returns the output OGG file on success, null on failure.
     */
    private File downloadTrack(Path ytdlp, Path ffmpeg,
                               String trackUrl, String videoId, String videoTitle,
                               File musicDir) {
        try {
            File audioFile = new File(musicDir, videoId + ".ogg");
            File titleFile = new File(musicDir, videoId + ".title");

            // An existing <id>.ogg is reused without downloading, and only a missing .title file
            // is filled in.
            if (audioFile.exists()) {
                if (!titleFile.exists()) Files.writeString(titleFile.toPath(), videoTitle);
                return audioFile;
            }

            Path ytdlpAbs = ytdlp.toAbsolutePath();
            Path ffmpegAbs = ffmpeg.toAbsolutePath();

            // The ffprobe name is derived from ffmpeg's filename, so ffmpeg.exe is checked as
            // ffprobe.exe in the same folder.
            LOGGER.info("yt-dlp: {} | ffmpeg: {} | ffprobe exists: {}",
                    ytdlpAbs, ffmpegAbs,
                    Files.exists(ffmpegAbs.getParent().resolve(
                            ffmpegAbs.getFileName().toString().replace("ffmpeg", "ffprobe"))));

            // The output template uses the video id, and with the working directory set to
            // musicDir the audio lands at exactly the audioFile path checked below.
            ProcessBuilder pb = new ProcessBuilder(
                    ytdlpAbs.toString(),
                    "-x", "--audio-format", "vorbis", "--audio-quality", "3",
                    "--write-thumbnail", "--convert-thumbnails", "png",
                    "--no-warnings",
                    "--no-playlist",
                    "-o", videoId + ".%(ext)s",
                    "--",                      // the URL is never parsed as an option
                    trackUrl);
            pb.directory(musicDir);

            String toolsPath = ffmpegAbs.getParent().toString();
            // This prepends ffmpeg's folder to PATH so yt-dlp finds the tools: "/usr/bin" becomes
            // "<tools>:/usr/bin". If PATH is absent, merge sets it to the folder alone.
            pb.environment().merge("PATH", toolsPath, (old, add) -> add + File.pathSeparator + old);

            // Drain stdout+stderr so the process doesn't block; log on failure
            pb.redirectErrorStream(true);
            Process proc = pb.start();
            StringBuilder ytdlpOut = new StringBuilder();
            // Output is read to the end before waitFor, so the merged stream cannot fill and block
            // the process.
            try (BufferedReader br = new BufferedReader(new InputStreamReader(proc.getInputStream()))) {
                String line;
                while ((line = br.readLine()) != null) ytdlpOut.append(line).append('\n');
            }
            int exitCode = proc.waitFor();
            // Success is judged by the .ogg existing, not by the exit code.
            if (!audioFile.exists()) {
                LOGGER.error("yt-dlp did not produce {}.ogg (exit {}): {}",
                        videoId, exitCode, ytdlpOut.toString().trim());
                // Clean up any partial files
                File[] leftovers = musicDir.listFiles(
                        (dir, name) -> name.startsWith(videoId + ".") && !name.equals(videoId + ".title"));
                if (leftovers != null) for (File lf : leftovers) //noinspection ResultOfMethodCallIgnored
                    lf.delete();
                return null;
            }

            Files.writeString(titleFile.toPath(), videoTitle);

            File pngInMusic = new File(musicDir, videoId + ".png");
            // A thumbnail that fails to move is only logged, and the audio is still returned.
            if (pngInMusic.exists()) {
                try {
                    Files.move(pngInMusic.toPath(),
                            new File(MusicDirectory.getPreviewsDirectory(), videoId + ".png").toPath(),
                            StandardCopyOption.REPLACE_EXISTING);
                } catch (Exception e) {
                    LOGGER.warn("Could not move thumbnail for {}", videoId, e);
                }
            }

            return audioFile;

        } catch (Exception e) {
            LOGGER.error("Track download failed for {} ({})", videoId, trackUrl, e);
            return null;
        }
    }

    /**
     * errorMsg is written before phase, so a thread that reads phase as ERROR also sees the
     * message.
     */
    private void fail(String msg) {
        errorMsg = msg;
        phase    = Phase.ERROR;
    }
}
