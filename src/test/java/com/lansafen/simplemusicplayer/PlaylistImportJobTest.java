/*
 * Runs PlaylistImporter end to end against a local HTTP server whose pages yt-dlp reads as
 * playlists. boot links the external tools, makes a 2-second sine mp3 with ffmpeg, writes three
 * HTML pages into a youtube.com folder, serves that folder's parent, and then opens the mod's
 * screen on its URL tab. enter types a URL and reports whether the screen offers Add or Import.
 * The tests poll the importer singleton's phase and its done and total counters, and each ends
 * with a click that resets it to IDLE.
 */
package com.lansafen.simplemusicplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lansafen.simplemusicplayer.PlaylistImporter.Phase;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 12: a playlist URL is imported track by track through yt-dlp into a new playlist. */
class PlaylistImportJobTest {

    static HttpServer server;
    /**
     * The importer is a singleton, so each test has to leave it in IDLE for the next.
     */
    static final PlaylistImporter imp = PlaylistImporter.getInstance();

    @BeforeAll
    static void boot() throws Exception {
        Client.boot(dir -> Client.linkTools());
        // yt-dlp lists the <audio> tags of a page as a playlist: ids <page>-1, <page>-2, ...
        Path site = Files.createDirectories(Files.createTempDirectory("smp-srv").resolve("youtube.com"));
        // The lavfi source writes a 2-second sine tone as the only real audio file on the site.
        Client.run("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "sine=duration=2",
                site.resolve("a.mp3").toString());
        // gone.mp3 is never written, so the second of the three entries fails to download.
        page(site, "pl", "My List", "a.mp3", "gone.mp3", "a.mp3");
        // Three entries give the cancel test time to press Cancel mid-download.
        page(site, "slow", "Slow", "a.mp3", "a.mp3", "a.mp3");
        // A page with no audio tags lists nothing.
        page(site, "empty", "Empty");
        // The parent folder is served, so every URL path starts with youtube.com.
        server = Client.serve(site.getParent());
        // The screen is opened once here, and both tests reuse its URL tab.
        Client.click(Client.widget("Music Player"));
        Client.click(Client.widget("URL"));
    }

    static void page(Path site, String name, String title, String... srcs) throws Exception {
        // The page title becomes the playlist's name, and each src becomes one entry.
        StringBuilder b = new StringBuilder("<html><head><title>" + title + "</title></head><body>");
        for (String s : srcs) b.append("<audio src=\"").append(s).append("\"></audio>");
        Files.writeString(site.resolve(name + ".html"), b + "</body></html>");
    }

    static String list(String name) {
        // The list= query is what makes the URL count as a playlist.
        return Client.url(server, "youtube.com/" + name + ".html?list=x");
    }

    /** Types url into the URL box and returns the action button's label. */
    static String enter(String url) {
        EditBox box = (EditBox) Client.screen().children().stream()
                .filter(c -> c instanceof EditBox).findFirst().orElseThrow();
        // The box still holds the previous URL, so it is cleared, focused and typed into, and a
        // frame is rendered so the button label follows the text.
        box.setValue("");
        Client.click(box);
        Client.type(url);
        Client.frame();
        // Exactly one of the two action labels is expected on screen.
        return Client.screen().children().stream()
                .map(c -> c instanceof AbstractWidget w ? w.getMessage().getString() : "")
                .filter(s -> s.equals("Add") || s.equals("Import")).findFirst().orElseThrow();
    }

    /**
     * Job 12: the entries are listed, downloaded one by one with progress (a failed one is
     * counted but left out), and a playlist of the downloaded tracks is made; a click resets.
     */
    @Test
    void playlistUrlDownloadsEachEntryIntoNewPlaylist() throws Exception {
        assertEquals("Import", enter(list("pl")));
        Client.click(Client.widget("Import"));
        Set<String> seen = new HashSet<>();
        // Every poll records phase and counters in a set, so the passing intermediate states can
        // be checked once DONE is reached.
        assertTrue(Client.waitFor(() -> {
            seen.add(imp.getPhase() + " " + imp.getDone() + "/" + imp.getTotal());
            return imp.getPhase() == Phase.DONE;
        }, 30000));
        // FETCHING 0/0 is the listing step; DOWNLOADING 1/3 shows the total is known before the
        // downloads run.
        assertTrue(seen.contains("FETCHING 0/0") && seen.contains("DOWNLOADING 1/3"), seen.toString());
        // The failed entry is still counted as done.
        assertEquals(3, imp.getDone());
        Path dir = Client.musicDir();
        // Each track's title is the playlist title followed by its position: "My List (1)".
        assertEquals("My List (1)", Files.readString(dir.resolve("pl-1.title")));
        assertFalse(new File(dir.toFile(), "pl-2.ogg").exists());
        Client.frame();
        File[] pls = dir.resolve("playlists").toFile().listFiles();
        assertEquals(1, pls.length);
        // The playlist file holds only the two entries that downloaded, as ogg files, under the
        // page's title.
        assertEquals(List.of("#PLAYLIST:My List", "pl-1.ogg", "pl-3.ogg"), Files.readAllLines(pls[0].toPath()));
        // Any click on the finished import returns the importer to IDLE.
        Client.click(100, 100);
        assertEquals(Phase.IDLE, imp.getPhase());
    }

    /**
     * Only youtube.com URLs with list= count as playlists; a list with no entries ends in error,
     * a cancelled import stops after the running track; both are reset by a click.
     */
    @Test
    void playlistCheckErrorAndCancel() throws Exception {
        // Only a youtube.com URL that carries list= offers Import: a plain watch URL, or a
        // youtu.be URL even with list=, offers Add.
        assertEquals("Add", enter("https://www.youtube.com/watch?v=abc"));
        assertEquals("Add", enter("https://youtu.be/abc?list=PL1"));
        assertEquals("Import", enter("https://www.youtube.com/watch?v=abc&list=PL1"));

        enter(list("empty"));
        Client.click(Client.widget("Import"));
        assertTrue(Client.waitFor(() -> imp.getPhase() == Phase.ERROR, 20000));
        assertEquals("No tracks found in playlist", imp.getError());
        Client.click(100, 100);
        assertEquals(Phase.IDLE, imp.getPhase());

        // The number of playlist files is taken first, because a cancelled import must not create
        // a playlist.
        int playlists = Client.musicDir().resolve("playlists").toFile().list().length;
        enter(list("slow"));
        Client.click(Client.widget("Import"));
        assertTrue(Client.waitFor(() -> imp.getPhase() == Phase.DOWNLOADING, 20000));
        Client.click(Client.widget("Cancel"));
        assertTrue(Client.waitFor(() -> imp.getPhase() == Phase.CANCELLED, 20000));
        // The import stopped before all three entries were done.
        assertTrue(imp.getDone() < imp.getTotal());
        assertEquals(playlists, Client.musicDir().resolve("playlists").toFile().list().length);
        Client.click(100, 100);
        assertEquals(Phase.IDLE, imp.getPhase());
    }
}
