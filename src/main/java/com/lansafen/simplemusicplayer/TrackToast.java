/*
 * Draws a timed "now playing" card, with an optional next-track line, in the corner set by
 * Config.TOAST_POSITION. show stores the names and opens a visibility window, and render, given
 * the screen size, derives the fade from the current time. Once the window has passed, render
 * draws nothing. freeze stretches the window in small steps while it is still open, and all state
 * is static.
 */
package com.lansafen.simplemusicplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;

public final class TrackToast {

    /**
     * Visible for 3000 ms after each show, fading in and out over 500 ms at each end.
     */
    private static final long  SHOW_MS  = 3000;
    private static final long  FADE_MS  = 500;
    private static final int   WIDTH    = 170;
    private static final int   PAD      = 5;

    private static String currentName = "";
    private static String nextName    = "";
    /**
     * The window runs from showSince to showUntil in epoch milliseconds.
     */
    private static volatile long showSince = 0L;
    private static volatile long showUntil = 0L;

    private TrackToast() {}

    public static void show(String current, String next) {
        currentName = current;
        nextName    = next != null ? next : "";
        long now = System.currentTimeMillis();
        float currentAlpha = computeAlpha(now);
        // Backdates the start by the current alpha so a toast already on screen doesn't jump back
        // to transparent: at alpha 0.6, showSince = now - 300 and fade-in resumes at 300 / 500 =
        // 0.6. A hidden toast has alpha 0 and fades in from zero.
        showSince = now - (long)(currentAlpha * FADE_MS);
        showUntil = now + SHOW_MS;
    }

    public static void freeze() {
        // Adds 50 ms per call, but only while the toast is still visible, so an expired one stays
        // hidden.
        if (showUntil > System.currentTimeMillis()) showUntil += 50;
    }

    public static void render(GuiGraphics g, int screenW, int screenH) {
        long now = System.currentTimeMillis();
        if (showUntil - now <= 0) return;

        float alpha = computeAlpha(now);
        if (alpha <= 0) return;

        // The background peaks at alpha 224 while the text reaches 255; very small alphas round to
        // 0 and skip drawing.
        int a  = (int)(alpha * 224);
        int ta = (int)(alpha * 255);
        if (a <= 0 || ta <= 0) return;

        Font font = Minecraft.getInstance().font;
        String header  = I18n.get("simplemusicplayer.gui.toast.now_playing");
        boolean hasNext = !nextName.isEmpty();
        int lines  = 1 + (hasNext ? 1 : 0);
        // With lineHeight 9 and a next line this is 5 + 9 + 2 * 11 + 5 = 41.
        int height = PAD + font.lineHeight + lines * (font.lineHeight + 2) + PAD;

        Config.ToastPosition pos = Config.TOAST_POSITION.get();
        // Right-hand positions sit 4 pixels from the right edge and bottom positions 4 above the
        // bottom edge; every other case uses a 4-pixel margin from the left or top.
        int x = switch (pos) { case TOP_RIGHT, BOTTOM_RIGHT -> screenW - WIDTH - 4; default -> 4; };
        int y = switch (pos) { case BOTTOM_RIGHT, BOTTOM_LEFT -> screenH - height - 4; default -> 4; };

        // Background
        g.fill(x,             y,              x + WIDTH,    y + height,     (a << 24) | 0x0A0A0A);
        // Top accent line
        g.fill(x,             y,              x + WIDTH,    y + 1,          (a << 24) | 0x5588FF);
        // Side and bottom borders
        g.fill(x,             y + 1,          x + 1,        y + height,     (a << 24) | 0x252525);
        g.fill(x + WIDTH - 1, y + 1,          x + WIDTH,    y + height,     (a << 24) | 0x252525);
        g.fill(x,             y + height - 1, x + WIDTH,    y + height,     (a << 24) | 0x252525);

        int tx = x + PAD;
        int ty = y + PAD;
        g.drawString(font, header,                                                        tx, ty,                                    (ta << 24) | 0x5588FF, false);
        g.drawString(font, truncate(font, currentName),                                   tx, ty + font.lineHeight + 2,              (ta << 24) | 0xFFFFFF, false);
        if (hasNext)
            g.drawString(font, truncate(font, I18n.get("simplemusicplayer.gui.toast.next_prefix", nextName)),
                                                                                          tx, ty + font.lineHeight * 2 + 4,          (ta << 24) | 0x888888, false);
    }

    private static float computeAlpha(long now) {
        long remaining = showUntil - now;
        if (remaining <= 0) return 0f;
        long elapsed = now - showSince;
        // Alpha is the smaller of a fade-in ramp from showSince and a fade-out ramp toward
        // showUntil; 200 ms after the start it is 0.4, and 200 ms before the end it is 0.4 again.
        float fadeIn  = elapsed < FADE_MS    ? (float) elapsed   / FADE_MS : 1f;
        float fadeOut = remaining < FADE_MS  ? (float) remaining / FADE_MS : 1f;
        return Math.min(fadeIn, fadeOut);
    }

    private static String truncate(Font font, String s) {
        // Usable width is 170 - 10 = 160; text that overflows is cut to 160 minus the ellipsis
        // width, and the ellipsis is appended.
        int max = WIDTH - PAD * 2;
        if (font.width(s) <= max) return s;
        String ellipsis = "…";
        return font.plainSubstrByWidth(s, max - font.width(ellipsis)) + ellipsis;
    }
}
