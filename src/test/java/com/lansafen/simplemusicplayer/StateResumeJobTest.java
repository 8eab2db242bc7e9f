/*
 * Checks that with resumeOnLaunch on, a saved state brings back volume, shuffle, repeat mode and
 * the last track at its saved position without any user input. Before launch, boot writes a
 * 10-second OGG, the config and a state file naming that track; the test only waits and reads the
 * player.
 */
package com.lansafen.simplemusicplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 21: with resumeOnLaunch on, the saved settings and the last track come back at launch. */
class StateResumeJobTest {

    static File track;

    @BeforeAll
    static void boot() throws Exception {
        Client.boot(dir -> {
            track = Client.ogg(Client.musicDir(), "tone", 10);
            Files.writeString(Files.createDirectories(dir.resolve("config"))
                    .resolve("simplemusicplayer-client.toml"), "resumeOnLaunch = true\n");
            Files.writeString(Client.musicDir().resolve("state.properties"), "volume=0.3\nshuffle=true\n"
                    + "repeatMode=1\nlastTrack=" + track.getAbsolutePath() + "\nlastPosition=0.5\n");
        });
    }

    /** Job 21: the saved track plays near its saved position with the saved settings. */
    @Test
    void lastTrackResumesNearSavedPosition() throws Exception {
        MusicPlayer mp = MusicPlayer.getInstance();
        // No key or click is sent, so playback starting within 10 s can come only from launch.
        assertTrue(Client.waitFor(() -> mp.isPlaying() && mp.getPositionFraction() > 0f, 10_000));
        assertEquals(track, mp.getCurrentFile());
        float pos = mp.getPositionFraction();
        // 0.5 of 10 s is 5 s; the window 0.45 to 0.7 is 4.5 s to 7 s, which allows for time played
        // before the check.
        assertTrue(pos > 0.45f && pos < 0.7f, "position " + pos);
        assertEquals(0.3f, mp.getVolume());
        assertTrue(mp.isShuffle());
        assertEquals(1, mp.getRepeatMode());
    }
}
