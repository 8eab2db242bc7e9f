/*
 * Tests the quick HUD that is drawn while the grave key is held in a world, judging it by pixels
 * in captured frames and by player state. boot writes two 20-second WAVs, enters a world and sends
 * key 256 twice; after that the tests expect bare sky at the sampled pixels. Before each test,
 * reset releases the grave key, stops the player and restores full volume. This is needed because
 * MP is one shared singleton, and state would otherwise leak from one test into the next. The
 * pixel counting comes from PausePanelJobTest.count.
 */
package com.lansafen.simplemusicplayer;

import static com.lansafen.simplemusicplayer.PausePanelJobTest.count;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.StandinClient;

/** Job 18: holding ` in a world shows the quick HUD, whose keys steer the player while held. */
class QuickHudJobTest {

    // The HUD at the top left (x 4..214): 63 high with no track, 92 with one; with a track the
    // status is on row y 14, the progress bar on 36, the volume bar on 58 and key hints on 75.
    static final int SKY = 0xFF7BA4D9, GRAVE = 96, UP = 265, DOWN = 264, RIGHT = 262, LEFT = 263;
    /**
     * Every test works on this same instance, so anything reset does not clear carries over
     * between tests.
     */
    static final MusicPlayer MP = MusicPlayer.getInstance();

    @BeforeAll
    static void boot() throws Exception {
        Client.boot(dir -> {
            Client.wav(dir.resolve("simplemusicplayer"), "a", 20);
            Client.wav(dir.resolve("simplemusicplayer"), "b", 20);
        });
        StandinClient.enterWorld();
        Client.key(256);
        Client.key(256);
    }

    @BeforeEach
    void reset() {
        // Releasing first hides the HUD even if the previous test ended with the key still held.
        StandinClient.keyRelease(GRAVE, 0, 0);
        MP.stop();
        MP.setVolume(1f);
    }

    @Test
    void holdingGraveShowsHudAndItsKeysSteerThePlayer() throws Exception {
        // Frame pixels are twice GUI units. A HUD 63 high covers frame rows up to 126, so row 120
        // is covered and row 180 stays sky. Once a track plays the HUD grows to 92 (frame 184),
        // and row 180 is covered too.
        assertEquals(SKY, Client.frame().getRGB(200, 120));
        StandinClient.keyPress(GRAVE, 0, 0);
        assertNotEquals(SKY, Client.frame().getRGB(200, 120));
        assertEquals(SKY, Client.frame().getRGB(200, 180));

        Client.key(DOWN);
        // With nothing playing, the first DOWN starts the queue at index 0.
        assertTrue(Client.waitFor(() -> MP.isPlaying() && MP.getCurrentIndex() == 0, 10000));
        BufferedImage hud = Client.frame();
        assertNotEquals(SKY, hud.getRGB(200, 180));
        int accent = Config.getAccent();
        // The rows match the layout in the constants' comment. At full volume the volume bar needs
        // more than 300 accent pixels, and the muted check later expects that count to fall to
        // zero.
        assertTrue(count(hud, 10, 60, 14, accent) > 0, "status");
        assertTrue(count(hud, 10, 60, 26, 0xFFFFFFFF) > 0, "track");
        assertTrue(count(hud, 10, 208, 36, accent) > 0, "progress");
        assertTrue(count(hud, 10, 208, 58, accent) > 300, "volume");
        assertTrue(count(hud, 10, 208, 75, 0xFF0D1B2E) > 0, "key hints");

        Client.key(UP);
        assertEquals(1, MP.getCurrentIndex());
        Client.key(DOWN);
        assertEquals(0, MP.getCurrentIndex());
        Client.key(LEFT);
        // One LEFT takes volume from 1 to 0.95, a step of 0.05; RIGHT brings it back.
        assertEquals(0.95f, MP.getVolume(), 0.001f);
        Client.key(RIGHT);
        assertEquals(1f, MP.getVolume(), 0.001f);
        Client.key('M');
        assertTrue(MP.isMuted());
        assertEquals(0, count(Client.frame(), 10, 208, 58, accent), "muted volume bar");
        Client.key('M');
        assertTrue(Client.waitFor(MP::isPlaying, 10000));
        Client.key(' ');
        assertTrue(MP.isPaused());

        // Releasing the key hides the HUD again, so row 180 shows sky once more.
        StandinClient.keyRelease(GRAVE, 0, 0);
        assertEquals(SKY, Client.frame().getRGB(200, 180));
    }

    @Test
    void keysActOnlyWhileHeldAndAReleaseUnderAScreenStillHides() throws Exception {
        int index = MP.getCurrentIndex();
        Client.key(UP);
        // Without the grave key held, UP leaves the track index unchanged.
        assertEquals(index, MP.getCurrentIndex());

        StandinClient.keyPress(GRAVE, 0, 0);
        StandinClient.keyPress(LEFT, 0, 0);
        // A press plus 25 repeats is 26 steps of 0.05; 20 steps already reach 0, so the volume
        // must stop at 0 rather than go below it.
        for (int i = 0; i < 25; i++) StandinClient.keyRepeat(LEFT, 0, 0);
        assertEquals(0f, MP.getVolume());
        Client.key(256);
        // The grave key is released while a screen is open, and the HUD is still gone after that
        // screen closes, so the release counts even under a screen.
        StandinClient.keyRelease(GRAVE, 0, 0);
        Client.key(256);
        assertEquals(SKY, Client.frame().getRGB(200, 120));
    }

    /** A paused track shows "Paused" in grey, not "Playing" in the accent colour. */
    @Test
    void pausedTrackShowsPausedStatus() throws Exception {
        StandinClient.keyPress(GRAVE, 0, 0);
        Client.key(DOWN);
        assertTrue(Client.waitFor(MP::isPlaying, 10000));
        Client.key(' ');
        assertTrue(MP.isPaused());
        BufferedImage hud = Client.frame();
        // On the status row a paused track leaves no accent-coloured pixels, only grey ones.
        assertEquals(0, count(hud, 10, 60, 14, Config.getAccent()));
        assertTrue(count(hud, 10, 60, 14, 0xFFAAAAAA) > 0);
    }
}
