/*
 * Checks how the mod hooks into vanilla screens and input: the music button on the title screen,
 * key events in a world, and the panel drawn on the pause screen. The order matters: the first
 * test needs the title screen, which is no longer current once the second test enters a world.
 */
package com.lansafen.simplemusicplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.lwjgl.glfw.GLFW;

import standin.StandinClient;

/** Job 2: the title screen's music button; and the mixins and the mod's game-bus listeners take. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TitleScreenJobTest {

    @BeforeAll
    static void boot() throws Exception {
        Client.boot();
    }

    /** Job 2: the 20x20 button left of the Mods row opens the player screen; Back returns to the title. */
    @Test
    @Order(1)
    void musicButtonOpensPlayerAndBackReturnsToTitle() {
        Screen title = Client.screen();
        assertEquals("net.minecraft.client.gui.screens.TitleScreen", title.getClass().getName());
        AbstractWidget music = Client.widget("Music Player");
        // At GUI width 640 the centre is 320, so the button's x must be 196.
        assertEquals(title.width / 2 - 124, music.getX());
        assertEquals(Client.widget("Mods").getY(), music.getY());
        assertEquals(20, music.getWidth());
        Client.click(music);
        assertInstanceOf(MusicSelectionScreen.class, Client.screen());
        Client.click(Client.widget("Back"));
        // assertSame shows Back returns to the very same title screen instance, not a new one.
        assertSame(title, Client.screen());
    }

    /** Holding ` in a world reaches the mod through InputEvent.Key; Escape's pause screen carries the drawn panel. */
    @Test
    @Order(2)
    void inWorldKeyEventsReachModAndPausePanelDraws() {
        StandinClient.enterWorld();
        StandinClient.keyPress(GLFW.GLFW_KEY_GRAVE_ACCENT, 0, 0);
        // isHeld follows the key press and release, which shows the key events reached the mod.
        assertTrue(QuickControlHud.isHeld());
        StandinClient.keyRelease(GLFW.GLFW_KEY_GRAVE_ACCENT, 0, 0);
        assertFalse(QuickControlHud.isHeld());

        Client.key(GLFW.GLFW_KEY_ESCAPE);
        assertEquals("net.minecraft.client.gui.screens.PauseScreen", Client.screen().getClass().getName());
        // The class is vanilla's pause screen, yet it is also a PausePanelInput, so that interface
        // has been added to the vanilla class at runtime.
        assertInstanceOf(PausePanelInput.class, Client.screen());
        // The empty artwork square at GUI (13, 25) of the 640x360 layout, drawn at scale 2.
        assertEquals(MusicTheme.panelBgEntry(), Client.frame().getRGB(30, 54));
    }
}
