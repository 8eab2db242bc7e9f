/*
 * Static drawing helpers for sliders, built only from filled rectangles, so callers just pass ARGB
 * colours and pixel positions.
 */
package com.lansafen.simplemusicplayer;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Slider parts drawn with plain fills: the groove with its filled part, the knob and the round
 * playhead.
 */
public final class SliderRenderer {

    private SliderRenderer() {}

    /** The track over w by h, its first filledPx in the fill colour with a highlight on top. */
    public static void drawGroove(GuiGraphics g, int x, int y, int w, int h, int filledPx,
                                  int track, int fill, int highlight) {
        // filledPx is clamped to the range 0 to w: -5 draws no fill, and w + 20 fills the whole
        // track.
        int f = Math.max(0, Math.min(w, filledPx));
        g.fill(x, y, x + w, y + h, track);
        if (f > 0) {
            g.fill(x, y, x + f, y + h, fill);
            // The highlight covers only the top pixel row of the filled part.
            g.fill(x, y, x + f, y + 1, highlight);
        }
    }

    /** A 5 by 7 knob centred on (x, cy) with a dark outline. */
    public static void drawHandle(GuiGraphics g, int x, int cy, int colour) {
        // The black box is one pixel larger on each side than the colour box, which leaves a 1 px
        // outline.
        g.fill(x - 3, cy - 4, x + 3, cy + 4, 0xFF000000);
        g.fill(x - 2, cy - 3, x + 2, cy + 3, colour);
    }

    /** A 5 by 5 head that looks round: a plus of two bars with the corners left out. */
    public static void drawDot(GuiGraphics g, int x, int cy, int colour) {
        // A 3 by 5 upright bar and a 5 by 3 flat bar overlap in the middle.
        g.fill(x - 1, cy - 2, x + 2, cy + 3, colour);
        g.fill(x - 2, cy - 1, x + 3, cy + 2, colour);
    }
}
