/*
 * Drives MusicSelectionScreen the way a user would: search, sort, row clicks, the panel's icon
 * buttons and sliders, the star and the row menu, keyboard macros, the help strip and the duration
 * column. setUp fills the music folder with tracks of different lengths, .title files that give
 * display names, starred.txt, a Mix playlist and checkerboard preview PNGs. Helpers find the
 * TrackList among the screen's children and work out a row's position from the list top, the
 * 40-unit row pitch and the scroll amount; icon picks IconButtons by their order. shows draws the
 * expected text into a blank image with the same 2x GuiGraphics and compares the two pixel by
 * pixel. Renames and deletes change the shared folder for every later test.
 */
package com.lansafen.simplemusicplayer;

import static com.lansafen.simplemusicplayer.Client.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.openal.AL10;

import standin.StandinClient;

/** The player screen: its list, panel, menus and keys, driven with the mouse and keyboard. */
class PlayerScreenJobTest {

    @BeforeAll
    static void setUp() throws Exception {
        boot(g -> {
            // Previews are PNGs named after a track's base name, in a previews folder.
            Path d = musicDir(), pv = Files.createDirectories(d.resolve("previews"));
            // Lengths are z 4 s, a 3, b 1, c 2 and long 20; the length order is what one of the
            // sort orders shows, and long.ogg gives the seek test 15 s at three quarters.
            ogg(d, "z", 4); wav(d, "a", 3); wav(d, "b", 1); ogg(d, "c", 2); ogg(d, "long", 20);
            for (String s : new String[] {"fav", "ren", "del"}) wav(d, s, 0.5);
            // Titles differ in case so that a search for "SONG" and the title sort both have to
            // ignore case.
            Files.writeString(d.resolve("z.title"), "Song Zulu");
            Files.writeString(d.resolve("a.title"), "song Alpha");
            Files.writeString(d.resolve("b.title"), "Song Bravo");
            Files.writeString(d.resolve("c.title"), "song Charlie");
            Files.writeString(d.resolve("ren.title"), "Old Title");
            // z.ogg is starred so Song Zulu heads every sort order; ren and del are starred so
            // that renaming and deleting must update this file.
            Files.writeString(d.resolve("starred.txt"), "z.ogg\nren.wav\ndel.wav\n");
            Files.createDirectories(d.resolve("playlists"));
            // Mix holds del.wav so that deleting the track must also remove it from the playlist.
            Files.writeString(d.resolve("playlists/mix.txt"), "#PLAYLIST:Mix\ndel.wav\nfav.wav\n");
            BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
            // With i = 32y + x, the parity of i + y equals that of x + y, because 32y is even; so
            // (0,0) is white, (1,0) black and (0,1) black, a one-pixel checkerboard.
            for (int i = 0; i < 1024; i++) img.setRGB(i % 32, i / 32, (i + i / 32) % 2 == 0 ? 0xFFFFFF : 0);
            for (String s : new String[] {"long", "ren", "del"}) ImageIO.write(img, "png", pv.resolve(s + ".png").toFile());
        });
    }

    static MusicPlayer mp() { return MusicPlayer.getInstance(); }

    /** A fresh player screen, filtered by the search box when q is not empty. */
    static void open(String q) {
        mc().setScreen(new MusicSelectionScreen(null));
        frame();
        // An empty query leaves the list unfiltered; the search box is clicked first so the typed
        // text goes into it.
        if (!q.isEmpty()) {
            click(screen().children().stream().filter(c -> c instanceof EditBox).map(c -> (EditBox) c).findFirst().get());
            type(q);
        }
    }

    static MusicSelectionScreen.TrackList list() {
        return (MusicSelectionScreen.TrackList) screen().children().stream()
                .filter(c -> c instanceof MusicSelectionScreen.TrackList).findFirst().get();
    }

    static List<String> titles() {
        return list().children().stream().map(e -> e.getNarration().getString()).toList();
    }

    static int rowTop(String title) {
        int i = titles().indexOf(title);
        assertTrue(i >= 0, title + " not in " + titles());
        // For example, the third row (i = 2) with no scroll has its top at list y + 4 + 80.
        return list().getY() + 4 + i * 40 - (int) list().getScrollAmount();
    }

    /** Clicks a row dx units from its right end (0: on the title). */
    static void clickRow(String title, int dx) {
        // With dx 0 the click lands 60 units in from the row's left, on the title; any other dx
        // measures in from the row's right end, and 10 hits the star.
        click(dx == 0 ? list().rowLeft() + 60 : list().rowLeft() + list().getRowWidth() - dx, rowTop(title) + 18);
    }

    /** Right-clicks the row and picks item i of its menu (All Tracks: Play, Add to, Rename, Delete). */
    static void menu(String title, int i) {
        int x = list().rowLeft() + 60, y = rowTop(title) + 18;
        // A press and release with button 1 opens the row's menu, and a frame is rendered so it
        // can be clicked.
        StandinClient.mousePress(x, y, 1);
        StandinClient.mouseRelease(x, y, 1);
        frame();
        // The menu opens at the click point, clamped to x 498 and y 288; items are 16 units tall
        // and start 3 below its top. For a click at y 300, item 2 is clicked at 288 + 3 + 32 + 8 =
        // 331.
        click(Math.min(x, 498) + 20, Math.min(y, 288) + 3 + i * 16 + 8);
    }

    /** Renames the "Old Title" row (file ren.wav) to name through its menu. */
    static void renameOldTitle(String name) {
        open("old");
        menu("Old Title", 2);
        // END and then nine backspaces erase the nine characters of "Old Title" in the rename box.
        key(GLFW.GLFW_KEY_END);
        for (int i = 0; i < 9; i++) key(GLFW.GLFW_KEY_BACKSPACE);
        type(name);
        key(GLFW.GLFW_KEY_ENTER);
    }

    /** The panel's icon buttons: play, volume, shuffle, previous, next, repeat. */
    static IconButton icon(int i) {
        return screen().children().stream().filter(c -> c instanceof IconButton).map(c -> (IconButton) c).toList().get(i);
    }

    /**
     * The OpenAL source state shows whether play and pause actually reach the audio source, not
     * just the player's flags.
     */
    static int alState() throws Exception {
        Field f = MusicPlayer.class.getDeclaredField("alSource");
        f.setAccessible(true);
        return AL10.alGetSourcei((int) f.get(mp()), AL10.AL_SOURCE_STATE);
    }

    /** Whether the frame shows text s at (x, y) in colour c: its fully covered pixels, and only they, are c. */
    static boolean shows(String s, int x, int y, int c) {
        // The mouse is parked in the corner so no hover effect alters the frame.
        StandinClient.mouseMove(1, 1);
        BufferedImage f = frame(), ref = new BufferedImage(f.getWidth(), f.getHeight(), BufferedImage.TYPE_INT_RGB);
        new GuiGraphics(ref, 2).drawString(mc().font, s, x, y, c);
        // The box spans the text width plus 3 units and 10 units of height, at 2x; the colour is
        // forced opaque so a colour given without alpha still matches frame pixels.
        for (int px = 2 * x; px < 2 * (x + mc().font.width(s) + 3); px++)
            for (int py = 2 * y; py < 2 * y + 20; py++)
                if ((ref.getRGB(px, py) == (c | 0xFF000000)) != (f.getRGB(px, py) == (c | 0xFF000000))) return false;
        return true;
    }

    static String read(String name) throws Exception { return Files.readString(musicDir().resolve(name)); }

    /** Job 4: All Tracks lists, searches and sorts (starred first); a click plays, a click on the playing row pauses and resumes. */
    @Test
    void allTracksSearchSortAndClickPlaysPausesResumes() throws Exception {
        // Playback is stopped first so no row starts out as the current one.
        mp().stop();
        open("SONG");
        // The default order lists starred tracks first and then the rest by title, ignoring case.
        assertEquals(List.of("Song Zulu", "song Alpha", "Song Bravo", "song Charlie"), titles());
        // The sort button cycles: after A→Z comes reverse title order, and after Z→A comes length
        // order (Bravo 1 s, Charlie 2, Alpha 3), still starred first. That last order is polled
        // because lengths are scanned in the background.
        click(widget("A→Z"));
        assertEquals(List.of("Song Zulu", "song Charlie", "Song Bravo", "song Alpha"), titles());
        click(widget("Z→A"));
        assertTrue(waitFor(() -> titles().equals(List.of("Song Zulu", "Song Bravo", "song Charlie", "song Alpha")), 10000), titles().toString());

        clickRow("song Alpha", 0);
        assertTrue(waitFor(() -> mp().isPlaying(), 10000));
        assertEquals("a.wav", mp().getCurrentFile().getName());
        assertEquals(AL10.AL_PLAYING, alState());
        clickRow("Song Zulu", 0);
        assertTrue(waitFor(() -> mp().isPlaying() && mp().getCurrentFile().getName().equals("z.ogg"), 10000));
        assertEquals(AL10.AL_PLAYING, alState());
        // A click on the row that is playing pauses it, and a second click resumes it.
        clickRow("Song Zulu", 0);
        assertTrue(mp().isPaused());
        assertEquals(AL10.AL_PAUSED, alState());
        clickRow("Song Zulu", 0);
        assertEquals(AL10.AL_PLAYING, alState());
        mp().stop();
    }

    /** Job 5: the panel's play/pause, previous/next, shuffle, repeat, volume slider, seek on release, time labels and pixelated artwork. */
    @Test
    void playerPanelControlsSeekTimesAndArtwork() throws Exception {
        open("long");
        clickRow("long", 0);
        assertTrue(waitFor(() -> mp().isPlaying(), 10000));
        IconButton play = icon(0), vol = icon(1);
        // The seek bar runs from the play button's left edge to the volume button's right end, 22
        // units above the play button; right is its middle.
        int x = play.getX(), y = play.getY() - 22, w = vol.getX() + vol.getWidth() - x, right = x + w / 2;
        // Artwork appears only after a few frames, so the middle of the bar is polled in device
        // pixels.
        assertTrue(waitFor(() -> frame().getRGB(2 * right, 60) == 0xFF7F7F7F, 10000), "pixelated artwork");

        // Pausing first keeps the position still while the drag is checked.
        click(play);
        assertTrue(mp().isPaused());
        StandinClient.mousePress(x + 1, y + 2, 0);
        StandinClient.mouseDrag(x + w * 0.75, y + 2, 0, w * 0.75, 0);
        frame();
        assertTrue(mp().getPositionFraction() < 0.1f, "not applied while dragging");
        // Releasing at three quarters of the width seeks to 0.75 of 20 s, which is 15 s, shown as
        // 0:15 under the left end and 0:20 right-aligned.
        StandinClient.mouseRelease(x + w * 0.75, y + 2, 0);
        assertEquals(0.75f, mp().getPositionFraction(), 0.01f);
        int muted = MusicTheme.textMuted();
        assertTrue(shows("0:15", x, y + 9, muted));
        assertTrue(shows("0:20", x + w - mc().font.width("0:20"), y + 9, muted));
        click(play);
        assertEquals(AL10.AL_PLAYING, alState());

        // The volume slider starts 22 units into the volume button and is its width minus 25 long;
        // the click lands a quarter of the way along it.
        click(vol.getX() + 22 + (vol.getWidth() - 25) * 0.25, vol.getY() + 10);
        assertEquals(0.25f, mp().getVolume(), 0.02f);
        // One tick pushes the new volume to the OpenAL gain.
        ticks(1);
        Field f = MusicPlayer.class.getDeclaredField("alSource");
        f.setAccessible(true);
        assertEquals(0.25f, AL10.alGetSourcef((int) f.get(mp()), AL10.AL_GAIN), 0.02f);

        // Clearing the filter lets Next move through the whole playlist, wrapping with (i + 1) mod
        // size.
        open("");
        List<File> pl = mp().getPlaylist();
        int i = mp().getCurrentIndex();
        click(icon(4));
        assertEquals(pl.get((i + 1) % pl.size()), mp().getCurrentFile());
        click(icon(3));
        assertEquals("long.ogg", mp().getCurrentFile().getName());
        click(icon(2));
        assertTrue(mp().isShuffle());
        click(icon(2));
        assertFalse(mp().isShuffle());
        // Each click on the repeat icon moves the mode on: 1, 2, then back to 0.
        for (int mode : new int[] {1, 2, 0}) {
            click(icon(5));
            assertEquals(mode, mp().getRepeatMode());
        }
        // Volume and playback are reset for the tests that follow.
        mp().setVolume(1f);
        mp().stop();
    }

    /** Job 8: the star on a row toggles starred.txt and the Favourites playlist. */
    @Test
    void starTogglesFavourite() throws Exception {
        open("fav");
        // Clicking 10 units in from the row's right end hits the star, which adds fav.wav to
        // starred.txt.
        clickRow("fav", 10);
        assertTrue(read("starred.txt").contains("fav.wav"));
        // The click at (40, 74) switches the list to Favourites, where the fav row appears;
        // unstarring it there removes it from the list at once.
        click(40, 74);
        assertEquals(List.of("fav"), titles());
        clickRow("fav", 10);
        assertFalse(read("starred.txt").contains("fav.wav"));
        assertEquals(List.of(), titles());
    }

    /** Job 10: the track menu renames (file, preview, title, star) and deletes after confirming. */
    @Test
    void trackMenuRenamesAndDeletes() throws Exception {
        Path d = musicDir();
        // "fav" is already the name of another track, so this rename must leave ren.wav where it
        // is.
        renameOldTitle("fav");
        assertTrue(Files.exists(d.resolve("ren.wav")), "another track's name does not replace its file");

        // A successful rename moves the wav and its preview, removes the .title file, and moves
        // the star to the new name.
        renameOldTitle("New Name");
        assertTrue(screen() instanceof MusicSelectionScreen);
        assertTrue(Files.exists(d.resolve("New Name.wav")) && Files.exists(d.resolve("previews/New Name.png")));
        assertFalse(Files.exists(d.resolve("ren.wav")) || Files.exists(d.resolve("ren.title")) || Files.exists(d.resolve("previews/ren.png")));
        assertTrue(read("starred.txt").contains("New Name.wav"));
        assertFalse(read("starred.txt").contains("ren.wav"));

        open("del");
        // Item 3 is Delete, which asks for confirmation first; the file goes only after the Delete
        // button is clicked.
        menu("del", 3);
        assertTrue(Files.exists(d.resolve("del.wav")), "asks first");
        click(widget("Delete"));
        assertFalse(Files.exists(d.resolve("del.wav")) || Files.exists(d.resolve("previews/del.png")));
        assertFalse(read("starred.txt").contains("del.wav"));
        // Deleting also drops del.wav from the Mix playlist file, and the "del" filter then
        // matches nothing.
        assertEquals("#PLAYLIST:Mix\nfav.wav", read("playlists/mix.txt").strip());
        assertEquals(List.of(), titles());
    }

    /** Job 17: Space, ←/→, ↑/↓, M, S and R on the player screen; ? shows the help strip. */
    @Test
    void keyMacrosAndHelpStrip() throws Exception {
        open("long");
        clickRow("long", 0);
        assertTrue(waitFor(() -> mp().isPlaying(), 10000));
        key(GLFW.GLFW_KEY_SPACE);
        assertTrue(mp().isPaused());
        key(GLFW.GLFW_KEY_SPACE);
        assertFalse(mp().isPaused());
        // Right seeks forward 10 s, and Left brings it back to 0.
        key(GLFW.GLFW_KEY_RIGHT);
        assertEquals(10f, mp().getPositionSeconds(), 1f);
        key(GLFW.GLFW_KEY_LEFT);
        assertEquals(0f, mp().getPositionSeconds(), 1f);
        List<File> pl = mp().getPlaylist();
        int i = mp().getCurrentIndex();
        // Up plays the next track and Down the previous one.
        key(GLFW.GLFW_KEY_UP);
        assertEquals(pl.get((i + 1) % pl.size()), mp().getCurrentFile());
        key(GLFW.GLFW_KEY_DOWN);
        assertEquals("long.ogg", mp().getCurrentFile().getName());
        key(GLFW.GLFW_KEY_M);
        assertTrue(mp().isMuted());
        key(GLFW.GLFW_KEY_M);
        assertFalse(mp().isMuted());
        // S twice leaves shuffle off; R three times runs repeat through 1 and 2 and back to 0.
        key(GLFW.GLFW_KEY_S);
        assertTrue(mp().isShuffle());
        key(GLFW.GLFW_KEY_S);
        key(GLFW.GLFW_KEY_R);
        assertEquals(1, mp().getRepeatMode());
        key(GLFW.GLFW_KEY_R);
        key(GLFW.GLFW_KEY_R);
        assertFalse(mp().isShuffle());

        // The help strip is detected 50 units right of the play icon, at device row 28.
        int help = 2 * (icon(0).getX() + 50);
        assertNotEquals(0xFF5588FF, frame().getRGB(help, 28));
        click(widget("?"));
        assertEquals(0xFF5588FF, frame().getRGB(help, 28));
        mp().stop();
    }

    /** Job 23: durations are scanned in the background and shown in the list. */
    @Test
    void durationsShownInList() throws Exception {
        mp().stop();
        wav(musicDir(), "fresh", 3);
        // This file is written after boot, so the cached file list must be dropped before the
        // screen opens.
        MusicDirectory.invalidateAudioFilesCache();
        open("fresh");
        // Durations are drawn right-aligned, ending 44 units short of the row's right end, 15
        // units below the row top; the row is polled until the background scan has filled them in.
        int x = list().rowLeft() + list().getRowWidth() - 44 - mc().font.width("0:03");
        assertTrue(waitFor(() -> shows("0:03", x, rowTop("fresh") + 15, 0xFF555555), 10000));
    }

    /** Issue: with the player unmuted, a click on the volume icon mutes it and a second click unmutes it. */
    @Test
    void volumeIconMutesAndUnmutes() {
        // Mute is static, so it is cleared first in case an earlier test left it on.
        MusicPlayer.toggleMute(false);
        open("");
        IconButton vol = icon(1);
        // A click 10 units into the volume button hits its icon, not the slider, which begins 22
        // units in.
        click(vol.getX() + 10, vol.getY() + 10);
        assertTrue(mp().isMuted());
        click(vol.getX() + 10, vol.getY() + 10);
        assertFalse(mp().isMuted());
    }
}
