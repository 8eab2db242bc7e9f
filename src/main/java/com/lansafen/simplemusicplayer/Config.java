/*
 * Declares the mod's NeoForge config spec and turns its hex colour strings into opaque ARGB ints
 * for drawing code. Each colour getter re-reads its value and strips '#' and surrounding
 * whitespace. It reparses only when the text differs, ignoring case, from the last text seen, and
 * caches the result in volatile fields. All accent variants are derived from the one cached
 * accent. SPEC is built last, so it includes every value defined above it.
 */
package com.lansafen.simplemusicplayer;

import com.electronwill.nightconfig.core.file.FileConfig;

import java.lang.reflect.Field;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public class Config
{
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();
    public enum ToastPosition {
        TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT
    }
    public static final ModConfigSpec.BooleanValue ENABLE_MENU_MUSIC = BUILDER
            .comment("Turn off to disable simple music player")
            .define("enableMenuMusic", true);
    public static final ModConfigSpec.EnumValue<ToastPosition> TOAST_POSITION = BUILDER
            .comment("Position of the notifications toasts: Top left, Top right, Bottom left, Bottom right")
            .defineEnum("toastPosition", ToastPosition.TOP_LEFT);
    public static final ModConfigSpec.BooleanValue RESUME_ON_LAUNCH = BUILDER
            .comment("Resume the last played track (at its saved position) when the game starts.")
            .define("resumeOnLaunch", false);
    public static final ModConfigSpec.BooleanValue RESPECT_MUSIC_VOLUME = BUILDER
            .comment("Multiply the player's volume by Minecraft's Master and Music sliders.\n"
                   + "Disable if you keep the vanilla Music slider at 0 but still want this player audible.")
            .define("respectMusicVolume", true);

    /**
     * The validator accepts exactly six hex digits once any '#' is removed, so "#FFCC44" and
     * "ffcc44" pass and "FFF" is rejected.
     */
    public static final ModConfigSpec.ConfigValue<String> ACCENT_COLOR = BUILDER
            .comment("UI accent colour as a 6-digit RGB hex string (no # needed).\n"
                   + "Default: 5588FF (blue).  Examples: FFCC44 warm-yellow, FF5555 red, 44CC88 green.")
            .define("accentColor", "5588FF", o -> o instanceof String s && s.replace("#", "").matches("[0-9a-fA-F]{6}"));

    public static final ModConfigSpec.ConfigValue<String> PANEL_COLOR = BUILDER
            .comment("Base colour for all dark panels and backgrounds as a 6-digit RGB hex.\n"
                   + "Default: 101010 (near-black).  Try 0D1117 (GitHub dark), 1A1A2E (dark blue).")
            .define("panelColor", "101010", o -> o instanceof String s && s.replace("#", "").matches("[0-9a-fA-F]{6}"));

    public static final ModConfigSpec.ConfigValue<String> TEXT_COLOR = BUILDER
            .comment("Primary text colour as a 6-digit RGB hex.\n"
                   + "Default: DDDDDD (light gray).  Try FFFFFF for bright white.")
            .define("textColor", "DDDDDD", o -> o instanceof String s && s.replace("#", "").matches("[0-9a-fA-F]{6}"));

    /**
     * accentRaw holds the text last parsed and accentArgb its result; both start at the default,
     * so reading the default never needs a parse.
     */
    private static volatile int    accentArgb = 0xFF5588FF;
    private static volatile String accentRaw  = "5588FF";

    public static int getAccent() {
        String raw = ACCENT_COLOR.get().trim().replace("#", "");
        if (!raw.equalsIgnoreCase(accentRaw)) {
            accentRaw = raw;
            // OR-ing 0xFF000000 forces full alpha, so "5588FF" becomes 0xFF5588FF. Unparsable text
            // falls back to the default blue, but accentRaw still records it, so the same text is
            // not reparsed on every call.
            try { accentArgb = 0xFF000000 | Integer.parseInt(raw, 16); }
            catch (NumberFormatException ignored) { accentArgb = 0xFF5588FF; }
        }
        return accentArgb;
    }

    public static int getAccentHover()     { return accentMix(30); }
    public static int getAccentHighlight() { return accentMix(40); }
    public static int getAccentPale()      { return accentMix(60); }

    public static int getAccentDark() {
        // Quarters each channel with integer division: 5588FF gives 0x15, 0x22 and 0x3F, so the
        // result is 0xFF15223F.
        int c = getAccent();
        return 0xFF000000 | ((c >> 16 & 0xFF) / 4) << 16 | ((c >> 8 & 0xFF) / 4) << 8 | ((c & 0xFF) / 4);
    }

    /**
     * Keeps the dark accent's RGB and sets its alpha to 0xCC (about 80% opaque), e.g. 0xCC15223F.
     */
    public static int getAccentActiveBg() { return (getAccentDark() & 0x00FFFFFF) | 0xCC000000; }

    /**
     * Moves each channel pct percent of the way toward 255. For 5588FF at 30, red becomes 85 +
     * 170*30/100 = 136 and green 136 + 119*30/100 = 171, giving 0xFF88ABFF.
     */
    private static int accentMix(int pct) {
        int c = getAccent();
        int r = (c >> 16 & 0xFF) + (255 - (c >> 16 & 0xFF)) * pct / 100;
        int g = (c >> 8  & 0xFF) + (255 - (c >> 8  & 0xFF)) * pct / 100;
        int b = (c       & 0xFF) + (255 - (c       & 0xFF)) * pct / 100;
        return 0xFF000000 | Math.min(255, r) << 16 | Math.min(255, g) << 8 | Math.min(255, b);
    }

    /**
     * The panel colour uses the same last-text cache as the accent.
     */
    private static volatile int    panelArgb = 0xFF101010;
    private static volatile String panelRaw  = "101010";

    public static int getPanelBase() {
        String raw = PANEL_COLOR.get().trim().replace("#", "");
        if (!raw.equalsIgnoreCase(panelRaw)) {
            panelRaw = raw;
            try { panelArgb = 0xFF000000 | Integer.parseInt(raw, 16); }
            catch (NumberFormatException ignored) { panelArgb = 0xFF101010; }
        }
        return panelArgb;
    }

    private static volatile int    textArgb = 0xFFDDDDDD;
    private static volatile String textRaw  = "DDDDDD";

    public static int getTextBase() {
        String raw = TEXT_COLOR.get().trim().replace("#", "");
        if (!raw.equalsIgnoreCase(textRaw)) {
            textRaw = raw;
            try { textArgb = 0xFF000000 | Integer.parseInt(raw, 16); }
            catch (NumberFormatException ignored) { textArgb = 0xFFDDDDDD; }
        }
        return textArgb;
    }

    /**
     * The ModConfig whose file saveConfig writes; while it is null, saveConfig does nothing.
     */
    static ModConfig activeModConfig;

    public static void saveConfig() {
        if (activeModConfig == null) return;
        // Reflects over the ModConfig's own declared fields and saves the first value that is a
        // FileConfig. Fields that can't be read are skipped, and if no field matches, nothing is
        // written.
        for (Field field : activeModConfig.getClass().getDeclaredFields()) {
            try {
                field.setAccessible(true);
                Object val = field.get(activeModConfig);
                if (val instanceof FileConfig fc) {
                    fc.save();
                    return;
                }
            } catch (Exception ignored) {}
        }
    }

    static final ModConfigSpec SPEC = BUILDER.build();
}
