/*
 * Holds one status string, set from worker threads, and draws it as a strip above the screen's
 * bottom-left corner. The toast is hidden when the status is empty or after the user dismisses it.
 * render records the drawn width so that handleClick, given the same screen size, can hit-test the
 * close area.
 */
package com.lansafen.simplemusicplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Small status overlay for background operations (downloads, ffmpeg runs,
 * audio conversion). Uses only plain ARGB fills.
 * <p>
 * Clear the status to hide the toast again. A small close button on the
 * right dismisses it early; a new status pushed after a clear re-shows it.
 */
public final class DownloadToast {

    private static final int H = 16;
    private static final int PAD = 5;
    private static final int CLOSE_W = 14;
    private static final int Y_OFFSET = 20;
    /** Volatile: written from background threads and read from the render thread. */
    private static volatile String status    = "";
    private static volatile boolean dismissed = false;
    /** Last rendered width in pixels — used by mouse hit-tests. Updated each render. */
    private static int lastW = 100;

    private DownloadToast() {}

    public static void setStatus(String s) {
        // Only a change from an empty status clears the dismissal, so updates to a running status
        // keep it hidden.
        if (status.isEmpty()) dismissed = false; // new activity — auto-reveal
        status = s;
    }

    public static void clear()      { status = ""; }
    public static boolean isHidden() { return status.isEmpty() || dismissed; }

    public static void render(GuiGraphics g, int sw, int sh) {
        if (isHidden()) return;

        Font font = Minecraft.getInstance().font;
        // Width is the text plus 26 pixels for padding, stripe and close area, capped at the
        // screen width minus 8 so that, with x = 4, the right edge stays 4 pixels inside the
        // screen.
        int w = Math.min(PAD + 2 + font.width(status) + CLOSE_W + PAD, sw - 8);
        lastW = w;
        int x = 4;
        int y = sh - H - Y_OFFSET;

        g.fill(x,         y,     x + w,     y + H, 0xEC111111); // background
        g.fill(x,         y,     x + 2,     y + H, 0xFFBBAA00); // left accent stripe
        g.fill(x,         y,     x + w,     y + 1, 0xFF2A2A2A); // top border
        g.fill(x,         y+H-1, x + w,     y + H, 0xFF2A2A2A); // bottom border
        g.fill(x+w-1,     y,     x + w,     y + H, 0xFF2A2A2A); // right border

        int ty = y + 3;
        g.drawString(font, "×", x + w - 9, ty, 0xFF888888, false);
        g.drawString(font, status, x + PAD + 2, ty, 0xCCCCCC, false);
    }

    public static boolean handleClick(double mx, double my, int sw, int sh) {
        if (isHidden()) return false;
        int x = 4;
        int y = sh - H - Y_OFFSET;
        // The hit area is the rightmost 16 pixels (H) of the last drawn toast, a little wider than
        // CLOSE_W, so clicks just left of the × still dismiss it.
        if (mx >= x + lastW - H && mx <= x + lastW && my >= y && my <= y + H) {
            dismissed = true;
            return true;
        }
        return false;
    }
}
