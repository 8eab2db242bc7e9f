/*
 * Tests how player state is saved to state.properties. Before launch, boot writes a config with
 * resumeOnLaunch on and a state file whose volume is not a number and whose lastTrack names a file
 * that does not exist. The tests run in order. The first checks the state right after start-up;
 * the second plays the tone, changes settings and polls the file. state() reads the whole file
 * again on every call, so each check sees what is on disk at that moment.
 */
package com.lansafen.simplemusicplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Properties;

import net.minecraft.client.gui.components.AbstractWidget;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.lwjgl.glfw.GLFW;

/** Job 21: the player's settings, track and position are saved, debounced, to state.properties. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StateJobTest {

    static File track;

    @BeforeAll
    static void boot() throws Exception {
        Client.boot(dir -> {
            track = Client.wav(Client.musicDir(), "tone", 8);
            Files.writeString(Files.createDirectories(dir.resolve("config"))
                    .resolve("simplemusicplayer-client.toml"), "resumeOnLaunch = true\n");
            // "loud" cannot be read as a volume and gone.ogg is never created, so both values
            // should be ignored at launch.
            Files.writeString(Client.musicDir().resolve("state.properties"),
                    "volume=loud\nlastTrack=" + Client.musicDir().resolve("gone.ogg") + "\n");
        });
    }

    /** PlayerState: a malformed value keeps the default settings; a saved track that is gone is skipped. */
    @Test
    @Order(1)
    void malformedStateKeepsDefaultsAndMissingTrackIsSkipped() {
        // One tick lets the mod apply the loaded state before it is checked.
        Client.ticks(1);
        MusicPlayer mp = MusicPlayer.getInstance();
        assertEquals(1f, mp.getVolume());
        assertNull(mp.getCurrentFile());
        assertFalse(mp.isLoading() || mp.isPlaying());
    }

    /** Job 21: changes made while a track plays reach state.properties about 100 ticks after the last save. */
    @Test
    @Order(2)
    void settingsTrackAndPositionAreSavedDebounced() throws Exception {
        MusicPlayer mp = MusicPlayer.getInstance();
        Client.mc().setScreen(new MusicSelectionScreen(null));
        Field f = MusicSelectionScreen.class.getDeclaredField("playBtn");
        f.setAccessible(true);
        Client.click((AbstractWidget) f.get(Client.screen()));
        assertTrue(Client.waitFor(() -> mp.getPositionFraction() > 0.02f, 10_000));
        // From the assertions below: S turns shuffle on, two presses of R take repeatMode to 2,
        // and M mutes; volume and speed are then set directly on the player.
        Client.key(GLFW.GLFW_KEY_S);
        Client.key(GLFW.GLFW_KEY_R);
        Client.key(GLFW.GLFW_KEY_R);
        Client.key(GLFW.GLFW_KEY_M);
        mp.setVolume(0.4f);
        mp.setSpeed(1.5f);
        // Polls one tick at a time, at most 200 ticks, until the file shows speed 1.5, the last
        // change made; the "" default keeps equals from failing on a missing key.
        for (int i = 0; i < 200 && !state().getProperty("speed", "").equals("1.5"); i++) Client.ticks(1);
        Properties p = state();
        assertEquals("0.4", p.getProperty("volume"));
        assertEquals("true", p.getProperty("muted"));
        assertEquals("true", p.getProperty("shuffle"));
        assertEquals("2", p.getProperty("repeatMode"));
        assertEquals(track.getAbsolutePath(), p.getProperty("lastTrack"));
        // The position is above zero because playback had already passed 2 % before the saves.
        assertTrue(Float.parseFloat(p.getProperty("lastPosition")) > 0f);

        // Shuffle goes off here. After 90 ticks the file still says true, and by 100 ticks it says
        // false, so the debounced save lands between 90 and 100 ticks after the change.
        Client.key(GLFW.GLFW_KEY_S);
        Client.ticks(90);
        assertEquals("true", state().getProperty("shuffle"));
        Client.ticks(10);
        assertEquals("false", state().getProperty("shuffle"));
    }

    private static Properties state() throws Exception {
        Properties p = new Properties();
        // The text is read in full and handed to load as a Reader, so the file is parsed as
        // characters rather than as ISO-8859-1 bytes.
        p.load(new StringReader(Files.readString(Client.musicDir().resolve("state.properties"))));
        return p;
    }
}
