/*
 * Tests the URL tab. boot puts a half-second lib.wav in the library. It then builds a served
 * folder holding a 2-second OGG, a 1-second WAV, and a 3-second sine MP3 and a 32x32 PNG made with
 * the ffmpeg command line. It also adds an HTML page that points at the MP3 and PNG through og
 * tags, and opens the URL tab. add clears the edit box, focuses it, types the URL and presses Add.
 * The first test walks through direct URLs, the tool prompt, the tool path and a 404; the second
 * checks a failed direct fetch.
 */
package com.lansafen.simplemusicplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConfirmScreen;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 11: the URL tab fetches one track, directly or through yt-dlp and ffmpeg. */
class UrlTrackJobTest {

    static HttpServer server;
    /**
     * One player instance is shared by both tests and by boot.
     */
    static final MusicPlayer mp = MusicPlayer.getInstance();

    @BeforeAll
    static void boot() throws Exception {
        // lib.wav is the only library track, the one the repeat check expects to play after the
        // URL track ends.
        Client.boot(g -> Client.wav(Client.musicDir(), "lib", 0.5));
        Path root = Files.createTempDirectory("smp-srv");
        Client.ogg(root, "tone", 2);
        Client.wav(root, "tone", 1);
        // -y overwrites any old output; lavfi's sine source gives a 3 s tone, and its colour
        // source with one frame gives a single red image.
        Client.run("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "sine=duration=3",
                root.resolve("song.mp3").toString());
        Client.run("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "color=red:s=32x32",
                "-frames:v", "1", root.resolve("art.png").toString());
        // The server starts before song.html is written because the page has to embed URLs
        // carrying the server's address.
        server = Client.serve(root);
        // yt-dlp's generic extractor reads og:video as the media (id "song") and og:image as the
        // thumbnail.
        Files.writeString(root.resolve("song.html"), "<html><head><meta property=\"og:title\" content=\"Two\">"
                + "<meta property=\"og:image\" content=\"" + Client.url(server, "art.png") + "\">"
                + "<meta property=\"og:video\" content=\"" + Client.url(server, "song.mp3") + "\"></head></html>");
        Client.click(Client.widget("Music Player"));
        Client.click(Client.widget("URL"));
    }

    /** Types url into the URL box and presses Add. */
    static void add(String url) {
        EditBox box = (EditBox) Client.screen().children().stream()
                .filter(c -> c instanceof EditBox).findFirst().orElseThrow();
        // Clearing first makes each call replace the previous URL instead of adding to it.
        box.setValue("");
        Client.click(box);
        Client.type(url);
        Client.click(Client.widget("Add"));
    }

    /**
     * Job 11: .ogg and .wav URLs play directly; another URL asks for the missing tools, then goes
     * through yt-dlp and ffmpeg to <id>.ogg, <id>.title and a preview, with its status shown, and
     * plays; a 404 shows an error that a click clears.
     */
    @Test
    void directUrlsPlayAndOtherUrlsDownloadThroughTools() throws Exception {
        // Repeat-one while no playlist entry has played yet: the URL track's end plays the first.
        mp.toggleRepeat();
        mp.toggleRepeat();
        add(Client.url(server, "tone.wav"));
        File lib = Client.musicDir().resolve("lib.wav").toFile();
        // The one-second URL track ends and the library's first track, lib.wav, plays; a third
        // toggle then moves repeat off that mode.
        assertTrue(Client.waitFor(() -> lib.equals(mp.getCurrentFile()) && mp.isPlaying(), 10000));
        mp.toggleRepeat();

        add(Client.url(server, "tone.ogg"));
        assertTrue(Client.waitFor(() -> mp.isPlaying() && Math.abs(mp.getDurationSeconds() - 2) < 0.1, 10000));
        add(Client.url(server, "tone.wav"));
        assertTrue(Client.waitFor(() -> mp.isPlaying() && Math.abs(mp.getDurationSeconds() - 1) < 0.1, 10000));
        // A directly played URL track has no current file.
        assertNull(mp.getCurrentFile());

        String page = Client.url(server, "song.html");
        add(page);
        // Without the tools, the page URL brings up a confirm screen; Cancel returns to the player
        // screen and leaves no status behind.
        assertTrue(Client.screen() instanceof ConfirmScreen);
        Client.click(Client.widget("Cancel"));
        assertTrue(Client.screen() instanceof MusicSelectionScreen);
        assertEquals("", mp.getUrlStatus());

        // Once the tools are linked, the same URL goes through without asking.
        Client.linkTools();
        add(page);
        File ogg = Client.musicDir().resolve("song.ogg").toFile();
        Set<String> statuses = new HashSet<>();
        // Every poll adds the status it sees, so the set collects each distinct status that was
        // shown along the way.
        assertTrue(Client.waitFor(() -> {
            statuses.add(mp.getUrlStatus());
            return ogg.equals(mp.getCurrentFile()) && mp.isPlaying();
        }, 20000));
        assertTrue(statuses.contains("Downloading audio..."), statuses.toString());
        // The og:video file name gives the id song, so the converted file is song.ogg, song.title
        // holds og:title, and previews/song.png comes from og:image.
        assertEquals("Two", Files.readString(Client.musicDir().resolve("song.title")));
        assertTrue(Files.exists(Client.musicDir().resolve("previews/song.png")));
        assertEquals(3, mp.getDurationSeconds(), 0.2);

        add(Client.url(server, "missing.mp3"));
        // A 404 on a URL that is not direct ends in this message, and Add becomes active again.
        assertTrue(Client.waitFor(() -> mp.getUrlStatus().equals("Could not get track info"), 10000));
        assertTrue(Client.widget("Add").active);
        // A click at (100, 100) clears the error status.
        Client.click(100, 100);
        assertEquals("", mp.getUrlStatus());
    }

    /** A failed direct fetch is shown as an error (the Add button is free again) and a click clears it. */
    @Test
    void failedDirectFetchShowsErrorThatAClickClears() throws Exception {
        add(Client.url(server, "missing.ogg"));
        try {
            // Any non-empty status together with an active Add counts as the error being shown; on
            // timeout the status becomes the failure message.
            assertTrue(Client.waitFor(() -> !mp.getUrlStatus().isEmpty() && Client.widget("Add").active, 10000),
                    mp.getUrlStatus());
            Client.click(100, 100);
            assertEquals("", mp.getUrlStatus());
        } finally {
            // finally stops the player even when an assertion fails.
            mp.stop();
        }
    }
}
