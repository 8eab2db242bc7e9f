// Stand-in for Minecraft 1.21.1's client class of this name (only what the mod calls); not the real thing.
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;

/**
 * Measures and draws text with an AWT sans-serif font of 8.5 units, so a line fits the 9-unit line
 * height. Colour codes (a section sign and 0-9/a-f, r to reset) colour what follows and have no width.
 */
public class Font {
    private static final int[] CODE_COLOURS = {0x000000, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA,
            0xFFAA00, 0xAAAAAA, 0x555555, 0x5555FF, 0x55FF55, 0x55FFFF, 0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF};
    private static final FontRenderContext FRC = new FontRenderContext(null, true, true);

    public final int lineHeight = 9;
    private final java.awt.Font awt = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 1).deriveFont(8.5f);
    private final Map<Integer, Float> advances = new ConcurrentHashMap<>();

    private float advance(int cp) {
        return advances.computeIfAbsent(cp, c -> (float) awt.getStringBounds(Character.toString(c), FRC).getWidth());
    }

    private float widthF(String s) {
        float w = 0;
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            // A section sign at the very end is measured and drawn like a character here; the game
            // drops it.
            if (cp == '\u00a7' && i + 1 < s.length()) { i += 2; continue; }
            w += advance(cp);
            i += Character.charCount(cp);
        }
        return w;
    }

    public int width(String s) { return (int) Math.ceil(widthF(s)); }

    public int width(Component c) { return width(c.getString()); }

    /** The longest start of {@code s} that is at most {@code maxWidth} wide. */
    public String plainSubstrByWidth(String s, int maxWidth) {
        float w = 0;
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            if (cp == '\u00a7' && i + 1 < s.length()) { i += 2; continue; }
            w += advance(cp);
            if (w > maxWidth) return s.substring(0, i);
            i += Character.charCount(cp);
        }
        return s;
    }

    /** Splits text into lines of at most {@code maxWidth}, breaking at spaces where it can. */
    public List<String> wrapLines(String s, int maxWidth) {
        List<String> out = new ArrayList<>();
        for (String para : s.split("\n", -1)) {
            while (width(para) > maxWidth) {
                String head = plainSubstrByWidth(para, maxWidth);
                int sp = head.lastIndexOf(' ');
                if (sp > 0) head = head.substring(0, sp);
                if (head.isEmpty()) head = para.substring(0, Math.max(1, Character.charCount(para.codePointAt(0))));
                out.add(head);
                para = para.substring(head.length()).stripLeading();
            }
            out.add(para);
        }
        return out;
    }

    /**
     * Draws {@code s} with its top at y in the graphics' current (GUI-unit) space, darkened to a
     * quarter for a shadow; returns the end x.
     */
    int draw(Graphics2D g, String s, float x, float y, int argb, boolean dark) {
        g.setFont(awt);
        int base = argb;
        int alpha = base >>> 24;
        float cx = x;
        StringBuilder run = new StringBuilder();
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            if (cp == '\u00a7' && i + 1 < s.length()) {
                cx = flush(g, run, cx, y, argb, dark);
                int k = Character.digit(s.charAt(i + 1), 16);
                if (k >= 0) argb = (alpha << 24) | CODE_COLOURS[k];
                else if (Character.toLowerCase(s.charAt(i + 1)) == 'r') argb = base;
                i += 2;
                continue;
            }
            run.appendCodePoint(cp);
            i += Character.charCount(cp);
        }
        return (int) Math.ceil(flush(g, run, cx, y, argb, dark));
    }

    private float flush(Graphics2D g, StringBuilder run, float x, float y, int argb, boolean dark) {
        if (run.isEmpty()) return x;
        String s = run.toString();
        run.setLength(0);
        g.setColor(new Color(dark ? (argb & 0xFF000000) | ((argb & 0xFCFCFC) >> 2) : argb, true));
        g.drawString(s, x, y + 7f);
        return x + widthF(s);
    }
}
