/*
 * Boots with an MP3 in the music folder and the system's ffmpeg tools linked in, then opens the
 * player and checks that the file becomes song.ogg, is listed once and plays for its full 60
 * seconds. While it waits, it samples one screen pixel every frame to see the progress toast.
 */
package com.lansafen.simplemusicplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.gui.components.ObjectSelectionList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 14: audio in other formats becomes .ogg through ffmpeg when the player screen opens. */
class ConversionJobTest {

    @BeforeAll
    static void boot() throws Exception {
        Client.boot(dir -> {
            Client.linkTools();
            // Sixty seconds of a 440 Hz tone, so the length of the converted file can be checked.
            Client.run("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i",
                    "sine=frequency=440:duration=60", Client.musicDir().resolve("song.mp3").toString());
        });
    }

    /** Job 14: an mp3 is converted with the toast showing progress, listed and playable. */
    @Test
    void mp3BecomesPlayableOggInAllTracksWithToastShowingProgress() throws Exception {
        File ogg = Client.musicDir().resolve("song.ogg").toFile();
        AtomicBoolean toast = new AtomicBoolean();
        Client.click(Client.widget("Music Player"));
        assertTrue(Client.waitFor(() -> {
            // The pixel at (9, 664) is compared on its RGB only, and a single match at any point
            // during the wait counts.
            if ((Client.frame().getRGB(9, 664) & 0xFFFFFF) == 0xBBAA00) toast.set(true);
            return ogg.exists();
        }, 20000));
        assertTrue(toast.get(), "toast shown while converting");
        // No .part file may be left once the conversion ends.
        assertFalse(new File(ogg.getPath() + ".part").exists());

        ObjectSelectionList<?> list = (ObjectSelectionList<?>) Client.screen().children().stream()
                .filter(c -> c instanceof ObjectSelectionList).findFirst().orElseThrow();
        assertTrue(Client.waitFor(() -> list.children().size() == 1, 5000));
        assertEquals("song", list.children().getFirst().getNarration().getString());
        // Clicks inside the list's first row, and playback must then start within 10 s.
        Client.click(list.getX() + 30, list.getY() + 4 + 15);
        MusicPlayer mp = MusicPlayer.getInstance();
        assertTrue(Client.waitFor(mp::isPlaying, 10000));
        assertEquals(ogg, mp.getCurrentFile());
        // The duration may differ from 60 by up to 1 s.
        assertEquals(60, mp.getDurationSeconds(), 1);
    }
}
