// Stand-in for Minecraft 1.21.1's client class of this name (only what the mod calls); not the real thing.
package net.minecraft.client.gui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Paints with Java2D onto an image. Coordinates are GUI units: one unit is guiScale pixels.
 * Colours are ARGB; text colours with no alpha are opaque.
 */
public class GuiGraphics {
    private final BufferedImage target;
    private final Graphics2D g;
    private final int guiScale;
    private final PoseStack pose = new PoseStack();
    private final Deque<Rectangle> scissors = new ArrayDeque<>();
    private Tooltip tooltip;
    private int tooltipX, tooltipY;

    public GuiGraphics(BufferedImage target, int guiScale) {
        this.target = target;
        this.guiScale = guiScale;
        this.g = target.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        g.setComposite(AlphaComposite.SrcOver);
    }

    public PoseStack pose() { return pose; }

    public int guiWidth() { return target.getWidth() / guiScale; }

    public int guiHeight() { return target.getHeight() / guiScale; }

    /** Sets clip and transform for the next draw: scissor in GUI units, then the pose. */
    private Graphics2D prepare() {
        g.setTransform(new java.awt.geom.AffineTransform());
        g.scale(guiScale, guiScale);
        g.setClip(scissors.isEmpty() ? null : scissors.peek());
        g.transform(pose.last());
        return g;
    }

    /** Limits drawing to the rectangle (GUI units, intersected with any outer one) until disableScissor. */
    public void enableScissor(int x1, int y1, int x2, int y2) {
        Rectangle r = new Rectangle(x1, y1, Math.max(0, x2 - x1), Math.max(0, y2 - y1));
        if (!scissors.isEmpty()) {
            r = r.intersection(scissors.peek());
            if (r.isEmpty()) r = new Rectangle(x1, y1, 0, 0);
        }
        scissors.push(r);
    }

    /**
     * Popping with no scissor left throws NoSuchElementException here; the game throws
     * IllegalStateException for the underflow.
     */
    public void disableScissor() { scissors.pop(); }

    public void fill(int x1, int y1, int x2, int y2, int argb) {
        if ((argb >>> 24) == 0) return;
        Graphics2D gg = prepare();
        gg.setColor(new Color(argb, true));
        gg.fill(new Rectangle2D.Float(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1)));
    }

    /** A vertical gradient from the top colour to the bottom colour. */
    public void fillGradient(int x1, int y1, int x2, int y2, int top, int bottom) {
        Graphics2D gg = prepare();
        gg.setPaint(new java.awt.GradientPaint(0, y1, new Color(top, true), 0, y2, new Color(bottom, true)));
        gg.fill(new Rectangle2D.Float(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1)));
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        if ((color & 0xFC000000) == 0) color |= 0xFF000000;
        Graphics2D gg = prepare();
        if (shadow) font.draw(gg, text, x + 1, y + 1, color, true);
        return font.draw(gg, text, x, y, color, false) + (shadow ? 1 : 0);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text.getString(), x, y, color, true);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return drawString(font, text.getString(), x, y, color, shadow);
    }

    public void drawCenteredString(Font font, String text, int centerX, int y, int color) {
        drawString(font, text, centerX - font.width(text) / 2, y, color, true);
    }

    public void drawCenteredString(Font font, Component text, int centerX, int y, int color) {
        drawCenteredString(font, text.getString(), centerX, y, color);
    }

    /**
     * Draws the w x h region at (u, v) of a texture seen as texWidth x texHeight units (the image
     * is stretched to that size) at (x, y), multiplied by RenderSystem's shader colour.
     */
    public void blit(ResourceLocation id, int x, int y, float u, float v, int w, int h, int texWidth, int texHeight) {
        AbstractTexture tex = Minecraft.getInstance().getTextureManager().getTexture(id);
        BufferedImage img = tex == null ? null : tex.image();
        if (img == null || w <= 0 || h <= 0 || texWidth <= 0 || texHeight <= 0) return;
        float sx = (float) img.getWidth() / texWidth, sy = (float) img.getHeight() / texHeight;
        int sx1 = Math.round(u * sx), sy1 = Math.round(v * sy);
        int sx2 = Math.min(img.getWidth(), Math.round((u + w) * sx)), sy2 = Math.min(img.getHeight(), Math.round((v + h) * sy));
        if (sx2 <= sx1 || sy2 <= sy1) return;
        // Only the covered part of the region is drawn when it runs past the texture.
        int dw = Math.round((sx2 - sx1) / sx), dh = Math.round((sy2 - sy1) / sy);
        float[] c = RenderSystem.getShaderColor();
        BufferedImage src = img.getSubimage(sx1, sy1, sx2 - sx1, sy2 - sy1);
        if (c[0] != 1f || c[1] != 1f || c[2] != 1f || c[3] != 1f) src = tint(src, c);
        prepare().drawImage(src, x, y, dw, dh, null);
    }

    private static BufferedImage tint(BufferedImage src, float[] c) {
        BufferedImage out = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < src.getHeight(); y++)
            for (int x = 0; x < src.getWidth(); x++) {
                int p = src.getRGB(x, y);
                int a = Math.round((p >>> 24) * c[3]), r = Math.round(((p >> 16) & 0xFF) * c[0]);
                int gr = Math.round(((p >> 8) & 0xFF) * c[1]), b = Math.round((p & 0xFF) * c[2]);
                out.setRGB(x, y, (Math.min(a, 255) << 24) | (Math.min(r, 255) << 16) | (Math.min(gr, 255) << 8) | Math.min(b, 255));
            }
        return out;
    }

    /** Keeps a widget's tooltip to be drawn over everything by renderDeferredTooltip. */
    public void deferTooltip(Tooltip t, int mouseX, int mouseY) {
        tooltip = t;
        tooltipX = mouseX;
        tooltipY = mouseY;
    }

    /** Draws the kept tooltip, if any, beside the mouse and inside the screen, then forgets it. */
    public void renderDeferredTooltip(Font font) {
        if (tooltip == null) return;
        List<String> lines = tooltip.toLines(font);
        tooltip = null;
        int w = 0;
        for (String l : lines) w = Math.max(w, font.width(l));
        int h = lines.size() * 10 - 2;
        int x = tooltipX + 12, y = tooltipY - 12;
        if (x + w + 4 > guiWidth()) x = Math.max(4, tooltipX - 16 - w);
        y = Math.max(4, Math.min(y, guiHeight() - h - 4));
        fill(x - 3, y - 3, x + w + 3, y + h + 3, 0xF0100010);
        fill(x - 3, y - 3, x + w + 3, y - 2, 0x505000FF);
        fill(x - 3, y + h + 2, x + w + 3, y + h + 3, 0x5028007F);
        // The side borders are one flat colour here; the game shades them from the top border
        // colour down to the bottom one.
        fill(x - 3, y - 2, x - 2, y + h + 2, 0x505000FF);
        fill(x + w + 2, y - 2, x + w + 3, y + h + 2, 0x505000FF);
        for (int i = 0; i < lines.size(); i++) drawString(font, lines.get(i), x, y + i * 10, 0xFFFFFFFF);
    }
}
