/*
 * Checks the "Now playing" toast with toastPosition set to BOTTOM_RIGHT in the config written
 * before launch. The test enters a world, opens a screen and starts playback from it, then waits
 * 3.5 s before closing it. The toast's three lines are then read from the frame at the bottom
 * right and looked for at the top left. Finding the toast after the wait shows its 3 s time did
 * not run out while the screen was open.
 */
package com.lansafen.simplemusicplayer;

import static com.lansafen.simplemusicplayer.PausePanelJobTest.count;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandinClient;

/** Job 19: the "Now playing" toast, in the configured corner and held while a screen is open. */
class TrackToastJobTest {

    @BeforeAll
    static void boot() throws Exception {
        Client.boot(dir -> {
            Client.wav(dir.resolve("simplemusicplayer"), "a", 10);
            Client.wav(dir.resolve("simplemusicplayer"), "b", 10);
            Files.createDirectories(dir.resolve("config"));
            Files.writeString(dir.resolve("config/simplemusicplayer-client.toml"), "toastPosition = \"BOTTOM_RIGHT\"\n");
        });
    }

    @Test
    void toastShowsTrackAndNextInItsCornerAndWaitsWhileAScreenIsOpen() throws Exception {
        StandinClient.enterWorld();
        Client.key(256);
        // This click on the screen opened by the key starts playback, as the wait on isPlaying
        // confirms.
        Client.click(60, 179);
        MusicPlayer mp = MusicPlayer.getInstance();
        assertTrue(Client.waitFor(mp::isPlaying, 10000));
        Client.waitFor(() -> false, 3500); // past the toast's 3 s, with the pause screen open
        Client.key(256);

        // Bottom right, 170 x 41 at (466, 315): header, title and "Next: b" lines.
        BufferedImage img = Client.frame();
        // Each toast line is looked for as pixels of its own colour within the toast's x span, on
        // rows 324, 335 and 346 inside the 315..356 box.
        assertTrue(count(img, 471, 630, 324, 0xFF5588FF) > 0, "Now playing");
        assertTrue(count(img, 471, 630, 335, 0xFFFFFFFF) > 0, "a");
        assertTrue(count(img, 471, 630, 346, 0xFF888888) > 0, "Next: b");
        // No header colour on the top-left row shows the default corner was not used.
        assertEquals(0, count(img, 4, 174, 13, 0xFF5588FF), "nothing top left");
    }
}
