/*
 * End-to-end tests of the mod's config screen, the colour picker it opens and Config's colour
 * parsing, all run on one booted client through Client. The first test changes settings, saves,
 * and reads the written toml and MusicTheme back, then shows that Cancel keeps the saved accent.
 * Several steps find widgets by their index in children(), so they rely on the order in which the
 * config screen adds them.
 */
package com.lansafen.simplemusicplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntSupplier;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Job 20: the config screen behind the Mods button, its colour picker, and the colour rules. */
class ConfigScreenJobTest {

    @BeforeAll
    static void boot() throws Exception {
        Client.boot();
    }

    /** Job 20: toggles relabel, a picked preset fills the accent, Save writes the toml and the theme follows, Cancel discards. */
    @Test
    void modsButtonConfigSavesPickedAccentAndCancelDiscards() throws Exception {
        Screen title = Client.screen();
        Client.click(Client.widget("Mods"));
        assertInstanceOf(SimpleMusicPlayerConfigScreen.class, Client.screen());
        AbstractWidget resume = labelled("Resume on Launch");
        // Resume on Launch starts off, shown by a ✗ suffix, and one click flips it to ✓.
        assertTrue(resume.getMessage().getString().endsWith("✗"));
        Client.click(resume);
        assertTrue(resume.getMessage().getString().endsWith("✓"));
        AbstractWidget toast = labelled("Toast Position");
        Client.click(toast);
        // One click moves the toast setting to TOP_RIGHT; the label has two spaces after the
        // colon.
        assertEquals("Toast Position:  TOP_RIGHT", toast.getMessage().getString());
        pickPreset(0);
        // Child 4 of the config screen is taken to be the accent hex field, and preset 0 is
        // FF5555.
        assertEquals("FF5555", ((EditBox) Client.screen().children().get(4)).getValue());
        Client.click(Client.widget("Save"));
        // Save returns to the same title screen the config screen was opened from.
        assertSame(title, Client.screen());
        String toml = Files.readString(Client.gameDir.resolve("config/simplemusicplayer-client.toml"));
        assertTrue(toml.contains("accentColor = \"FF5555\""), toml);
        assertTrue(toml.contains("resumeOnLaunch = true") && toml.contains("toastPosition = \"TOP_RIGHT\""), toml);
        // The theme uses the saved accent with full alpha added.
        assertEquals(0xFFFF5555, MusicTheme.accent());

        Client.click(Client.widget("Mods"));
        // Preset 1 is picked but Cancel throws it away, so the accent stays FF5555.
        pickPreset(1);
        Client.click(Client.widget("Cancel"));
        assertSame(title, Client.screen());
        assertEquals(0xFFFF5555, MusicTheme.accent());
    }

    /** ColorPickerScreen: parseHex wants six digits; Done waits for them; Escape returns without calling back. */
    @Test
    void colorPickerWantsSixDigitsAndEscapeDiscards() {
        // Spaces and the # are stripped and case does not matter, while five digits and an empty
        // string give 0.
        assertEquals(0xA1B2C3, ColorPickerScreen.parseHex(" #a1B2c3 "));
        assertEquals(0, ColorPickerScreen.parseHex("A1B2C"));
        assertEquals(0, ColorPickerScreen.parseHex(""));
        Screen parent = Client.screen();
        List<String> picked = new ArrayList<>();
        Client.mc().setScreen(new ColorPickerScreen(parent, "Test", "123456", picked::add));
        // Child 0 is the hex field because init adds it before the buttons.
        EditBox box = (EditBox) Client.screen().children().get(0);
        Client.click(box);
        // The click focuses the field, and backspace removes the last digit.
        Client.key(GLFW.GLFW_KEY_BACKSPACE);
        assertEquals("12345", box.getValue());
        // With five digits Done does nothing, and the picker stays open.
        Client.click(Client.widget("Done"));
        assertInstanceOf(ColorPickerScreen.class, Client.screen());
        // Typing A makes the value six valid digits, 12345A, yet Escape still returns without
        // calling back.
        Client.type("A");
        Client.key(GLFW.GLFW_KEY_ESCAPE);
        assertSame(parent, Client.screen());
        assertTrue(picked.isEmpty());
    }

    /** Config: the theme colours parse the hex (# and spaces allowed) and fall back to their defaults on an invalid value. */
    @Test
    void themeColoursParseHexAndFallBackOnInvalid() {
        // Each colour is checked with a valid value and with an invalid one that must give the
        // default passed here.
        colour(Config.ACCENT_COLOR, Config::getAccent, 0xFF5588FF);
        colour(Config.PANEL_COLOR, Config::getPanelBase, 0xFF101010);
        colour(Config.TEXT_COLOR, Config::getTextBase, 0xFFDDDDDD);
    }

    private static void colour(ModConfigSpec.ConfigValue<String> value, IntSupplier get, int fallback) {
        String saved = value.get();
        // Spaces and the # are allowed, and the result gains full alpha, giving 0xFF0D1117.
        value.set(" #0d1117 ");
        assertEquals(0xFF0D1117, get.getAsInt());
        // G is not a hex digit, so the fallback applies.
        value.set("12345G");
        assertEquals(fallback, get.getAsInt());
        value.set(saved);
    }

    /** Opens the picker with the button right of the accent swatch, clicks preset i of the first row, then Done. */
    private static void pickPreset(int i) {
        // Child 6 is taken to be the button to the right of the accent swatch.
        Client.click((AbstractWidget) Client.screen().children().get(6));
        assertInstanceOf(ColorPickerScreen.class, Client.screen());
        // Done sits at (ix, by), and with two rows gridY = by - 44, so by - 35 is the middle of
        // the first row (gridY + 9) and x + 18i + 9 the middle of column i.
        AbstractWidget done = Client.widget("Done");
        // The grid's two 18 px rows end 8 px above the buttons.
        Client.click(done.getX() + 18 * i + 9, done.getY() - 35);
        Client.click(done);
    }

    private static AbstractWidget labelled(String prefix) {
        // Matches on the start of the label, so toggles are found whatever state suffix they show.
        return (AbstractWidget) Client.screen().children().stream().filter(c -> c instanceof AbstractWidget w
                && w.getMessage().getString().startsWith(prefix)).findFirst().orElseThrow();
    }
}
