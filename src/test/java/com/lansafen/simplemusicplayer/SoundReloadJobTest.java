/*
 * Checks how the player copes with a sound-engine reload. boot writes one 30-second WAV. The test
 * opens the player screen directly, presses its private playBtn found by reflection, and seeks to
 * the middle. After a reload it expects the same file playing near that point with the OpenAL
 * source really playing. It then pauses, reloads again and expects the player fully stopped until
 * Play is pressed. field reads private fields by reflection, and sourceState uses it to ask OpenAL
 * for the state of the source id held in alSource.
 */
package com.lansafen.simplemusicplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;

import net.minecraft.client.gui.components.AbstractWidget;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.openal.AL10;

import standin.StandinClient;

/** Job 22: a sound-engine reload restarts a playing track at its position and leaves a paused one stopped. */
class SoundReloadJobTest {

    static File track;

    @BeforeAll
    static void boot() throws Exception {
        Client.boot(dir -> track = Client.wav(Client.musicDir(), "tone", 30));
    }

    /** Job 22: playing at half plays on near half after the reload; paused is stopped, and Play starts it again. */
    @Test
    void reloadRestartsPlayingTrackAtPositionAndNotAPausedOne() throws Exception {
        MusicPlayer mp = MusicPlayer.getInstance();
        Client.mc().setScreen(new MusicSelectionScreen(null));
        AbstractWidget play = (AbstractWidget) field(Client.screen(), "playBtn");
        Client.click(play);
        assertTrue(Client.waitFor(mp::isPlaying, 10_000));
        mp.seek(0.5f);
        // The condition is never true, so waitFor just waits its full 300 ms and playback moves on
        // past the seek before the reload.
        Client.waitFor(() -> false, 300);

        StandinClient.reloadSoundEngine();
        assertTrue(Client.waitFor(() -> mp.isPlaying() && mp.getPositionFraction() > 0f, 10_000));
        assertEquals(track, mp.getCurrentFile());
        float pos = mp.getPositionFraction();
        // Half of 30 s is 15 s. The window 0.45 to 0.75 is 13.5 s to 22.5 s, which leaves room for
        // the time the reload and the wait take.
        assertTrue(pos > 0.45f && pos < 0.75f, "position " + pos);
        assertEquals(AL10.AL_PLAYING, sourceState(mp));

        Client.key(GLFW.GLFW_KEY_SPACE);
        assertTrue(mp.isPaused());
        StandinClient.reloadSoundEngine();
        Client.waitFor(() -> false, 300);
        // After a reload while paused, the player is in none of the playing, paused or loading
        // states.
        assertFalse(mp.isPlaying() || mp.isPaused() || mp.isLoading());
        Client.click(play);
        assertTrue(Client.waitFor(mp::isPlaying, 10_000));
        assertEquals(AL10.AL_PLAYING, sourceState(mp));
    }

    private static int sourceState(MusicPlayer mp) throws Exception {
        return AL10.alGetSourcei((int) field(mp, "alSource"), AL10.AL_SOURCE_STATE);
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField finds only fields declared on the runtime class itself, not inherited
        // ones.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
