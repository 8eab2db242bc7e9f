/*
 * Boots with only an old simplemusicplayer-common.toml that holds an accent colour and no
 * options.txt. It then checks that the file is renamed to the client config with its value kept
 * and applied, and that the open-player key has no default binding.
 */
package com.lansafen.simplemusicplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 1: an old common config becomes the client config when there is none (no options.txt here). */
class LegacyConfigJobTest {

    @BeforeAll
    static void boot() throws Exception {
        // Written before boot so the file is in place when the client loads its configs.
        Client.boot(dir -> Files.writeString(Files.createDirectories(dir.resolve("config"))
                .resolve("simplemusicplayer-common.toml"), "accentColor = \"FF5555\"\n"));
    }

    /** Job 1: the common file is moved to the client name and its settings are used. */
    @Test
    void legacyCommonConfigBecomesClientConfig() throws Exception {
        Path config = Client.gameDir.resolve("config");
        // The old file must be gone, not copied.
        assertFalse(Files.exists(config.resolve("simplemusicplayer-common.toml")));
        assertTrue(Files.readString(config.resolve("simplemusicplayer-client.toml"))
                .contains("accentColor = \"FF5555\""));
        assertEquals(0xFFFF5555, MusicTheme.accent());
    }

    /** Job 3: without a rebind in options.txt the open-player key is unbound. */
    @Test
    void openPlayerKeyIsUnboundByDefault() {
        // UNKNOWN marks an unbound key.
        assertEquals(InputConstants.UNKNOWN, PlayerKeyBindings.OPEN_PLAYER.getKey());
    }
}
