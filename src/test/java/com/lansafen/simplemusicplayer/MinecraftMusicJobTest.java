/*
 * Builds a small launcher asset store with two music tracks and one ambient sound, and points the
 * client at it through the sun.java.command property. It then checks that the game's music is
 * listed with readable titles and that a chosen track plays. writeAssets is also used by
 * MinecraftMusicLibraryRulesTest.
 */
package com.lansafen.simplemusicplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 9: the game's music, found through the launcher's --assetsDir and --assetIndex, listed and played. */
class MinecraftMusicJobTest {

    @BeforeAll
    static void boot() throws Exception {
        Path assets = Files.createTempDirectory("smp-assets");
        writeAssets(assets, "17", "game/calm1.ogg", "menu/disc13.ogg");
        // The launch arguments are read from this property, so it has to be set before boot.
        System.setProperty("sun.java.command",
                "standin.StandinClient --gameDir X --assetsDir " + assets + " --assetIndex 17");
        Client.boot(null);
        Client.click(Client.widget("Music Player"));
    }

    /**
     * An index whose music entries ("minecraft/sounds/music/" + each name) point at real Ogg
     * objects of different lengths, plus an ambient sound that is not music.
     */
    static void writeAssets(Path assets, String index, String... music) throws Exception {
        StringBuilder json = new StringBuilder("{\"objects\": {");
        // i runs one past the music names, and the extra entry is the ambient sound, which must
        // not be listed.
        for (int i = 0; i <= music.length; i++) {
            // Each file is 1 + i seconds long, so every object has different content and a
            // different SHA-1.
            File ogg = Client.ogg(Files.createTempDirectory("smp-src"), "t", 1 + i);
            String hash = HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(ogg.toPath())));
            // Objects are stored as objects/<first two hex digits>/<hash>, so a hash starting 3f
            // goes in objects/3f.
            Path obj = Files.createDirectories(assets.resolve("objects/" + hash.substring(0, 2)));
            Files.copy(ogg.toPath(), obj.resolve(hash), StandardCopyOption.REPLACE_EXISTING);
            String name = i < music.length ? "music/" + music[i] : "ambient/cave1.ogg";
            // Music names get the prefix minecraft/sounds/music/, and the size field is always 1,
            // not the file's real size.
            json.append(i > 0 ? "," : "").append("\"minecraft/sounds/").append(name)
                    .append("\": {\"hash\": \"").append(hash).append("\", \"size\": 1}");
        }
        Files.createDirectories(assets.resolve("indexes"));
        Files.writeString(assets.resolve("indexes/" + index + ".json"), json + "}}");
    }

    @Test
    void minecraftMusicPlaylistListsReadableTitlesAndPlaysATrack() throws Exception {
        // The playlist is read right after the click at (50, 102), which must bring the game's
        // music into it.
        Client.click(50, 102);
        List<File> queue = MusicPlayer.getInstance().getPlaylist();
        // File names become titles: calm1.ogg reads Calm 1 and disc13.ogg reads Disc 13, while the
        // ambient sound is left out.
        assertEquals(List.of("Calm 1", "Disc 13"),
                queue.stream().map(f -> MusicDirectory.getTitle(f.getName())).toList());
        // The click at (200, 116) must start the second queued track.
        Client.click(200, 116);
        MusicPlayer mp = MusicPlayer.getInstance();
        assertTrue(Client.waitFor(() -> mp.isPlaying() && mp.getPositionFraction() > 0, 10000));
        assertEquals(queue.get(1), mp.getCurrentFile());
        assertEquals("Disc 13", mp.getCurrentTrackName());
    }
}
