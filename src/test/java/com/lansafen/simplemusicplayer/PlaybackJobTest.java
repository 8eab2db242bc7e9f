/*
 * Checks MusicPlayer playback through both the player screen and the player's own methods: moving
 * on at a track's end under each repeat mode and under shuffle, replaying an ended track, seeking,
 * and the OpenAL gain. setUp writes options.txt before the client boots, puts three 0.8-second
 * wavs in the music folder, and puts a 20-second ogg in the game folder. start opens a fresh
 * player screen, clicks a row found by its narration text and returns the private decoder. Tests
 * compare decoder identity to tell that a track restarted, and they read alSource to query the
 * gain.
 */
package com.lansafen.simplemusicplayer;

import static com.lansafen.simplemusicplayer.Client.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.openal.AL10;

/** Job 6: playback of short tracks one after another, seek, and volume under the game's sliders. */
class PlaybackJobTest {

    /**
     * This ogg lives outside the music folder and is only ever played directly through play(File).
     */
    static File song;

    @BeforeAll
    static void setUp() throws Exception {
        boot(g -> {
            // With master at 0.5, the last test expects a gain of 0.4 from a player volume of 0.8.
            Files.writeString(g.resolve("options.txt"), "soundCategory_master:0.5\n");
            // The tracks are short, so each track's end is reached within a second.
            for (String s : new String[] {"p1", "p2", "p3"}) wav(musicDir(), s, 0.8);
            song = ogg(g, "song", 20);
        });
    }

    static MusicPlayer mp() { return MusicPlayer.getInstance(); }

    /**
     * Reflection failures are rethrown as AssertionError, so the lambdas passed to waitFor need
     * not declare checked exceptions.
     */
    static Object field(String name) {
        try {
            Field f = MusicPlayer.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(mp());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static boolean playing(String name) {
        // The file name is checked as well as the state, so a poll succeeds only once the named
        // track is the one playing.
        return mp().isPlaying() && mp().getCurrentFile().getName().equals(name);
    }

    /** Plays a row of the player screen and waits until its decoder runs. */
    static Object start(String title) throws Exception {
        mc().setScreen(new MusicSelectionScreen(null));
        // One frame is rendered so the list is laid out before its rows are located.
        frame();
        MusicSelectionScreen.TrackList l = (MusicSelectionScreen.TrackList) screen().children().stream()
                .filter(c -> c instanceof MusicSelectionScreen.TrackList).findFirst().get();
        int i = l.children().stream().map(e -> e.getNarration().getString()).toList().indexOf(title);
        // Rows are 40 units apart with the first row's middle 22 below the list top; 60 units in
        // from the row's left lands on the title.
        click(l.rowLeft() + 60, l.getY() + 22 + i * 40);
        assertTrue(waitFor(() -> playing(title + ".wav"), 10000));
        // The decoder is returned so callers can later see when it has been replaced.
        return field("decoder");
    }

    /** Job 6: at a track's end the next plays by repeat (off, all, one) and shuffle; vanilla music is held off meanwhile. */
    @Test
    void trackEndAdvancesByRepeatAndShuffle() throws Exception {
        // Starting a track must stop vanilla music, so the music manager's stop count has to grow.
        int stops = mc().getMusicManager().getStopCount();
        start("p2");
        assertTrue(mc().getMusicManager().getStopCount() > stops);
        // With repeat off, p2 runs into p3, and after p3, the last track, playback stops.
        assertTrue(waitFor(() -> playing("p3.wav"), 10000), "off: next");
        assertTrue(waitFor(() -> !mp().isPlaying() && !mp().isLoading(), 10000), "off: stops after the last");
        // Once the player is idle it no longer stops vanilla music, so five ticks leave the count
        // unchanged.
        stops = mc().getMusicManager().getStopCount();
        ticks(5);
        assertEquals(stops, mc().getMusicManager().getStopCount());

        // One toggle gives repeat all: p2 runs into p3 and then wraps round to p1.
        mp().toggleRepeat();
        start("p2");
        assertTrue(waitFor(() -> playing("p1.wav"), 10000), "all: wraps");
        // A second toggle gives repeat one: the poll waits for a new decoder while the assertion
        // inside it checks, on every poll, that the file is still p1.
        mp().toggleRepeat();
        Object d = field("decoder");
        assertTrue(waitFor(() -> {
            assertEquals("p1.wav", mp().getCurrentFile().getName(), "one: never moves on");
            return mp().isPlaying() && field("decoder") != d;
        }, 10000), "one: again");

        // A third toggle turns repeat off; with shuffle on, playback must go on after p3, where it
        // would otherwise stop.
        mp().toggleRepeat();
        mp().toggleShuffle();
        Object last = start("p3");
        assertTrue(waitFor(() -> mp().isPlaying() && field("decoder") != last, 10000), "shuffle: goes on");
        mp().toggleShuffle();
        // Shuffle is switched back off and playback stopped, so later tests start from the
        // defaults.
        mp().stop();
    }

    /** Job 6 (fault): a click on the row of a track that has ended plays it again. */
    @Test
    void clickOnEndedTrackPlaysItAgain() throws Exception {
        start("p3");
        // With repeat off, p3 is last, so it ends and leaves the player idle before its row is
        // clicked again.
        assertTrue(waitFor(() -> !mp().isPlaying() && !mp().isLoading(), 10000));
        start("p3");
        mp().stop();
    }

    /** Job 6: seek moves the stream; the gain is the volume times the master and music volumes. */
    @Test
    void seekAndVolumeTimesGameVolumes() throws Exception {
        mp().play(song);
        assertTrue(waitFor(() -> mp().isPlaying(), 10000));
        mp().setVolume(0.8f);
        // The new volume reaches the OpenAL source on the next tick.
        ticks(1);
        assertEquals(0.4f, AL10.alGetSourcef((int) field("alSource"), AL10.AL_GAIN), 0.01f);
        mp().seek(0.5f);
        // Half of 20 s is 10 s; waiting past 10.3 s shows the stream kept running from there, and
        // the 12 s bound shows it did not jump further.
        assertTrue(waitFor(() -> mp().getPositionSeconds() > 10.3f, 5000));
        assertTrue(mp().getPositionSeconds() < 12f);
        mp().setVolume(1f);
        mp().stop();
    }
}
