/*
 * Checks the order in which MinecraftMusicLibrary tries asset folders and how it picks an index,
 * by changing the launch command and system properties and then rescanning. Sources are tried as
 * --assetsDir, then the minecraft.assetsDir property, then the game folder's assets, then
 * .minecraft/assets under user.home. Each step removes the source that won the step before.
 */
package com.lansafen.simplemusicplayer;

import static com.lansafen.simplemusicplayer.MinecraftMusicJobTest.writeAssets;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Where MinecraftMusicLibrary looks for the assets and which index it reads. */
class MinecraftMusicLibraryRulesTest {

    @Test
    void assetSourcesAreTriedInOrderAndTheNamedIndexWinsOverTheLargest() throws Exception {
        // The names of a and its parent contain spaces, so the whole --assetsDir path must be
        // read, not just its first word.
        Path a = Files.createTempDirectory("smp a").resolve("assets b"), home = Files.createTempDirectory("smp-home");
        writeAssets(a, "17", "game/arg.ogg");
        writeAssets(a, "5", "game/fiftyfive.ogg");
        Path b = Files.createTempDirectory("smp-prop");
        writeAssets(b, "17", "game/prop.ogg");
        writeAssets(home.resolve(".minecraft/assets"), "17", "game/home.ogg");
        System.setProperty("minecraft.assetsDir", b.toString());
        System.setProperty("user.home", home.toString());
        Client.boot(dir -> writeAssets(dir.resolve("assets"), "17", "game/gamedir.ogg"));

        assertEquals("Arg", found("--assetsDir " + a + " --assetIndex 17"));
        // An --assetsDir that does not exist falls through to the property.
        assertEquals("Prop", found("--assetsDir /nowhere --assetIndex 17"));
        System.clearProperty("minecraft.assetsDir");
        assertEquals("Gamedir", found("--assetIndex 17"));
        // Moving the game folder's assets away leaves only the home source.
        Files.move(Client.gameDir.resolve("assets"), Client.gameDir.resolve("old"));
        assertEquals("Home", found("--assetIndex 17"));
        System.setProperty("user.home", "/nowhere");
        assertEquals("", found("--assetIndex 17"));

        // A missing named index falls back to the largest one; a malformed index lists nothing.
        String dir = "--assetsDir " + a;
        assertEquals("Fiftyfive", found(dir + " --assetIndex 5"));
        // Index 99 does not exist. Both indexes hold one music and one ambient entry, so 5.json is
        // the larger file only because of its longer name.
        assertEquals("Fiftyfive", found(dir + " --assetIndex 99"));
        // An index cut off after its opening bracket lists nothing, even though index 5 is still
        // present.
        Files.writeString(a.resolve("indexes/17.json"), "{\"objects\": [");
        assertEquals("", found(dir + " --assetIndex 17"));
    }

    /** The title of the first track a fresh scan finds with this launch command, or "". */
    private static String found(String args) throws Exception {
        System.setProperty("sun.java.command", "standin.StandinClient --gameDir X " + args);
        Field cache = MinecraftMusicLibrary.class.getDeclaredField("cachedFiles");
        cache.setAccessible(true);
        // The cache is private and static, and clearing it makes discover scan again.
        cache.set(null, null);
        List<File> files = MinecraftMusicLibrary.discover();
        return files.isEmpty() ? "" : MusicDirectory.getTitle(files.get(0).getName());
    }
}
