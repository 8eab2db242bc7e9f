/*
 * Boots with an options.txt that binds the open-player key to O. It then checks the default client
 * config and the mod's twelve key mappings, and that pressing O in a world opens the music
 * selection screen.
 */
package com.lansafen.simplemusicplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import standin.StandinClient;

/** Job 1: the client constructs the mod, writes its config and registers its key mappings. */
class LoadJobTest {

    @BeforeAll
    static void boot() throws Exception {
        // The binding is written before boot so the client reads it when it loads its options.
        Client.boot(dir -> Files.writeString(dir.resolve("options.txt"),
                "key_key.simplemusicplayer.open_player:key.keyboard.o\n"));
    }

    @Test
    void writesClientConfigAndRegistersTwelveKeyMappings() throws Exception {
        Path toml = Client.gameDir.resolve("config/simplemusicplayer-client.toml");
        // 5588FF is the default accent written on first load.
        assertTrue(Files.readString(toml).contains("accentColor = \"5588FF\""));
        // Counts only the mappings in the mod's own category.
        assertEquals(12, StandinClient.keyMappings().stream()
                .filter(k -> k.getCategory().equals("key.categories.simplemusicplayer")).count());
    }

    /** Job 3: the open-player key, bound to O in options.txt, opens the player in a world with no screen. */
    @Test
    void openPlayerKeyBoundInOptionsOpensPlayerInWorld() {
        StandinClient.enterWorld();
        Client.key(GLFW.GLFW_KEY_O);
        // One tick lets the key press be handled before the screen is checked.
        Client.ticks(1);
        assertInstanceOf(MusicSelectionScreen.class, Client.screen());
    }
}
