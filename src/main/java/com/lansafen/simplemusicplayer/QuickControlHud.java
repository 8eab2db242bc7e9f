/*
 * Shows a quick-control panel while a hold flag is set, and turns keys pressed during the hold
 * into commands on the shared MusicPlayer instance. handleKey covers next, previous, volume steps,
 * mute and pause. render first works out the panel height from the rows that will be shown and
 * places the panel in the corner chosen by TOAST_POSITION. It then draws the status, track title
 * with progress, the volume bar and two rows of key hints, moving a vertical cursor cy down row by
 * row. The only state held here is the held flag; setHeld writes it and render and isHeld read it.
 */
package com.lansafen.simplemusicplayer;

import java.io.File;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;

public final class QuickControlHud {

    private QuickControlHud() {}

    /**
     * Every bar and text line spans WIDTH - 2 * PAD = 198 pixels inside the panel.
     */
    private static final int WIDTH        = 210;
    private static final int PAD          = 6;
    private static final int ROW_H        = 11;
    private static final int BAR_H        = 3;
    /**
     * Each volume key changes volume by 0.05, which is 5 points on the percentage label.
     */
    private static final float VOL_STEP   = 0.05f;

    private static volatile boolean held = false;

    public static boolean isHeld()         { return held; }
    public static void     setHeld(boolean h) { held = h; }

    public static void handleKey(int key, int scanCode) {
        MusicPlayer mp = MusicPlayer.getInstance();
        // Bindings are checked in order and the first match wins, so one key event triggers at
        // most one action.
        if      (PlayerKeyBindings.NEXT_TRACK.matches(key, scanCode)) {
            mp.playNext();
        }
        else if (PlayerKeyBindings.PREV_TRACK.matches(key, scanCode)) {
            mp.playPrevious();
        }
        else if (PlayerKeyBindings.VOLUME_UP.matches(key, scanCode)) {
            mp.setVolume(mp.getVolume() + VOL_STEP);
        }
        else if (PlayerKeyBindings.VOLUME_DOWN.matches(key, scanCode)) {
            mp.setVolume(mp.getVolume() - VOL_STEP);
        }
        else if (PlayerKeyBindings.MUTE.matches(key, scanCode)) {
            // Mute passes the opposite of the current mute state.
            MusicPlayer.toggleMute(!mp.isMuted());
        }
        else if (PlayerKeyBindings.PLAY_PAUSE.matches(key, scanCode)) {
            mp.togglePause();
        }
    }

    public static void render(GuiGraphics g, int screenW, int screenH) {
        if (!held) {
            return;
        }

        MusicPlayer mp   = MusicPlayer.getInstance();
        Font        font = Minecraft.getInstance().font;

        int ACCENT = Config.getAccent();

        // Panel height
        boolean hasTrack = mp.getCurrentFile() != null;
        // Without a track this adds up to 63 pixels. With a track, 12 for the title row and 17 for
        // the bar and time row bring it to 92.
        int panelH = PAD + ROW_H
                + (hasTrack ? ROW_H + 1 : 0)
                + (hasTrack ? BAR_H + 3 + ROW_H : 0)
                + 4
                + ROW_H + 2
                + ROW_H + 1
                + ROW_H + PAD;

        Config.ToastPosition pos = Config.TOAST_POSITION.get();

        // Right corners put the right edge 4 pixels from the screen edge, so a 427-wide screen
        // gives px = 427 - 210 - 4 = 213. Every other position uses x = 4.
        int px = switch (pos) {
            case TOP_RIGHT, BOTTOM_RIGHT -> screenW - WIDTH - 4;
            default -> 4;
        };
        int py = switch (pos) {
            case BOTTOM_LEFT, BOTTOM_RIGHT -> screenH - panelH - 4;
            default -> 4;
        };

        // Draws the dark background, then a 1-pixel accent line on top and 1-pixel grey lines on
        // the left, right and bottom.
        g.fill(px, py, px + WIDTH, py + panelH, 0xF0080808);
        g.fill(px, py,              px + WIDTH, py + 1,          ACCENT);
        g.fill(px, py + 1,          px + 1,     py + panelH,     0xFF1E1E1E);
        g.fill(px + WIDTH - 1, py + 1, px + WIDTH, py + panelH,  0xFF1E1E1E);
        g.fill(px, py + panelH - 1, px + WIDTH, py + panelH,     0xFF1E1E1E);

        int cx = px + PAD;
        int cy = py + PAD;

        // Title row
        String statusLabel;
        int statusColor;
        // A playing, unpaused track uses the accent color; paused shows grey; otherwise a neutral
        // label is drawn dim.
        if (mp.isPlaying() && !mp.isPaused()) {
            statusLabel = I18n.get("simplemusicplayer.gui.selection.status.playing");
            statusColor = ACCENT;
        }
        else if (mp.isPaused()) {
            statusLabel = I18n.get("simplemusicplayer.gui.selection.status.paused");
            statusColor = 0xFFAAAAAA;
        }
        else {
            statusLabel = I18n.get("simplemusicplayer.quickhud.label");
            statusColor = 0xFF555555;
        }
        g.drawString(font, statusLabel, cx, cy, statusColor, false);
        cy += ROW_H;

        // Track name + progress
        if (hasTrack) {
            cy += 1;
            File  f       = mp.getCurrentFile();
            String trackName =truncate(font, MusicDirectory.getTitle(f.getName()), WIDTH - PAD * 2);
            g.drawString(font, trackName, cx, cy, 0xFFFFFFFF, false);
            cy += ROW_H;

            cy += 2;
            float frac = mp.getPositionFraction();
            int barW = WIDTH - PAD * 2;
            g.fill(cx, cy, cx + barW,                                         cy + BAR_H, 0xFF252525);
            // Fill width is barW * frac, so 0.5 gives 99. The minimum of 1 leaves a sliver visible
            // at the very start.
            g.fill(cx, cy, cx + Math.max(1, (int)(barW * frac)),              cy + BAR_H, ACCENT);
            cy += BAR_H + 1;
            float dur     = mp.getDurationSeconds();
            // Elapsed time comes from the fraction, not a separate clock: 0.25 of 200 seconds
            // gives "0:50 / 3:20".
            int   elapsed = (int)(frac * dur);
            g.drawString(font, fmt(elapsed) + " / " + fmt((int) dur), cx, cy, 0xFF555555, false);
            cy += ROW_H;
        }

        // Volume bar
        cy += 2;
        g.fill(px + 1, cy, px + WIDTH - 1, cy + 1, 0xFF181818);
        cy += 3;

        boolean muted = mp.isMuted();
        float   vol   = mp.getVolume();
        String  volStr = muted
                ? I18n.get("simplemusicplayer.quickhud.muted")
                : (int)(vol * 100) + "%";

        // The volume bar shrinks to leave room for its label plus a 4-pixel gap, and the label is
        // drawn just after the bar.
        int volLabelW = font.width(volStr) + 4;
        int volBarW   = WIDTH - PAD * 2 - volLabelW;

        g.fill(cx, cy + 2, cx + volBarW, cy + 2 + 3, 0xFF252525);
        // The fill is skipped when muted or at zero. Otherwise its width is volBarW * vol with a
        // 1-pixel minimum, so 0.5 of 170 gives 85.
        if (!muted && vol > 0) {
            g.fill(cx, cy + 2, cx + Math.max(1, (int)(volBarW * vol)), cy + 2 + 3, ACCENT);
        }
        g.drawString(font, volStr, cx + volBarW + 4, cy, muted ? 0xFF666666 : 0xFF888888, false);
        cy += ROW_H;

        // Keybind hint rows  (two rows of 3 slots)
        cy += 2;
        renderHints(g, font, cx, cy,
                new String[]{PlayerKeyBindings.label(PlayerKeyBindings.NEXT_TRACK),  I18n.get("simplemusicplayer.quickhud.hint.next")},
                new String[]{PlayerKeyBindings.label(PlayerKeyBindings.PREV_TRACK),  I18n.get("simplemusicplayer.quickhud.hint.prev")},
                new String[]{PlayerKeyBindings.label(PlayerKeyBindings.PLAY_PAUSE),  I18n.get("simplemusicplayer.quickhud.hint.playpause")});
        cy += ROW_H + 1;
        renderHints(g, font, cx, cy,
                new String[]{PlayerKeyBindings.label(PlayerKeyBindings.VOLUME_DOWN), I18n.get("simplemusicplayer.quickhud.hint.voldown")},
                new String[]{PlayerKeyBindings.label(PlayerKeyBindings.VOLUME_UP),   I18n.get("simplemusicplayer.quickhud.hint.volup")},
                new String[]{PlayerKeyBindings.label(PlayerKeyBindings.MUTE),        I18n.get("simplemusicplayer.quickhud.hint.mute")});
    }

    /** Renders [key] action pairs side by side starting at (x, y). Each pair is {keyName, actionLabel}. */
    @SafeVarargs
    private static void renderHints(GuiGraphics g, Font font, int x, int y, String[]... pairs) {
        // Each key gets a 9-pixel-tall box that is 4 pixels wider than its text, with a lighter
        // top line. The action text starts 2 pixels after the box, and the next pair starts 8
        // pixels after that text.
        int cx = x;
        for (String[] pair : pairs) {
            String key    = pair[0];
            String action = pair[1];
            int    kw     = font.width(key) + 4;
            g.fill(cx, y, cx + kw, y + 9, 0xFF0D1B2E);
            g.fill(cx, y,         cx + kw, y + 1, 0xFF1A3B6A);
            g.drawString(font, key, cx + 2, y + 1, 0xFF8AA0CC, false);
            cx += kw+2;
            g.drawString(font, action, cx, y + 1, 0xFF555555, false);
            cx += font.width(action) + 8;
        }
    }

    private static String truncate(Font font, String s, int maxW) {
        // Text that fits is returned as is. Otherwise room for the ellipsis is reserved first, so
        // the cut text plus "…" stays within maxW.
        if (font.width(s) <= maxW) {
            return s;
        }
        return font.plainSubstrByWidth(s, maxW - font.width("…")) + "…";
    }

    private static String fmt(int secs) {
        // Negative seconds show as 0:00. Minutes are never carried into hours, so 125 gives "2:05"
        // and 3725 gives "62:05".
        if (secs < 0) {
            secs = 0;
        }
        return String.format("%d:%02d", secs / 60, secs % 60);
    }
}
