/*
 * Exercises the rules under the screens by calling MusicPlayer, the OGG and WAV decoders,
 * StarredTracks and PlayerMacros directly. setUp seeds starred.txt with padded and blank lines,
 * writes three half-second wavs and a 20-second ogg, and the tests share the MusicPlayer
 * singleton. One test holds a load open on a named pipe to check what happens when a stop()
 * arrives during loading. drain pulls every remaining frame through an OpenAL buffer to check how
 * decoders count samples after a seek.
 */
package com.lansafen.simplemusicplayer;

import static com.lansafen.simplemusicplayer.Client.*;
import static org.junit.jupiter.api.Assertions.*;

import com.lansafen.simplemusicplayer.audio.AudioDecoder;
import com.lansafen.simplemusicplayer.audio.OggDecoder;
import com.lansafen.simplemusicplayer.audio.WavDecoder;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.openal.AL10;

/** The rules under the player: queue navigation, load generations, seek, decoders, stars and key macros. */
class PlayerRulesTest {

    static File a, b, c, song;

    @BeforeAll
    static void setUp() throws Exception {
        boot(g -> {
            // The padding and the blank line must be ignored: x.ogg is read as starred, and none
            // of this layout is written back.
            Files.writeString(musicDir().resolve("starred.txt"), "  x.ogg \n\ny.wav\n");
            // At 0.5 s each wav has 22050 frames, which the decoder test expects along with two
            // channels.
            a = wav(g, "a", 0.5); b = wav(g, "b", 0.5); c = wav(g, "c", 0.5);
            song = ogg(g, "song", 20);
        });
    }

    static MusicPlayer mp() { return MusicPlayer.getInstance(); }

    static Object field(String name) throws Exception {
        Field f = MusicPlayer.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(mp());
    }

    @Test
    void previousStaysOnFirstNextWrapsSeekClamps() {
        mp().setPlaylist(List.of(a, b, c));
        mp().playAtIndex(0);
        // Previous does not wrap backwards; from index 0 it stays on a.
        mp().playPrevious();
        assertEquals(a, mp().getCurrentFile());
        mp().playAtIndex(2);
        // Next wraps from the last index to the first.
        mp().playNext();
        assertEquals(0, mp().getCurrentIndex());
        assertEquals(a, mp().getCurrentFile());
        mp().stop();
        // Seeking with nothing playing clamps the fraction into 0..1: 1.5 becomes 1 and −1 becomes
        // 0.
        mp().seek(1.5f);
        assertEquals(1f, mp().getPositionFraction());
        mp().seek(-1f);
        assertEquals(0f, mp().getPositionFraction());
    }

    /** A load held on a pipe: vanilla music is stopped while it loads, and a stop() meanwhile drops its result. */
    @Test
    void stopDuringLoadDropsTheLoadersResult() throws Exception {
        Path pipe = gameDir.resolve("slow.wav");
        // Reading a FIFO blocks until something is written to it, so the load stays in progress
        // until the test writes.
        run("mkfifo", pipe.toString());
        // The bytes of a real wav are written into the pipe later to let the blocked loader
        // finish.
        byte[] bytes = Files.readAllBytes(wav(gameDir, "w", 0.5).toPath());
        int stops = mc().getMusicManager().getStopCount();
        mp().play(pipe.toFile());
        ticks(2);
        assertTrue(mp().isLoading());
        assertTrue(mc().getMusicManager().getStopCount() > stops);
        // stop() is called while the loader is still blocked; the bytes written afterwards let the
        // load complete, and its result must then be thrown away.
        mp().stop();
        Files.write(pipe, bytes);
        assertTrue(waitFor(() -> !mp().isLoading(), 5000));
        // Five more ticks give the player the chance to adopt the finished load, which it must not
        // take.
        ticks(5);
        assertFalse(mp().isPlaying());
        assertNull(field("decoder"));
    }

    /** Reads the rest of the stream into an OpenAL buffer; the frames decoded in the end. */
    static long drain(AudioDecoder d, int format) {
        int buf = AL10.alGenBuffers();
        // fillAlBuffer is called 4096 at a time until it returns false; the scratch buffer is then
        // deleted.
        while (d.fillAlBuffer(buf, format, 4096)) { }
        AL10.alDeleteBuffers(buf);
        // samplesDecoded includes the seek offset, so a full drain ends near totalSamples even
        // when decoding started half way.
        return d.samplesDecoded();
    }

    @Test
    void decodersCountSeekAndRefuseMalformedFiles() throws Exception {
        try (OggDecoder o = new OggDecoder(Files.readAllBytes(song.toPath()), "song", 4096)) {
            // A 20-second ogg has 20 × 44100 = 882000 samples; the seek goes to 441000, and
            // draining must end within 2048 of the total.
            assertEquals(20 * 44100, o.totalSamples());
            o.seekTo(10 * 44100);
            assertEquals(o.totalSamples(), drain(o, AL10.AL_FORMAT_MONO16), 2048);
        }
        try (WavDecoder w = new WavDecoder(Files.readAllBytes(a.toPath()))) {
            assertEquals(22050, w.totalSamples());
            assertEquals(2, w.channels());
            // A seek to 11025 is half of 22050, and draining from there must end exactly at 22050.
            w.seekTo(11025);
            assertEquals(22050, drain(w, AL10.AL_FORMAT_STEREO16));
        }
        // This is 640 bytes of plain text; the OGG decoder must reject it with an IOException,
        // while the WAV decoder may throw any exception.
        byte[] junk = "not audio at all, just some text".repeat(20).getBytes();
        assertThrows(IOException.class, () -> new OggDecoder(junk, "junk", 4096));
        assertThrows(Exception.class, () -> new WavDecoder(junk));
    }

    @Test
    void starredTracksRoundTripAndRename() throws Exception {
        assertTrue(StarredTracks.isStarred("x.ogg"));
        // The first toggle removes y.wav, which was starred, and the second adds n.ogg.
        StarredTracks.toggle("y.wav");
        StarredTracks.toggle("n.ogg");
        StarredTracks.rename("x.ogg", "x2.ogg");
        // Renaming a name that is not starred does nothing, so z.ogg stays unstarred.
        StarredTracks.rename("none.ogg", "z.ogg");
        assertFalse(StarredTracks.isStarred("z.ogg"));
        List<String> lines = Files.readAllLines(musicDir().resolve("starred.txt"));
        // The file is compared after sorting because only its set of names matters: n.ogg and
        // x2.ogg.
        assertEquals(List.of("n.ogg", "x2.ogg"), lines.stream().sorted().toList());
    }

    /** Right is bound to both seek forward and volume up: the macro only seeks; M with no button mutes; other keys pass. */
    @Test
    void macroKeys() throws Exception {
        mp().play(song);
        assertTrue(waitFor(() -> mp().isPlaying(), 10000));
        mp().setVolume(0.5f);
        // handle returns true for a key it consumes; Right seeks forward 10 s and leaves the
        // volume at 0.5.
        assertTrue(PlayerMacros.handle(GLFW.GLFW_KEY_RIGHT, 0, mp(), null));
        assertEquals(10f, mp().getPositionSeconds(), 1f);
        assertEquals(0.5f, mp().getVolume());
        assertTrue(PlayerMacros.handle(GLFW.GLFW_KEY_M, 0, mp(), null));
        assertTrue(mp().isMuted());
        // An unbound key returns false so the caller can pass it on.
        assertFalse(PlayerMacros.handle(GLFW.GLFW_KEY_Q, 0, mp(), null));
        // Mute is static state, so it is reset for the tests that follow.
        MusicPlayer.toggleMute(false);
        mp().stop();
    }
}
