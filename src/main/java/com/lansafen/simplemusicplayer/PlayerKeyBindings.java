package com.lansafen.simplemusicplayer;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import org.lwjgl.glfw.GLFW;

/**
 * All keyboard bindings for SimpleMusicPlayer.
 *
 * Registered under {@value #CATEGORY} so they appear in Minecraft's standard
 * Controls GUI and can be freely remapped. Defaults:
 *
 *   SPACE        — play / pause
 *   Right arrow  — seek +10 s, volume up
 *   Left arrow   — seek −10 s, volume down
 *   Up arrow     — next track
 *   Down arrow   — previous track
 *   M            — mute
 *   S            — shuffle
 *   R            — repeat
 *   ` (backtick) — quick HUD
 *
 * Only {@code InputConstants.Type.KEYSYM} keys are treated as keyboard key codes.
 */
public final class PlayerKeyBindings {

    private PlayerKeyBindings() {}

    public static final String CATEGORY = "key.categories.simplemusicplayer";

    public static final KeyMapping PLAY_PAUSE =
        create("play_pause",      GLFW.GLFW_KEY_SPACE);
    // Up arrow = next, Down arrow = previous, Right = volume up, Left = volume down
    public static final KeyMapping NEXT_TRACK =
        create("next_track",      GLFW.GLFW_KEY_UP);
    public static final KeyMapping PREV_TRACK =
        create("previous_track",  GLFW.GLFW_KEY_DOWN);
    public static final KeyMapping MUTE =
        create("mute",            GLFW.GLFW_KEY_M);
    public static final KeyMapping SEEK_BACK =
        create("seek_back",       GLFW.GLFW_KEY_LEFT);
    public static final KeyMapping SEEK_FORWARD =
        create("seek_forward",    GLFW.GLFW_KEY_RIGHT);
    public static final KeyMapping SHUFFLE =
        create("shuffle",         GLFW.GLFW_KEY_S);
    public static final KeyMapping REPEAT =
        create("repeat",          GLFW.GLFW_KEY_R);
    public static final KeyMapping QUICK_HUD =
        create("quick_hud",       GLFW.GLFW_KEY_GRAVE_ACCENT);
    /**
     * Shares the Right default with SEEK_FORWARD. PlayerMacros.ALL holds no volume macro, so
     * PlayerMacros.handle only seeks on this key.
     */
    public static final KeyMapping VOLUME_UP =
        create("volume_up",       GLFW.GLFW_KEY_RIGHT);
    public static final KeyMapping VOLUME_DOWN =
        create("volume_down",     GLFW.GLFW_KEY_LEFT);
    /**
     * -1 is GLFW_KEY_UNKNOWN, so this mapping starts with no key.
     */
    public static final KeyMapping OPEN_PLAYER =
        create("open_player",     -1); // unbound by default — set via Controls menu

    private static KeyMapping create(String id, int defaultKey) {
        // Translation key is "key.simplemusicplayer." + id, for example
        // "key.simplemusicplayer.play_pause". Each id needs a lang entry.
        return new KeyMapping(
            "key.simplemusicplayer." + id,
            InputConstants.Type.KEYSYM,
            defaultKey,
            CATEGORY
        );
    }

    /**
     * Every mapping must be listed here. One that is left out is never registered and never shows
     * in Controls.
     */
    private static final List<KeyMapping> ALL = List.of(
        PLAY_PAUSE, NEXT_TRACK, PREV_TRACK, MUTE,
        SEEK_BACK, SEEK_FORWARD, SHUFFLE, REPEAT,
        QUICK_HUD, VOLUME_UP, VOLUME_DOWN, OPEN_PLAYER
    );

    /**
     * Must be called from the RegisterKeyMappingsEvent handler. Mappings added later are not
     * registered.
     */
    public static void registerAll(final RegisterKeyMappingsEvent event) {
        ALL.forEach(event::register);
    }

    /**
     * Returns the key code of the currently bound keyboard key, or -1 if the
     * binding is not a keyboard key.
     */
    public static int boundKeyValue(final KeyMapping km) {
        final InputConstants.Key key = km.getKey();
        // Mouse and scancode bindings give -1, so callers comparing against GLFW key codes never
        // match them.
        return key.getType() == InputConstants.Type.KEYSYM ? key.getValue() : -1;
    }

    /**
     * Human-readable label for display in the help strip and settings screen.
     * Handles the most common keys (Space, arrows) with symbols; falls back to
     * Minecraft's own translation for everything else.
     */
    public static String label(final KeyMapping km) {
        final InputConstants.Key key = km.getKey();
        if (key.getType() == InputConstants.Type.KEYSYM) {
            // Matches on the raw key value, so a rebound Space still shows "Space".
            return switch (key.getValue()) {
                case GLFW.GLFW_KEY_SPACE -> "Space";
                case GLFW.GLFW_KEY_RIGHT -> "→";
                case GLFW.GLFW_KEY_LEFT  -> "←";
                case GLFW.GLFW_KEY_UP    -> "↑";
                case GLFW.GLFW_KEY_DOWN  -> "↓";
                default                  -> km.getTranslatedKeyMessage().getString();
            };
        }
        return km.getTranslatedKeyMessage().getString();
    }
}
