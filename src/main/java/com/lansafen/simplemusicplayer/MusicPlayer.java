/*
 * Plays local or downloaded OGG and WAV tracks through one OpenAL source by streaming decoded PCM
 * into a ring of sixteen buffers. A play call first stops the old track and bumps urlGeneration,
 * then starts a loader thread; the loader builds a decoder and installs it under audioLock only if
 * the generation still matches, and setupOpenAL then primes the buffers, starts the source and
 * makes sure the streaming thread is running. The streaming thread refills drained buffers every
 * 30 ms and caches the position, while update, called from the game tick, reapplies gain and moves
 * through the playlist once the source has run dry. URLs ending in .ogg or .wav are fetched
 * directly; all others go through yt-dlp and ffmpeg into the music directory and are then played
 * as files on the game thread. Each OpenAL call here is made while holding audioLock.
 */
package com.lansafen.simplemusicplayer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.lansafen.simplemusicplayer.audio.AudioDecoder;
import com.lansafen.simplemusicplayer.audio.OggDecoder;
import com.lansafen.simplemusicplayer.audio.WavDecoder;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.locks.ReentrantLock;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.sounds.SoundSource;

import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;
import org.lwjgl.stb.STBVorbis;
import org.lwjgl.stb.STBVorbisInfo;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;

/**
 * Singleton audio engine.
 * Exceptions are logged via SLF4J; the full stack trace goes to the game log file.
 */
public class MusicPlayer {

    private static final Logger LOGGER = LogUtils.getLogger();

    private static final MusicPlayer INSTANCE = new MusicPlayer();

    /**
     * Up to sixteen buffers of BUFFER_SAMPLES each are queued at once, so at 44100 Hz about 16 ×
     * 8192 = 131072 samples, roughly 2.97 s, sit ahead of the playhead. updatePosition assumes
     * every queued buffer holds exactly BUFFER_SAMPLES.
     */
    private static final int NUM_BUFFERS = 16;
    private static final int BUFFER_SAMPLES = 8192;
    private static final long STREAM_INTERVAL_MS = 30;

    /**
     * A value of -1 means no source exists, and every method that touches OpenAL checks for it
     * first.
     */
    private int alSource = -1;
    private final int[] alBuffers = new int[NUM_BUFFERS];
    /**
     * This field is volatile so getDurationSeconds can read it without taking audioLock.
     */
    private volatile AudioDecoder decoder = null;
    private final ReentrantLock audioLock = new ReentrantLock();

    private Thread audioThread;
    /**
     * The streaming thread writes this field and the GUI reads it; seek also sets it at once so
     * the UI shows the target before the audio catches up.
     */
    private volatile float cachedPositionFraction = 0f;
    private volatile long positionCachedAtNanos = 0;
    /**
     * A value of -1 means no seek is pending. setupOpenAL reads and clears it once per installed
     * decoder.
     */
    private volatile float pendingSeekFraction = -1f;

    // ── State ──────────────────────────────────────────────────────────────────
    private volatile boolean playing = false;
    private volatile String urlStatus = "";
    private volatile String urlTrackTitle = "";
    private volatile String urlThumbnailUrl = "";
    private volatile String urlDownloadedId = "";
    /**
     * This is a one-shot flag that is set after a download or library change and cleared by
     * pollNewFileReady.
     */
    private volatile boolean newFileReady = false;
    /**
     * stop and invalidate increment this counter. Each loader captures it at its start and drops
     * its result if the value has changed by the time it would publish.
     */
    private volatile int urlGeneration = 0;
    private volatile boolean loading = false;
    private volatile boolean paused = false;
    private float speed = 1.0f;
    private float volume = 1.0f;
    /**
     * The starting value of -1 ensures the first comparison in update differs from any gain that
     * effectiveGain can return.
     */
    private float lastAppliedGain = -1f;
    private boolean muted = false;
    private File currentFile = null;

    /**
     * The map is keyed by absolute path and shared between the duration-scan thread and callers of
     * getDurationOf, which is why it is concurrent.
     */
    private static final Map<String, Float> DURATION_CACHE = new ConcurrentHashMap<>();

    private final List<File> playlist = new ArrayList<>();
    /**
     * The index stays at -1 until a track from the playlist is chosen; playOrResume and
     * advancePlaylist clamp it into range when they use it.
     */
    private int playlistIndex = -1;
    private boolean shuffle = false;
    private int repeatMode = 0; // 0=off, 1=all, 2=one

    public static MusicPlayer getInstance() { return INSTANCE; }
    private MusicPlayer() {}

    public void play(File file) {
        // stop runs before the file check, so a missing file still ends the current track and
        // leaves the player stopped.
        stop();
        if (file == null || !file.exists()) return;

        loading = true;
        currentFile = file;
        PlayerState.markDirty();

        // indexOf relies on File.equals, so the playlist index only follows when the path matches
        // an entry exactly; otherwise it keeps its old value.
        int idx = playlist.indexOf(file);
        if (idx >= 0) playlistIndex = idx;

        // The generation is captured after stop's increment, so any later stop or play makes this
        // loader close its decoder instead of installing it.
        int gen = urlGeneration;
        Thread t = new Thread(() -> loadFile(file, gen), "music-loader");
        t.setDaemon(true);
        t.start();
    }

    public void play(String url) {
        stop();
        if (url == null || url.isBlank()) return;

        // urlGeneration already incremented by stop(); the loaders capture it
        urlStatus = "Loading...";

        Thread t = new Thread(() -> {
            try {
                // The decision rests on the raw string's ending and is case-sensitive, so ".OGG"
                // or an extension followed by a query string takes the yt-dlp path.
                if (url.endsWith(".ogg") || url.endsWith(".wav")) {
                    loadDirectUrl(url);
                } else {
                    downloadAndPlayViaYtDlp(url);
                }
            } catch (Exception e) {
                LOGGER.error("Failed to play url", e);
                urlStatus = "Error: " + e.getMessage();
            }
        }, "music-url-loader");
        t.setDaemon(true);
        t.start();
    }

    public void stop() {
        // The counter is bumped before cleanup, so a loader that reaches installDecoder afterwards
        // already sees a mismatch and discards its decoder.
        urlGeneration++;
        cleanup();
        playing = false;
        paused = false;
        loading = false;
        currentFile = null;
        cachedPositionFraction = 0f;
        urlStatus = "";
        urlTrackTitle = "";
        urlThumbnailUrl = "";
        urlDownloadedId = "";
    }

    public void pause() {
        audioLock.lock();
        try {
            // This does nothing unless a track is actively playing; resume below mirrors the same
            // guard.
            if (!playing || paused || alSource == -1) return;
            AL10.alSourcePause(alSource);
            paused = true;
        } finally { audioLock.unlock(); }
    }

    public void resume() {
        audioLock.lock();
        try {
            if (!playing || !paused || alSource == -1) return;
            AL10.alSourcePlay(alSource);
            paused = false;
        } finally { audioLock.unlock(); }
    }

    /**
     * paused is read without the lock, and pause and resume recheck their own preconditions under
     * it.
     */
    public void togglePause() { if (paused) resume(); else pause(); }

    // ── Loading ────────────────────────────────────────────────────────────────

    private void loadFile(File file, int generation) {
        try {
            // The whole file is read into memory. A lowercase name ending in ".wav" selects
            // WavDecoder, and every other name is decoded as Ogg.
            byte[] bytes = Files.readAllBytes(file.toPath());
            String n = file.getName().toLowerCase();
            AudioDecoder dec = n.endsWith(".wav")
                    ? new WavDecoder(bytes)
                    : new OggDecoder(bytes, file.getName(), BUFFER_SAMPLES);
            installDecoder(dec, generation);
        } catch (Exception e) {
            LOGGER.error("Failed to load file", e);
        } finally {
            // loading is cleared even when decoding fails or the decoder is discarded for a stale
            // generation.
            loading = false;
        }
    }

    private void loadDirectUrl(String url) throws Exception {
        // The generation is captured on the url-loader thread after play's stop, and
        // installDecoder checks it again once the download finishes.
        int gen = urlGeneration;
        urlStatus = "Downloading...";
        byte[] bytes;
        // The whole response body is held in memory before decoding starts.
        try (InputStream in = URI.create(url).toURL().openStream()) { bytes = in.readAllBytes(); }
        urlStatus = "";
        AudioDecoder dec = url.endsWith(".wav")
                ? new WavDecoder(bytes)
                : new OggDecoder(bytes, url, BUFFER_SAMPLES);
        installDecoder(dec, gen);
    }

    private void installDecoder(AudioDecoder dec, int gen) {
        audioLock.lock();
        try {
            // The generation check and the swap happen under the same lock that cleanup uses, so a
            // stop cannot slip in between them. A stale decoder is closed here because nothing
            // else owns it.
            if (gen != urlGeneration) { dec.close(); return; }
            decoder = dec;
            setupOpenAL();
        } finally { audioLock.unlock(); }
    }

    // ── OpenAL setup ───────────────────────────────────────────────────────────

    private void setupOpenAL() {
        // The caller holds audioLock. Each of the sixteen buffers is queued only if fillAlBuffer
        // returns true, so a very short track may start with fewer.
        alSource = AL10.alGenSources();
        AL10.alGenBuffers(alBuffers);

        // A source that is relative and sits at the origin plays at the listener, so the player's
        // movement in the world does not pan or attenuate the music.
        AL10.alSourcei(alSource, AL10.AL_SOURCE_RELATIVE, AL10.AL_TRUE);
        AL10.alSource3f(alSource, AL10.AL_POSITION, 0f, 0f, 0f);

        int format = alFormat();
        for (int buf : alBuffers) {
            if (decoder.fillAlBuffer(buf, format, BUFFER_SAMPLES))
                AL10.alSourceQueueBuffers(alSource, buf);
        }

        // Gain and pitch are set before alSourcePlay so the first samples already use the current
        // volume and speed.
        applyGain();
        AL10.alSourcef(alSource, AL10.AL_PITCH, speed);
        AL10.alSourcePlay(alSource);
        playing = true;
        paused = false;
        ensureAudioThread();
        // A pending fraction of exactly 0 counts as no seek and shows the toast instead. seek
        // re-enters audioLock, which works because the lock is reentrant.
        float seekTo = pendingSeekFraction;
        pendingSeekFraction = -1f;
        if (seekTo > 0f) seek(seekTo);
        else triggerToast();
    }

    /**
     * One channel maps to 16-bit mono, and any other count maps to 16-bit stereo.
     */
    private int alFormat() {
        return decoder.channels() == 1 ? AL10.AL_FORMAT_MONO16 : AL10.AL_FORMAT_STEREO16;
    }

    private void triggerToast() {
        String current = currentFile != null
                ? MusicDirectory.getTitle(currentFile.getName())
                : urlTrackTitle;
        String next = "";
        // The next title is predicted only for sequential playback. For example, at index 4 of 5
        // entries, repeat-all shows entry 0 and repeat-off shows nothing.
        if (!playlist.isEmpty() && repeatMode != 2 && !shuffle) {
            int ni = playlistIndex + 1;
            if (ni < playlist.size())
                next = MusicDirectory.getTitle(playlist.get(ni).getName());
            else if (repeatMode == 1)
                next = MusicDirectory.getTitle(playlist.get(0).getName());
        }
        TrackToast.show(current, next);
    }

    // ── Audio streaming thread ─────────────────────────────────────────────────

    private void ensureAudioThread() {
        // A single daemon thread serves every track and is recreated only if it has died.
        if (audioThread != null && audioThread.isAlive()) return;
        audioThread = new Thread(this::audioLoop, "smp-audio");
        audioThread.setDaemon(true);
        audioThread.start();
    }

    private void audioLoop() {
        while (true) {
            try {
                audioLock.lock();
                try {
                    // The lock is released before the sleep so the game thread's tryLock in update
                    // can get in between chunks.
                    streamChunk();
                } finally {
                    audioLock.unlock();
                }
                Thread.sleep(STREAM_INTERVAL_MS);
            } catch (InterruptedException e) {
                // An interrupt ends the thread. Any other exception is logged and the loop keeps
                // running.
                return;
            } catch (Exception e) {
                LOGGER.error("Audio streaming error", e);
            }
        }
    }

    private void streamChunk() {
        if (!playing || paused || alSource == -1 || decoder == null) return;

        int processed = AL10.alGetSourcei(alSource, AL10.AL_BUFFERS_PROCESSED);
        int format = alFormat();

        // Every processed buffer is refilled. When the decoder returns false at the end of the
        // track, the buffer stays unqueued, so the queue drains to zero.
        while (processed-- > 0) {
            int buf = AL10.alSourceUnqueueBuffers(alSource);
            if (decoder.fillAlBuffer(buf, format, BUFFER_SAMPLES))
                AL10.alSourceQueueBuffers(alSource, buf);
        }

        int state = AL10.alGetSourcei(alSource, AL10.AL_SOURCE_STATE);
        // This restarts the source after an underrun, where it stopped because refills lagged but
        // buffers remain queued. A stop with an empty queue is left for update to treat as the end
        // of the track.
        if (state == AL10.AL_STOPPED && AL10.alGetSourcei(alSource, AL10.AL_BUFFERS_QUEUED) > 0)
            AL10.alSourcePlay(alSource);

        updatePosition();
    }

    // ── Main-thread tick ───────────────────────────────────────────────────────

    public void update() {
        // tryLock keeps the game thread from blocking on the streaming thread or a seek; a skipped
        // tick is simply retried on the next one.
        if (!audioLock.tryLock()) return;
        try {
            if (!playing || paused || alSource == -1) return;
            // Gain is recomputed every tick so changes to the game's master or music sliders take
            // effect during playback.
            if (effectiveGain() != lastAppliedGain) applyGain();
            int state = AL10.alGetSourcei(alSource, AL10.AL_SOURCE_STATE);
            // A stopped source with nothing queued means the decoder is exhausted, which counts as
            // the end of the track.
            if (state == AL10.AL_STOPPED && AL10.alGetSourcei(alSource, AL10.AL_BUFFERS_QUEUED) == 0)
                onTrackFinished();
        } finally { audioLock.unlock(); }
    }

    private void updatePosition() {
        int queued = AL10.alGetSourcei(alSource, AL10.AL_BUFFERS_QUEUED);
        int offset = AL10.alGetSourcei(alSource, AL11.AL_SAMPLE_OFFSET);
        // Played samples equal decoded samples minus the queued buffers plus the offset into the
        // current buffer. For example, 100000 decoded with 10 queued gives 100000 − 81920 + 3000 =
        // 21080 when the offset is 3000.
        long played = decoder.samplesDecoded() - (long) queued * BUFFER_SAMPLES + offset;
        if (decoder.totalSamples() > 0)
            cachedPositionFraction = (float) played / decoder.totalSamples();
        positionCachedAtNanos = System.nanoTime();
    }

    private void onTrackFinished() {
        // This runs under update's lock, and cleanup re-enters it. Any following play starts new
        // loader threads rather than loading inline.
        cleanup();
        playing = false;
        paused = false;
        if (!playlist.isEmpty()) advancePlaylist();
    }

    private void advancePlaylist() {
        // Repeat-one restarts the same entry, an index of -1 or past the end clamped into range as
        // in playOrResume; with repeat off, running past the last entry stops playback.
        if (repeatMode == 2) { play(playlist.get(Math.max(0, Math.min(playlistIndex, playlist.size() - 1)))); return; }
        if (shuffle) {
            // Shuffle draws a uniform index, which can repeat the current entry.
            playlistIndex = ThreadLocalRandom.current().nextInt(playlist.size());
            play(playlist.get(playlistIndex));
            return;
        }
        // With 5 entries at index 4, the index becomes 5. Repeat-all wraps it to 0, while
        // repeat-off returns and leaves it at 5, which playOrResume later clamps to 4.
        playlistIndex++;
        if (playlistIndex >= playlist.size()) {
            if (repeatMode == 1) playlistIndex = 0;
            else return;
        }
        play(playlist.get(playlistIndex));
    }

    public void playNext() {
        if (playlist.isEmpty()) return;

        if (shuffle) {
            playlistIndex = ThreadLocalRandom.current().nextInt(playlist.size());
        } else {
            // playNext wraps around regardless of repeat mode, and an index of -1 becomes 0.
            playlistIndex = (playlistIndex + 1) % playlist.size();
        }
        play(playlist.get(playlistIndex));
    }

    public void playPrevious() {
        if (playlist.isEmpty()) return;

        // Stays on the first entry instead of wrapping; an index past the end of a shorter new
        // playlist goes to its last entry.
        playlistIndex = Math.max(0, Math.min(playlistIndex, playlist.size()) - 1);
        play(playlist.get(playlistIndex));
    }

    public void playAtIndex(int idx) {
        // An out-of-range index is ignored and leaves the current track playing.
        if (idx < 0 || idx >= playlist.size()) return;
        playlistIndex = idx;
        play(playlist.get(idx));
    }

    public void setPlaylist(List<File> files) {
        // The entries are copied into the player's own list. The index moves only if the current
        // file is in the new list, so it may point past the end until another method clamps it.
        playlist.clear();
        playlist.addAll(files);
        if (currentFile != null) {
            int idx = playlist.indexOf(currentFile);
            if (idx >= 0) playlistIndex = idx;
        }
    }

    // ── Cleanup ────────────────────────────────────────────────────────────────

    private void cleanup() {
        audioLock.lock();
        try {
            // The source is stopped and deleted before its buffers, because OpenAL does not delete
            // buffers that are still queued on a source.
            if (alSource != -1) {
                AL10.alSourceStop(alSource);
                AL10.alDeleteSources(alSource);
                AL10.alDeleteBuffers(alBuffers);
                alSource = -1;
            }
            if (decoder != null) {
                decoder.close();
                decoder = null;
            }
        } finally { audioLock.unlock(); }
    }

    private boolean isGenerationValid(int generation) {
        return generation == urlGeneration;
    }

    /**
     * The status is set only while the generation that started the request is still current.
     */
    private void setUrlStatus(int generation) {
        if (isGenerationValid(generation)) {
            urlStatus = "Downloading audio...";
        }
    }

    private void downloadAndPlayViaYtDlp(String url) {
        // This runs on the url-loader thread. Every status write is gated on the captured
        // generation so a superseded request cannot overwrite a newer one's status.
        int gen = urlGeneration;
        try {
            Path ytdlp = YtDlpManager.get(s -> {
                if (isGenerationValid(gen)) urlStatus = s;
            });
            if (ytdlp == null && isGenerationValid(gen)) urlStatus = "Error: yt-dlp unavailable";
            // This returns both when the tool is missing and when a newer request has taken over
            // during its setup.
            if (ytdlp == null || !isGenerationValid(gen)) return;

            Path ffmpeg = FfmpegManager.get(s -> {
                if (isGenerationValid(gen)) urlStatus = s;
            });
            if (ffmpeg == null && isGenerationValid(gen)) urlStatus = "Error: ffmpeg unavailable";
            if (ffmpeg == null || !isGenerationValid(gen)) return;

            if (isGenerationValid(gen)) urlStatus = "Fetching track info...";
            String videoId = "", videoTitle = "", thumbUrl = "";
            // "--" keeps the url from being read as a yt-dlp option
            ProcessBuilder metaPb = new ProcessBuilder(
                    ytdlp.toAbsolutePath().toString(),
                    "--dump-json", "--no-playlist", "--no-warnings", "--", url
            );
            // stderr is discarded so it cannot fill an unread pipe and stall the process. Only the
            // first stdout line is parsed as JSON.
            metaPb.redirectError(ProcessBuilder.Redirect.DISCARD);
            Process metaProc = metaPb.start();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(metaProc.getInputStream()))) {
                String line = r.readLine();
                if (line != null) {
                    JsonObject obj = JsonParser.parseString(line).getAsJsonObject();
                    videoId    = obj.has("id")        ? obj.get("id").getAsString()        : "";
                    // A missing title falls back to the video id.
                    videoTitle = obj.has("title")     ? obj.get("title").getAsString()     : videoId;
                    thumbUrl   = obj.has("thumbnail") ? obj.get("thumbnail").getAsString() : "";
                }
            }
            metaProc.waitFor();
            if (!isGenerationValid(gen)) return;
            // An empty id means no metadata line arrived or it had no id, so nothing is
            // downloaded.
            if (videoId.isEmpty()) { urlStatus = "Could not get track info"; return; }

            urlTrackTitle      = videoTitle;
            urlThumbnailUrl    = thumbUrl;
            urlDownloadedId    = videoId;
            urlStatus          = "Downloading audio...";

            File musicDir  = MusicDirectory.getDirectory();
            // Downloads are cached by id, so an existing <id>.ogg skips yt-dlp entirely.
            File audioFile = new File(musicDir, videoId + ".ogg");

            if (!audioFile.exists()) {
                Path ytdlpAbs  = ytdlp.toAbsolutePath();
                Path ffmpegAbs = ffmpeg.toAbsolutePath();
                // The output template is relative to the music directory set below, so the audio
                // lands at audioFile and the PNG thumbnail beside it under the same id.
                ProcessBuilder pb = new ProcessBuilder(
                        ytdlpAbs.toString(),
                        "-x", "--audio-format", "vorbis", "--audio-quality", "3",
                        "--write-thumbnail", "--convert-thumbnails", "png",
                        "--no-warnings", "--no-playlist",
                        "-o", videoId + ".%(ext)s",
                        "--", url
                );
                pb.directory(musicDir);
                // Prepend the ffmpeg directory so yt-dlp's subprocess finds ffmpeg/ffprobe
                String toolsPath = ffmpegAbs.getParent().toString();
                // If PATH is absent it becomes the tools directory alone; otherwise the tools
                // directory is prepended, turning "/usr/bin" into "<toolsDir>:/usr/bin" on Unix.
                pb.environment().merge("PATH", toolsPath, (old, v) -> v + File.pathSeparator + old);
                // Merged stderr keeps both streams drained through one reader and goes into the
                // log if the download fails.
                pb.redirectErrorStream(true);
                Process proc = pb.start();
                StringBuilder ytdlpOut = new StringBuilder();
                try (BufferedReader br = new BufferedReader(new InputStreamReader(proc.getInputStream()))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        ytdlpOut.append(line).append('\n');
                        // The generation is checked after each output line, and a superseded
                        // download kills the process at once.
                        if (!isGenerationValid(gen)) { proc.destroyForcibly(); return; }
                    }
                }
                int exitCode = proc.waitFor();
                if (!isGenerationValid(gen)) return;
                // Success is judged by whether the .ogg file exists, not by the exit code.
                if (!audioFile.exists()) {
                    LOGGER.error("yt-dlp did not produce {}.ogg (exit {}): {}",
                            videoId, exitCode, ytdlpOut.toString().trim());
                    urlStatus = "Download failed";
                    return;
                }
            }
            if (!isGenerationValid(gen)) return;

            // A .title sidecar stores the display title next to the audio. A failure to move the
            // thumbnail only logs a warning.
            Files.writeString(new File(musicDir, videoId + ".title").toPath(), videoTitle);
            File pngInMusic = new File(musicDir, videoId + ".png");
            if (pngInMusic.exists()) {
                try {
                    Files.move(pngInMusic.toPath(),
                            new File(MusicDirectory.getPreviewsDirectory(), videoId + ".png").toPath(),
                            StandardCopyOption.REPLACE_EXISTING);
                } catch (Exception e) {
                    LOGGER.warn("Could not move thumbnail for {}", videoId, e);
                }
            }
            if (!isGenerationValid(gen)) return;

            urlStatus = "";
            MusicDirectory.invalidateAudioFilesCache();
            // Clearing the directory cache and raising newFileReady lets the GUI pick up the new
            // file.
            newFileReady = true;
            // play must run on the game thread. The generation is checked again because a stop may
            // arrive before the task runs, and play itself bumps the generation for any older
            // loaders.
            Minecraft.getInstance().execute(() -> {
                if (isGenerationValid(gen)) {
                    play(audioFile);
                }
            });

        } catch (Exception e) {
            LOGGER.error("yt-dlp download failed for {}", url, e);
            if (isGenerationValid(gen)) {
                // The status is written only if this request is still current, so an error from a
                // superseded download stays silent.
                urlStatus = "Error: " + e.getMessage();
            }
        }
    }

    // ── Volume / Speed / Seek ──────────────────────────────────────────────────

    public void setVolume(float vol) {
        // Volume is clamped to 0–1. applyGain takes the lock and returns early when there is no
        // source.
        volume = Math.max(0f, Math.min(1f, vol));
        applyGain();
        PlayerState.markDirty();
    }

    private float effectiveGain() {
        // With mute off, volume is multiplied by the master and music sliders when the config
        // option is enabled; for example, 0.8 × 0.5 × 0.5 gives 0.2.
        if (muted) return 0f;
        float gain = volume;
        if (Config.RESPECT_MUSIC_VOLUME.get()) {
            Options options = Minecraft.getInstance().options;
            gain *= options.getSoundSourceVolume(SoundSource.MASTER)
                    * options.getSoundSourceVolume(SoundSource.MUSIC);
        }
        return gain;
    }

    private void applyGain() {
        audioLock.lock();
        try {
            if (alSource == -1) return;
            float gain = effectiveGain();
            AL10.alSourcef(alSource, AL10.AL_GAIN, gain);
            // Recording the applied value lets update skip the OpenAL call while nothing has
            // changed.
            lastAppliedGain = gain;
        } finally { audioLock.unlock(); }
    }

    public void setSpeed(float s) {
        // Speed is clamped to 0.25–3.0 and applied as AL_PITCH, so pitch changes along with tempo.
        speed = Math.max(0.25f, Math.min(3.0f, s));
        audioLock.lock();
        try {
            if (alSource != -1) AL10.alSourcef(alSource, AL10.AL_PITCH, speed);
        } finally { audioLock.unlock(); }
        PlayerState.markDirty();
    }

    public void seek(float fraction) {
        fraction = Math.max(0f, Math.min(1f, fraction));
        // The cached fraction is updated even when there is no source, so the UI reflects the
        // request immediately.
        cachedPositionFraction = fraction;

        audioLock.lock();
        try {
            if (alSource == -1 || decoder == null || decoder.totalSamples() <= 0) return;

            // For example, 0.5 of 2646000 total samples targets sample 1323000.
            long targetSample = (long)(fraction * decoder.totalSamples());

            // The source is stopped and every buffer unqueued before the decoder moves, so no
            // audio from before the seek plays afterwards. If seekTo throws, the source stays
            // stopped with an empty queue.
            AL10.alSourceStop(alSource);
            int queued = AL10.alGetSourcei(alSource, AL10.AL_BUFFERS_QUEUED);
            while (queued-- > 0) AL10.alSourceUnqueueBuffers(alSource);

            try {
                decoder.seekTo(targetSample);
            } catch (Exception e) {
                LOGGER.error("Seek failed", e);
                return;
            }

            int format = alFormat();
            for (int buf : alBuffers) {
                if (decoder.fillAlBuffer(buf, format, BUFFER_SAMPLES))
                    AL10.alSourceQueueBuffers(alSource, buf);
            }

            // While paused the buffers are queued but the source stays stopped until resume plays
            // it.
            if (!paused) AL10.alSourcePlay(alSource);
        } finally { audioLock.unlock(); }
    }

    /**
     * This is static and acts on the singleton.
     */
    public static void toggleMute(boolean mute) {
        INSTANCE.muted = mute;
        INSTANCE.applyGain();
        PlayerState.markDirty();
    }

    public void playOrResume() {
        // This makes one control cycle through three cases: paused resumes, stopped starts the
        // clamped playlist entry (index -1 becomes 0), and playing pauses.
        if (paused) {
            resume();
            return;
        }

        if (!playing) {
            if (!playlist.isEmpty()) {
                int idx = Math.max(0, Math.min(playlistIndex, playlist.size() - 1));
                play(playlist.get(idx));
            }
            return;
        }

        pause();
    }

    public void toggleShuffle() {
        shuffle = !shuffle;
        PlayerState.markDirty();
    }

    public void toggleRepeat() {
        // The mode cycles off → all → one → off.
        repeatMode = (repeatMode + 1) % 3;
        PlayerState.markDirty();
    }

    void restoreSettings(float vol, boolean mute, boolean shuf, int repeat, float spd) {
        // These values are clamped like the setters, but no OpenAL call is made and nothing is
        // marked dirty; setupOpenAL applies speed and gain when the next track starts.
        volume = Math.max(0f, Math.min(1f, vol));
        muted = mute;
        shuffle = shuf;
        // floorMod keeps negative input in range, so -1 becomes 2.
        repeatMode = Math.floorMod(repeat, 3);
        speed = Math.max(0.25f, Math.min(3.0f, spd));
    }

    // ── Public getters ─────────────────────────────────────────────────────────

    public float getVolume() { return volume; }
    public boolean isMuted() { return muted; }
    public boolean isShuffle() { return shuffle; }
    /**
     * This returns true for both repeat-all and repeat-one.
     */
    public boolean isRepeat() { return repeatMode > 0; }

    public int getRepeatMode() { return repeatMode; }
    /**
     * The view is read-only but backed by the live list, so it reflects later setPlaylist calls.
     */
    public List<File> getPlaylist() { return Collections.unmodifiableList(playlist); }
    public int getCurrentIndex() { return playlistIndex; }
    public boolean isPlaying() { return playing; }
    public boolean isLoading() { return loading; }  // volatile → visible to GUI immediately
    public boolean isPaused()  { return paused;  }
    public float getSpeed() { return speed; }

    public File getCurrentFile() { return currentFile; }
    public float getPositionFraction() { return cachedPositionFraction; }

    public float getDurationSeconds() {
        // The decoder is read once into a local so a concurrent cleanup cannot null it between the
        // check and the division. Without a decoder the result is 0.
        AudioDecoder d = decoder;
        return (d != null && d.sampleRate() > 0)
                ? (float) d.totalSamples() / d.sampleRate() : 0f;
    }

    /**
     * For example, 0.25 of a 200 s track gives 50 s.
     */
    public float getPositionSeconds() { return getPositionFraction() * getDurationSeconds(); }

    public String getUrlStatus()              { return urlStatus; }
    public String getUrlThumbnailUrl()        { return urlThumbnailUrl; }
    public String getUrlDownloadedId()        { return urlDownloadedId; }
    public boolean pollNewFileReady() {
        // Reading the flag clears it, so each ready signal is reported once.
        boolean v = newFileReady; newFileReady = false; return v;
    }
    /** Call whenever the music directory changes on disk (e.g. file deleted) to invalidate caches. */
    public void signalLibraryChanged() { newFileReady = true; }

    // ── Duration ───────────────────────────────────────────────────────────────

    public static float getDurationOf(File f) {
        // The result is 0 until the scan has stored this file or when it could not be read.
        return DURATION_CACHE.getOrDefault(f.getAbsolutePath(), 0f);
    }

    public static void preloadDurationsAsync(List<File> files) {
        // Files already in the cache are skipped, and no thread is started when nothing is left.
        List<File> todo = files.stream()
                .filter(f -> !DURATION_CACHE.containsKey(f.getAbsolutePath()))
                .toList();
        if (todo.isEmpty()) return;
        Thread t = new Thread(() -> {
            for (File f : todo) DURATION_CACHE.put(f.getAbsolutePath(), readDuration(f));
        }, "smp-duration-scan");
        t.start();
    }

    private static float readDuration(File f) {
        // Any exception while reading maps to a duration of 0.
        String n = f.getName().toLowerCase(Locale.ROOT);
        try {
            return n.endsWith(".wav") ? readWavDuration(f) : readOggDuration(f);
        } catch (Exception e) { return 0f; }
    }

    private static float readWavDuration(File f) throws Exception {
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            // This reads the little-endian byte-rate field at offset 28 of a canonical RIFF header
            // and treats everything past byte 44 as sample data. For example, 1764044 bytes at
            // 176400 bytes/s gives 10 s.
            raf.seek(28);
            byte[] b = new byte[4];
            raf.read(b);
            int byteRate = (b[0] & 0xFF) | ((b[1] & 0xFF) << 8) | ((b[2] & 0xFF) << 16) | ((b[3] & 0xFF) << 24);
            return byteRate > 0 ? (float)(f.length() - 44) / byteRate : 0f;
        }
    }

    private static float readOggDuration(File f) throws Exception {
        byte[] bytes = Files.readAllBytes(f.toPath());
        // The bytes are copied into native memory for stb_vorbis, and the finally block frees that
        // memory on every path, including a failed open.
        ByteBuffer buf = MemoryUtil.memAlloc(bytes.length);
        buf.put(bytes).flip();
        try (MemoryStack s = MemoryStack.stackPush()) {
            long v = STBVorbis.stb_vorbis_open_memory(buf, s.mallocInt(1), null);
            if (v == 0) return 0f;
            int samples = STBVorbis.stb_vorbis_stream_length_in_samples(v);
            STBVorbisInfo info = STBVorbisInfo.malloc(s);
            STBVorbis.stb_vorbis_get_info(v, info);
            // For example, 441000 samples at 44100 Hz gives 10 s, and a sample rate of 0 yields 0.
            float dur = info.sample_rate() > 0 ? (float) samples / info.sample_rate() : 0f;
            STBVorbis.stb_vorbis_close(v);
            return dur;
        } finally { MemoryUtil.memFree(buf); }
    }

    public String getCurrentTrackName() {
        // A local file's title takes precedence; otherwise the title from the last URL's metadata
        // is returned.
        if (currentFile != null) return MusicDirectory.getTitle(currentFile.getName());
        return urlTrackTitle;
    }

    /**
     * Called after the sound engine is (re)loaded. The source and buffers died with the old
     * context, so their names are only forgotten, never passed to OpenAL again. Bumping the
     * generation makes a load still running for the old context drop its decoder. The player is
     * left stopped; playlist, index and settings stay.
     */
    public void invalidate() {
        urlGeneration++;
        audioLock.lock();
        try {
            // currentFile is not cleared, so getCurrentFile and getCurrentTrackName still report
            // the old track.
            alSource = -1;
            if (decoder != null) {
                decoder.close();
                decoder = null;
            }
            playing = false;
            paused = false;
            loading = false;
        } finally { audioLock.unlock(); }
    }

    public void setPendingSeek(float fraction) {
        // The fraction is clamped to 0–1 and consumed by the next setupOpenAL, which treats
        // exactly 0 as no seek.
        pendingSeekFraction = Math.max(0f, Math.min(1f, fraction));
    }
    public String getUrlTrackTitle() { return urlTrackTitle; }
}
