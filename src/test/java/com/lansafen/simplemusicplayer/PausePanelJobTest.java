/*
 * Drives the pause-screen panel at a 640x360 GUI through synthetic mouse, wheel and key input,
 * then checks MusicPlayer state and the pixels of rendered frames. boot fills the music folder
 * with twelve tracks, two more than the list's ten rows, so scrolling can be tested. Both tests
 * start from pauseAndPlayFirst, which enters a world, opens the pause screen and clicks the first
 * row. count samples one GUI row of a 2x frame and is used to find accent-coloured pixels.
 */
package com.lansafen.simplemusicplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandinClient;

/** Job 16: the mod's panel on the left of the pause screen. */
class PausePanelJobTest {

    // Panel at 640x360: x 5..217; seek groove x 13..209 at y 117; controls centred on y 134
    // (play at x 111, next 137); list rows at y 179 + 14r; scrollbar x 213; volume row y 339.
    static final MusicPlayer MP = MusicPlayer.getInstance();

    @BeforeAll
    static void boot() throws Exception {
        Client.boot(dir -> {
            // Track "a" is 60 seconds long, so a half-way seek lands at 30 s, well inside it.
            Client.ogg(dir.resolve("simplemusicplayer"), "a", 60);
            // The loop runs from 'b' to 'l' inclusive and writes eleven one-second wavs, giving
            // twelve tracks in all; concatenating with "" turns each char into a file name.
            for (char c = 'b'; c <= 'l'; c++) Client.wav(dir.resolve("simplemusicplayer"), "" + c, 1);
        });
    }

    /** A world with the pause screen open and the first track playing from a click on its row. */
    static void pauseAndPlayFirst() throws Exception {
        StandinClient.enterWorld();
        // Key 256 in the world brings up the pause screen that carries the panel.
        Client.key(256);
        // Per the geometry above, y 179 is the first list row (179 + 14 × 0).
        Client.click(60, 179);
        // Playback starts asynchronously, so the state is polled for up to ten seconds rather than
        // read once.
        assertTrue(Client.waitFor(() -> MP.isPlaying() && MP.getCurrentIndex() == 0, 10000));
    }

    @Test
    void panelControlsPlaybackVolumeListAndOpensThePlayer() throws Exception {
        pauseAndPlayFirst();
        assertInstanceOf(PausePanelInput.class, Client.screen());
        // The title area from x 96 to 200 on row 33 must contain at least one accent pixel.
        assertTrue(count(Client.frame(), 96, 200, 33, Config.getAccent()) > 0, "title in accent");

        // x 111 is the middle of the groove, since (13 + 209) / 2 = 111; the press alone must not
        // move the position, and the seek is applied on release.
        StandinClient.mousePress(111, 119, 0);
        assertTrue(MP.getPositionFraction() < 0.1f, "no seek before release");
        StandinClient.mouseRelease(111, 119, 0);
        assertEquals(0.5f, MP.getPositionFraction(), 0.05f);

        // The play button at (111, 134) toggles pause, so two clicks must return to playing.
        Client.click(111, 134);
        assertTrue(MP.isPaused());
        Client.click(111, 134);
        assertFalse(MP.isPaused());
        // The star at (202, 96) acts on the current track, a.ogg.
        Client.click(202, 96);
        assertTrue(StarredTracks.isStarred("a.ogg"));
        Client.click(137, 134);
        assertEquals(1, MP.getCurrentIndex());

        // The "?" button paints the help strip, which is detected by its colour at (200, 10).
        Client.click(Client.widget("?"));
        assertEquals(0xFF5588FF, Client.frame().getRGB(200, 10));
        // The same key first closes the help strip and leaves the panel screen open.
        Client.key(256);
        assertInstanceOf(PausePanelInput.class, Client.screen());
        assertTrue(Client.frame().getRGB(200, 10) != 0xFF5588FF, "help closed");

        // The volume slider starts at x 27, and its width leaves room for the "100%" label plus a
        // 4-unit gap: if the label were 24 wide, volW would be 154 and the click would land at x
        // 104.
        int volX = 27, volW = 182 - Minecraft.getInstance().font.width("100%") - 4;
        Client.click(volX + volW / 2.0, 339);
        assertEquals(0.5f, MP.getVolume(), 0.01f);
        // One wheel notch up over the slider raises the volume by 0.05, from 0.5 to 0.55.
        StandinClient.scroll(volX + 10, 339, 1);
        assertEquals(0.55f, MP.getVolume(), 0.01f);

        // Twelve tracks, ten rows: one wheel notch shows from the second, the scrollbar the third.
        StandinClient.scroll(60, 200, -1);
        // After one notch the top row holds index 1, so the same click now plays the second track.
        Client.click(60, 179);
        assertEquals(1, MP.getCurrentIndex());
        // Dragging the scrollbar 160 units down goes past the end; with twelve tracks and ten rows
        // the view stops at an offset of two rows, so the top row becomes index 2.
        StandinClient.mousePress(213, 180, 0);
        StandinClient.mouseDrag(213, 340, 0, 0, 160);
        StandinClient.mouseRelease(213, 340, 0);
        Client.click(60, 179);
        assertEquals(2, MP.getCurrentIndex());

        // The character keys toggle shuffle and mute on the panel without leaving the pause
        // screen.
        Client.key('S');
        assertTrue(MP.isShuffle());
        Client.key('M');
        assertTrue(MP.isMuted());
        assertInstanceOf(PausePanelInput.class, Client.screen());

        // The button at (203, 164) leaves the panel for the full player screen.
        Client.click(203, 164);
        assertInstanceOf(MusicSelectionScreen.class, Client.screen());
    }

    /** Issue: half way through a track, the seek groove must be painted about half full. */
    @Test
    void seekGrooveIsHalfFilledHalfWayThroughATrack() throws Exception {
        pauseAndPlayFirst();
        // A click at the groove's middle seeks to 30 s of the 60-second track.
        Client.click(111, 119);
        // From GUI x 13 to 209 there are 196 units, which is 392 device pixels; half filled means
        // about 196 accent pixels, give or take 20.
        int filled = count(Client.frame(), 13, 209, 119, Config.getAccent());
        assertEquals(196, filled, 20, "accent pixels on the groove's row (of 392)");
    }

    /** Pixels of colour rgb on GUI row y between GUI x0 and x1, at the frame's 2x scale. */
    static int count(BufferedImage img, int x0, int x1, int y, int rgb) {
        int n = 0;
        // Only the odd device row 2y+1 is read, and x runs from 2·x0 inclusive to 2·x1 exclusive,
        // so 2·(x1 − x0) pixels are compared by exact ARGB.
        for (int x = 2 * x0; x < 2 * x1; x++) n += img.getRGB(x, 2 * y + 1) == rgb ? 1 : 0;
        return n;
    }
}
