/*
 * Clicks Open Folder in the music player and checks, through the file named by XDG_OPEN_OUT, that
 * xdg-open received the music folder's absolute path.
 */
package com.lansafen.simplemusicplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 15: Open Folder hands the music folder to xdg-open (a fake one on PATH, see pom.xml). */
class OpenFolderJobTest {

    @BeforeAll
    static void boot() throws Exception {
        Client.boot();
    }

    /** Job 15: the button opens <dir> with the system's opener. */
    @Test
    void openFolderButtonRunsXdgOpenOnMusicFolder() throws Exception {
        Path out = Path.of(System.getenv("XDG_OPEN_OUT"));
        // Removed first so that only a write caused by this click ends the wait.
        Files.deleteIfExists(out);
        Client.click(Client.widget("Music Player"));
        Client.click(Client.widget("Open Folder"));
        assertTrue(Client.waitFor(() -> Files.exists(out) && out.toFile().length() > 0, 10000));
        // The file must hold exactly the path, with no trailing newline.
        assertEquals(Client.musicDir().toFile().getAbsolutePath(), Files.readString(out));
    }
}
