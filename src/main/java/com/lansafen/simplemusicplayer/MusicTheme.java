/*
 * Derives the player's UI colors as packed ARGB ints from three configured bases. Accent getters
 * return Config values directly. Panel and border getters brighten or darken the panel base by a
 * fixed amount per channel, and some replace its alpha. Text getters scale the text base to a
 * percentage of its brightness. Each getter rereads Config, so a changed setting shows on the next
 * call, while status and overlay colors stay fixed.
 */
package com.lansafen.simplemusicplayer;

/**
 * Unified mapping for UI colors based on the global panel and text colors.
 * It provides consistent accent, panel backgrounds, borders, and text shades 
 * derived from the base user configurations.
 */
public final class MusicTheme {
    private MusicTheme() {}

    // Accents
    public static int accent()          { return Config.getAccent(); }
    public static int accentHover()     { return Config.getAccentHover(); }
    public static int accentHighlight() { return Config.getAccentHighlight(); }
    public static int accentPale()      { return Config.getAccentPale(); }
    public static int accentDark()      { return Config.getAccentDark(); }
    public static int accentActiveBg()  { return Config.getAccentActiveBg(); }

    // Fixed Status Colors
    public static final int ERROR         = 0xFFFF5555;
    public static final int WARNING       = 0xFFBBAA00;
    public static final int SUCCESS       = 0xFF88FF88;
    public static final int PINK          = 0xFFFF5588;
    // Fixed Overlays
    public static final int HOVER_OVERLAY    = 0x22FFFFFF;
    public static final int SELECTED_OVERLAY = 0x55FFFFFF;
    public static final int DRAG_OVERLAY     = 0x99000000; // semi-transparent dark
    public static final int SHADOW           = 0x28000000;

    // Panels
    public static int panelBg()         { return alpha(0xE0, Config.getPanelBase()); }
    public static int panelBgAlt()      { return shift(Config.getPanelBase(), 10); }
    public static int panelBgDeep()     { return shift(Config.getPanelBase(), -4); }
    public static int panelBgEntry()    { return shift(Config.getPanelBase(), 14); }
    public static int panelBgDark()     { return shift(Config.getPanelBase(), 1); }
    public static int panelBgInner()    { return shift(Config.getPanelBase(), 4); }
    /**
     * Alpha is applied after the shift because shift always resets alpha to 0xFF.
     */
    public static int panelCtxBg()      { return alpha(0xF0, shift(Config.getPanelBase(), 1)); }
    public static int pausePanelBg()    { return alpha(0xEE, shift(Config.getPanelBase(), 4)); }

    // Borders
    public static int panelBorder()      { return shift(Config.getPanelBase(), 21); }
    public static int pausePanelBorder() { return shift(Config.getPanelBase(), 24); }
    public static int panelSep()         { return shift(Config.getPanelBase(), 26); }
    public static int panelCtxBorder()   { return shift(Config.getPanelBase(), 52); }

    // Text variations
    public static int textPrimary()  { return Config.getTextBase(); }
    public static int textTime()     { return textPct(92); }
    public static int textSoft()     { return textPct(85); }
    public static int textDim()      { return textPct(62); }
    public static int textMuted()    { return textPct(46); }
    public static int textGhost()    { return textPct(31); }
    public static int textSubtle()   { return textPct(23); }
    public static int textInactive() { return textPct(77); }

    /**
     * Adds delta to red, green and blue, clamping each, and forces opaque alpha; e.g. base
     * 0x202020 with delta 21 gives 0xFF353535.
     */
    private static int shift(int argb, int delta) {
        int r = clamp(((argb >> 16) & 0xFF) + delta);
        int g = clamp(((argb >> 8) & 0xFF) + delta);
        int b = clamp((argb & 0xFF) + delta);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /**
     * Expects a in 0..255; e.g. alpha(0xE0, 0xFF202020) gives 0xE0202020.
     */
    private static int alpha(int a, int argb) {
        return (a << 24) | (argb & 0x00FFFFFF);
    }

    // Helper to get text at a lower percentage brightness
    private static int textPct(int pct) {
        // Integer division per channel, so 255 at 62 percent becomes 158; the result is always
        // opaque.
        int base = Config.getTextBase();
        int r = clamp(((base >> 16) & 0xFF) * pct / 100);
        int g = clamp(((base >> 8) & 0xFF) * pct / 100);
        int b = clamp((base & 0xFF) * pct / 100);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /**
     * Saturates a channel so an overflowing shift cannot carry into its neighbor.
     */
    private static int clamp(int v) { return Math.max(0, Math.min(255, v)); }
}
