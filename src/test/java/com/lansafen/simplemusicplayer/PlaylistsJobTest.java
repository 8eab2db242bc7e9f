/*
 * Drives the player screen through a playlist's whole life with simulated clicks, typing and
 * drags, and checks the playlist files on disk and the player's queue after each step. boot writes
 * three one-second WAV tracks and a one-colour icon into playlist_icons before launch, then opens
 * the player screen. The single test relies on that state and on the fixed 640x360 layout given in
 * the constants, so every coordinate assumes those rows. The helpers read the queue from the
 * MusicPlayer singleton, find a playlist file by its name prefix, and open a playlist's context
 * menu with a right-button press and release.
 */
package com.lansafen.simplemusicplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandinClient;

/** Job 7: playlists made, filled, ordered, customised, renamed and deleted in the player screen. */
class PlaylistsJobTest {

    // Player screen at 640x360: track rows at y 76 + 40i, their menu dots at x 390; sidebar rows
    // at y 74 + 28i (Favourites, Minecraft Music, then the user's playlists).
    static final int ROW0 = 76, DOTS = 390, PL2 = 130;

    @BeforeAll
    static void boot() throws Exception {
        // The lambda runs against the game directory before launch, so the tracks and the icon are
        // already in the music folder when the mod first scans it.
        Client.boot(dir -> {
            Path music = dir.resolve("simplemusicplayer");
            for (String s : new String[] {"a", "b", "c"}) Client.wav(music, s, 1);
            BufferedImage icon = new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB);
            // All 100 pixels of the 10x10 image get the same opaque colour, which the test later
            // expects to find where the icon is drawn in the sidebar.
            for (int i = 0; i < 100; i++) icon.setRGB(i % 10, i / 10, 0xFF00FF00);
            ImageIO.write(icon, "png", Files.createDirectories(music.resolve("playlist_icons"))
                    .resolve("green.png").toFile());
        });
        Client.click(Client.widget("Music Player"));
    }

    @Test
    void createFillReorderCustomiseRenameAndDeletePlaylist() throws Exception {
        // The create button is painted at the sidebar's top, not covered by its background.
        var create = Client.widget("+ Playlist");
        // Frame pixels are twice GUI coordinates, so the button at GUI (x, y) is sampled at (2x +
        // 6, 2y + 6), a little inside its corner; the alpha bits are ORed in so the comparison is
        // with an opaque ARGB value.
        assertTrue(Client.frame().getRGB(2 * create.getX() + 6, 2 * create.getY() + 6)
                != (0xFF000000 | MusicTheme.panelBgDeep()));
        Client.click(create);
        Client.type("Mix");
        Client.key(257);
        assertInstanceOf(MusicSelectionScreen.class, Client.screen());
        // The file is found by the lowercased name and an underscore at the start of its file
        // name; orElseThrow fails the test if the playlist wrote no file.
        Path file = playlistFile("mix_");
        // Add a and b to Mix through the row menu's "Add to"; c goes into a new playlist.
        for (int i = 0; i < 3; i++) {
            // Rows sit 40 apart: row 0 at y 76, row 1 at 116, row 2 at 156.
            int y = ROW0 + 40 * i;
            Client.click(DOTS, y);
            Client.click(400, y + 27);
            // For a and b the submenu entry 27 below the row puts the track in Mix; for c the
            // entry 43 below creates a new playlist and leaves its name prompt open for the typing
            // after the loop.
            Client.click(320, y + (i < 2 ? 27 : 43));
        }
        Client.type("Other");
        Client.key(257);
        // A playlist file is a header line carrying the name, then one file name per track.
        assertEquals(List.of("#PLAYLIST:Other", "c.wav"), Files.readAllLines(playlistFile("other_")));
        // Track c in row 2 (y 156) is then added to Mix through the same menu, so Mix ends with a,
        // b and c in the order they were added.
        Client.click(DOTS, ROW0 + 80);
        Client.click(400, ROW0 + 107);
        Client.click(320, ROW0 + 107);
        assertEquals(List.of("#PLAYLIST:Mix", "a.wav", "b.wav", "c.wav"), Files.readAllLines(file));

        // The first user playlist is the third sidebar row, 74 + 28 * 2 = 130; clicking it loads
        // it into the player's queue.
        Client.click(50, PL2);
        assertEquals(List.of("a.wav", "b.wav", "c.wav"), queue());
        // Drag a below c, then remove b (third item of the row menu in a playlist).
        StandinClient.mousePress(200, ROW0, 0);
        // The drag ends at y 165, below row 2 at 156, which moves a from the top to the end of the
        // queue.
        StandinClient.mouseDrag(200, 165, 0, 0, 89);
        StandinClient.mouseRelease(200, 165, 0);
        assertEquals(List.of("b.wav", "c.wav", "a.wav"), queue());
        Client.click(DOTS, ROW0);
        // Removing b rewrites the file straight away, keeping the new order c, a.
        Client.click(400, ROW0 + 43);
        assertEquals(List.of("#PLAYLIST:Mix", "c.wav", "a.wav"), Files.readAllLines(file));

        // Customise: colour 3366CC from the picker's presets, then the icon in the grid's cell 1.
        menu(0);
        Client.click(Client.widget("Pick colour"));
        assertInstanceOf(ColorPickerScreen.class, Client.screen());
        Client.click(239, 198);
        Client.click(Client.widget("Done"));
        Client.click(236, 202);
        Client.click(Client.widget("Save"));
        assertTrue(Files.readAllLines(file).containsAll(List.of("#COLOR:3366CC", "#ICON:green.png")));
        // The icon can take a while to appear, so the frame is polled for up to 10 s until the
        // pixel at (34, 260) shows the icon's colour; the colour swatch is then checked at x 17 on
        // the same row.
        assertTrue(Client.waitFor(() -> Client.frame().getRGB(34, 2 * PL2) == 0xFF00FF00, 10000));
        assertEquals(0xFF3366CC, Client.frame().getRGB(17, 2 * PL2));

        menu(1);
        // The key is pressed three times, once for each character of the current name "Mix",
        // before "Chill" is typed; the file keeps its path while its header line changes.
        for (int i = 0; i < 3; i++) Client.key(259);
        Client.type("Chill");
        Client.key(257);
        assertEquals("#PLAYLIST:Chill", Files.readAllLines(file).get(0));

        menu(2);
        Client.click(Client.widget("Delete Playlist"));
        assertFalse(Files.exists(file));
        // Deleting the playlist removes both the file and the in-memory entry held by
        // PlaylistManager.
        assertTrue(PlaylistManager.getAll().stream().noneMatch(p -> p.name.equals("Chill")));
    }

    /** Right-clicks the first user playlist and picks item i of its menu. */
    private static void menu(int i) {
        // Button 1 is the right button. Menu item i is at y 141 + 16i: item 0 at 141, item 1 at
        // 157, item 2 at 173.
        StandinClient.mousePress(50, PL2, 1);
        StandinClient.mouseRelease(50, PL2, 1);
        Client.click(80, PL2 + 11 + 16 * i);
    }

    private static List<String> queue() {
        // Reduces the player's queue to bare file names, so the order can be compared with a plain
        // list.
        return MusicPlayer.getInstance().getPlaylist().stream().map(File::getName).toList();
    }

    private static Path playlistFile(String prefix) throws Exception {
        // try-with-resources closes the directory stream that Files.list opens.
        try (var s = Files.list(Client.musicDir().resolve("playlists"))) {
            return s.filter(p -> p.getFileName().toString().startsWith(prefix)).findFirst().orElseThrow();
        }
    }
}
