/*
 * Exercises DownloadUtil.download and DownloadToast against a local HTTP server. boot fills
 * 300,000 bytes from a Random with a fixed seed, so the content is the same on every run, and
 * serves them as yt-dlp from a temporary root. The first test downloads and watches the toast from
 * inside the status callback. The second drives the toast directly while a listener records
 * whether clicks were cancelled. The third reaches a tool download through the URL tab with ffmpeg
 * removed. toastShown samples one pixel of the toast's stripe.
 */
package com.lansafen.simplemusicplayer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.gui.components.EditBox;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.ScreenEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandinClient;

/** Job 13: tool downloads into <dir>/tools with progress on the download toast. */
class ToolDownloadJobTest {

    static HttpServer server;
    static Path tools;
    /**
     * The same bytes are served by boot and compared with the downloaded file in the first test.
     */
    static byte[] bin = new byte[300_000];

    @BeforeAll
    static void boot() throws Exception {
        Client.boot();
        Path root = Files.createTempDirectory("smp-srv");
        new Random(7).nextBytes(bin);
        Files.write(root.resolve("yt-dlp"), bin);
        server = Client.serve(root);
        tools = Client.musicDir().resolve("tools");
    }

    /** The toast's accent stripe, read from a frame of the title screen (GUI scale 2). */
    static boolean toastShown() {
        // The mask drops the alpha bits, so only RGB is compared.
        return (Client.frame().getRGB(9, 664) & 0xFFFFFF) == 0xBBAA00;
    }

    /**
     * Job 13: a download arrives whole with its progress on the toast, which is cleared at the
     * end; a missing file (404) is reported and leaves no file.
     */
    @Test
    void downloadShowsProgressOnToastAndFailuresLeaveNoFile() throws Exception {
        Path dest = tools.resolve("yt-dlp");
        List<String> statuses = new ArrayList<>();
        AtomicBoolean seen = new AtomicBoolean();
        // As the two calls show, download returns false when it succeeds and true when it fails.
        // The callback runs on each status, so checking the toast from inside it catches the toast
        // while the download runs; after download returns the toast is already cleared.
        assertFalse(DownloadUtil.download(Client.url(server, "yt-dlp"), dest, "yt-dlp", s -> {
            statuses.add(s);
            if (toastShown()) seen.set(true);
        }));
        assertArrayEquals(bin, Files.readAllBytes(dest));
        assertEquals("Downloading yt-dlp... 100%", statuses.getLast());
        assertTrue(statuses.size() > 1 && seen.get(), statuses.toString());
        assertFalse(toastShown());
        assertFalse(Files.exists(tools.resolve("yt-dlp.part")));

        Path gone = tools.resolve("ffmpeg.zip");
        // missing.zip does not exist on the server, so the fetch fails and nothing is left at the
        // destination or at its .part name.
        assertTrue(DownloadUtil.download(Client.url(server, "missing.zip"), gone, "ffmpeg", s -> {}));
        assertFalse(Files.exists(gone) || Files.exists(tools.resolve("ffmpeg.zip.part")));
    }

    /**
     * The toast shows a status and hides on clear; a click on its × (cancelled for the screen)
     * hides it for the rest of that activity, until a new status follows a clear.
     */
    @Test
    void toastCrossDismissesUntilNewActivityAfterClear() {
        AtomicBoolean taken = new AtomicBoolean();
        // At LOWEST priority, with cancelled events still delivered, the listener runs after the
        // others and records whether each mouse press ended up cancelled.
        StandinClient.gameBus().addListener(EventPriority.LOWEST, true,
                ScreenEvent.MouseButtonPressed.Pre.class, e -> taken.set(e.isCanceled()));
        String s = "Downloading ffmpeg... 5%";
        DownloadToast.setStatus(s);
        assertTrue(toastShown());
        // The × sits at the right end of the toast: x 4 + width - 16 .. 4 + width, y 324 .. 340.
        double crossX = 4 + (5 + 2 + Client.mc().font.width(s) + 14 + 5) - 6;
        Client.click(crossX, 332);
        assertTrue(taken.get());
        assertFalse(toastShown());
        DownloadToast.setStatus("Downloading ffmpeg... 50%");
        // After the cross is used, a new status in the same activity stays hidden; only clear
        // followed by a new status shows the toast again.
        assertFalse(toastShown());
        DownloadToast.clear();
        DownloadToast.setStatus("Converting a (1/1)...");
        assertTrue(toastShown());
        DownloadToast.clear();
        assertFalse(toastShown());
        Client.click(crossX, 332);
        // With no toast shown, a click on the same spot is not cancelled, so it reaches the
        // screen.
        assertFalse(taken.get());
    }

    /** A tool download that fails for a track URL shows as an error in the URL tab. */
    @Test
    void failedToolDownloadForTrackUrlShowsError() throws Exception {
        // yt-dlp is there and ffmpeg is not, which is never downloaded on Linux: get() fails at once.
        Client.linkTools();
        // Deleting ffmpeg and ffprobe after linkTools leaves only yt-dlp in the tools folder.
        Files.delete(tools.resolve("ffmpeg"));
        Files.delete(tools.resolve("ffprobe"));
        MusicPlayer mp = MusicPlayer.getInstance();
        Client.click(Client.widget("Music Player"));
        Client.click(Client.widget("URL"));
        Client.click(Client.screen().children().stream().filter(c -> c instanceof EditBox)
                .map(c -> (EditBox) c).findFirst().orElseThrow());
        Client.type(Client.url(server, "song.mp3"));
        Client.click(Client.widget("Add"));
        Client.click(Client.widget("Download & Play"));
        try {
            // Waits until Add is active again, meaning the fetch has ended; if it times out, the
            // current status is shown as the failure message.
            assertTrue(Client.waitFor(() -> Client.widget("Add").active, 10000), mp.getUrlStatus());
            assertEquals("Error: ffmpeg unavailable", mp.getUrlStatus());
        } finally {
            // finally stops the player and leaves the screen even when an assertion fails.
            mp.stop();
            Client.click(Client.widget("Back"));
        }
    }
}
