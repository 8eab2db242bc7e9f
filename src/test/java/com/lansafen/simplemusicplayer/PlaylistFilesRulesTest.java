/*
 * Checks how PlaylistManager parses and writes playlist text files. The tests cover header lines
 * for name, colour and icon in any order, with the last name header winning, trimmed values,
 * skipped comment and blank lines, and collapsed duplicate tracks. A file that cannot be read as
 * text gives no playlist at all. The other tests cover create, rename and delete, including a
 * built-in playlist and a playlists folder that has gone missing.
 */
package com.lansafen.simplemusicplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** How PlaylistManager reads and writes <dir>/playlists/*.txt. */
class PlaylistFilesRulesTest {

    @BeforeAll
    static void boot() throws Exception {
        Client.boot(dir -> {
            Path pl = Files.createDirectories(dir.resolve("simplemusicplayer/playlists"));
            // The icon value is trimmed, the second PLAYLIST header replaces "Old", "# note" and
            // the blank line are dropped, and the padded x.ogg and the plain x.ogg end up as a
            // single entry.
            Files.write(pl.resolve("rock.txt"), List.of("#ICON: star.png ", "#PLAYLIST:Old", "", "# note",
                    "  x.ogg  ", "#PLAYLIST:Rock & Roll", "#COLOR:FF9500", "x.ogg", "y.ogg"));
            // A colour that is not hex falls back to the default colour.
            Files.write(pl.resolve("odd.txt"), List.of("#COLOR:nothex"));
            // After the '#', the bytes do not form valid text, and the file yields no playlist.
            Files.write(pl.resolve("bad.txt"), new byte[] {'#', (byte) 0xC3, (byte) 0x28});
        });
    }

    static Playlist byId(String id) {
        return PlaylistManager.getAll().stream().filter(p -> p.id.equals(id)).findFirst().orElse(null);
    }

    @Test
    void headersInAnyOrderSurviveARoundTripAndAMalformedFileIsSkipped() throws Exception {
        PlaylistManager.reload();
        Playlist rock = byId("rock");
        assertEquals(List.of("Rock & Roll", "FF9500", "star.png", List.of("x.ogg", "y.ogg")),
                List.of(rock.name, rock.color, rock.iconName, rock.getTracks()));
        assertEquals(0xFF5588FF, byId("odd").getColorArgb());
        assertEquals(null, byId("bad"));

        // Saving writes the headers in a fixed order (name, colour, icon) followed by the tracks,
        // with the comments and blank lines gone.
        PlaylistManager.save(rock);
        Path file = Client.musicDir().resolve("playlists/rock.txt");
        assertEquals(List.of("#PLAYLIST:Rock & Roll", "#COLOR:FF9500", "#ICON:star.png", "x.ogg", "y.ogg"),
                Files.readAllLines(file));
        // Reloading the saved file gives back the same values.
        PlaylistManager.reload();
        rock = byId("rock");
        assertEquals(List.of("Rock & Roll", "FF9500", "star.png", List.of("x.ogg", "y.ogg")),
                List.of(rock.name, rock.color, rock.iconName, rock.getTracks()));
    }

    @Test
    void renameRewritesTheSameFileAndDeleteRemovesIt() throws Exception {
        // The id is built from the lowercased name with other characters replaced by underscores,
        // plus a suffix, so "My Mix!" gives an id beginning "my_mix_".
        Playlist p = PlaylistManager.create("My Mix!");
        Path file = Client.musicDir().resolve("playlists/" + p.id + ".txt");
        assertTrue(p.id.startsWith("my_mix_"));
        // A blank name is ignored, and the rename rewrites the same file, found through the id.
        PlaylistManager.rename(p, "  ");
        PlaylistManager.rename(p, "Chill");
        assertEquals(List.of("#PLAYLIST:Chill"), Files.readAllLines(file));
        // The first playlist listed is a built-in one; deleting it only empties its name and keeps
        // it listed.
        Playlist fav = PlaylistManager.getAll().getFirst();
        PlaylistManager.rename(fav, "Mine");
        PlaylistManager.delete(fav);
        assertEquals("", fav.name);
        assertTrue(PlaylistManager.getAll().contains(fav));

        PlaylistManager.delete(p);
        assertFalse(Files.exists(file));
        // Deleting again is harmless, and the playlist does not come back on reload.
        PlaylistManager.delete(p);
        PlaylistManager.reload();
        assertEquals(null, byId(p.id));
    }

    @Test
    void aMissingPlaylistsFolderLeavesTheBuiltInsAndIsMadeAgain() throws Exception {
        Path dir = Client.musicDir().resolve("playlists"), kept = dir.resolveSibling("kept");
        // With the folder moved aside, reload lists only the two built-ins and creates the folder
        // again; the original is then put back for the other tests.
        Files.move(dir, kept);
        PlaylistManager.reload();
        assertEquals(List.of(Playlist.FAVORITES_ID, Playlist.MINECRAFT_ID),
                PlaylistManager.getAll().stream().map(p -> p.id).toList());
        assertTrue(Files.isDirectory(dir));
        Files.delete(dir);
        Files.move(kept, dir);
    }
}
