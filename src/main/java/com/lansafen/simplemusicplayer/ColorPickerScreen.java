/*
 * Shows a modal panel for choosing a colour: a swatch that previews the hex field, the field
 * itself, a grid of preset cells and Done and Cancel buttons. init works out the panel geometry
 * for each layout and stores it in panelX, panelY, panelH and gridY, which render, presetAt and
 * the click handler all read, so any change to the geometry belongs in init. A preset click only
 * rewrites the field. The consumer runs only from done, and only for a six-digit value, after
 * which the parent screen comes back.
 */
package com.lansafen.simplemusicplayer;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;
import org.lwjgl.glfw.GLFW;

/**
 * Picks a colour as six hex digits: a preview, a hex field and a grid of presets. Done hands the
 * upper-case hex to the consumer; Cancel and Escape return without calling it.
 */
public class ColorPickerScreen extends Screen {

    private static final int PANEL_W = 200;
    private static final int PAD     = 10;
    private static final int PREVIEW = 24;
    private static final int CELL_SZ = 18;
    private static final int COLS    = 8;

    /**
     * Sixteen presets over COLS = 8 columns make two grid rows; a length that is not a multiple of
     * 8 leaves the last row short, and presetAt returns -1 for its empty cells.
     */
    private static final int[] PRESETS = {
        0xFF5555, 0xFF8844, 0xFFCC44, 0xFFFF55, 0x55FF88, 0x44CC88, 0x55FFFF, 0x5588FF,
        0x3366CC, 0xCC55FF, 0xFF88AA, 0xFF5588, 0xFFFFFF, 0xDDDDDD, 0x888888, 0x101010,
    };

    private final Screen parent;
    private final String initialHex;
    private final Consumer<String> onPick;

    /**
     * Rebuilt on each init; a non-null value left from an earlier layout means the user has
     * already been editing.
     */
    private EditBox hexBox;
    private int panelX, panelY, panelH, gridY;

    public ColorPickerScreen(Screen parent, String label, String initialHex, Consumer<String> onPick) {
        super(Component.literal(label));
        this.parent     = parent;
        this.initialHex = initialHex;
        this.onPick     = onPick;
    }

    /** Draws a 1 px outline inside the rectangle, so it does not grow the box. */
    public static void border(GuiGraphics g, int x, int y, int w, int h, int c) {
        g.fill(x,         y,         x + w,     y + 1,     c);
        g.fill(x,         y + h - 1, x + w,     y + h,     c);
        g.fill(x,         y,         x + 1,     y + h,     c);
        g.fill(x + w - 1, y,         x + w,     y + h,     c);
    }

    /** 0xRRGGBB for six hex digits (a # or spaces around them allowed), otherwise 0. */
    public static int parseHex(String s) {
        // A null becomes empty and fails the match, so null, an empty string, five digits or a
        // stray letter all give 0, the same result as the digits 000000.
        String c = s == null ? "" : s.trim().replace("#", "");
        return c.matches("[0-9a-fA-F]{6}") ? Integer.parseInt(c, 16) : 0;
    }

    @Override
    protected void init() {
        // Ceiling division: 16 presets over 8 columns give (16 + 7) / 8 = 2 rows, and 17 would
        // give 3.
        int rows = (PRESETS.length + COLS - 1) / COLS;
        // title(9) + gap(6) + preview row + gap(8) + grid + gap(8) + buttons(20) + pad
        panelH = PAD + 9 + 6 + PREVIEW + 8 + rows * CELL_SZ + 8 + 20 + PAD;
        // With two rows panelH = 10 + 9 + 6 + 24 + 8 + 36 + 8 + 20 + 10 = 131, and the panel is
        // centred, so a 400 px wide screen puts panelX at 100.
        panelX = (this.width - PANEL_W) / 2;
        panelY = (this.height - panelH) / 2;
        int ix = panelX + PAD;
        int iw = PANEL_W - PAD * 2;
        // rowY is the top of the preview row and is worked out again the same way in render; the
        // two must agree or the swatch and the field no longer line up.
        int rowY = panelY + PAD + 9 + 6;
        gridY = rowY + PREVIEW + 8;

        // Init also reruns on resize, so the text typed so far is kept over the initial value.
        String value = hexBox != null ? hexBox.getValue() : initialHex.trim().replace("#", "").toUpperCase();
        // The field sits 6 px right of the 24 px swatch and 4 px lower, which centres its 16 px
        // height on the swatch.
        hexBox = new EditBox(font, ix + PREVIEW + 6, rowY + 4, iw - PREVIEW - 6, 16, Component.empty());
        // Seven characters leave room for a leading # before six digits. The filter rejects any
        // edit whose text, with # signs removed, is not zero to six hex digits, so the field can
        // hold an incomplete value but never a non-hex one.
        hexBox.setMaxLength(7);
        hexBox.setFilter(s -> s.replace("#", "").matches("[0-9a-fA-F]{0,6}"));
        hexBox.setValue(value);
        addRenderableWidget(hexBox);

        // The two buttons share the inner width with a 4 px gap: an inner width of 180 gives bw =
        // 88, and Cancel starts at ix + 92.
        int bw = (iw - 4) / 2;
        // The buttons start 8 px below the last grid row, matching the sum in panelH.
        int by = gridY + rows * CELL_SZ + 8;
        addRenderableWidget(Button.builder(Component.translatable("simplemusicplayer.gui.colorpicker.done"),
                b -> done()).bounds(ix, by, bw, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("simplemusicplayer.gui.cancel"),
                b -> onClose()).bounds(ix + bw + 4, by, bw, 20).build());
    }

    /**
     * Draws nothing, so no call to it through this screen paints over the panel; render draws the
     * inherited background itself before the panel.
     */
    @Override
    public void renderBackground(@NotNull GuiGraphics g, int mx, int my, float delta) {}

    @Override
    public void render(@NotNull GuiGraphics g, int mx, int my, float delta) {
        // The inherited background is drawn explicitly because this class's renderBackground is
        // empty, and a translucent black layer then dims it under the panel.
        super.renderBackground(g, mx, my, delta);
        g.fill(0, 0, width, height, 0xC0000000);
        g.fill(panelX, panelY, panelX + PANEL_W, panelY + panelH, MusicTheme.pausePanelBg());
        border(g, panelX, panelY, PANEL_W, panelH, MusicTheme.panelBorder());

        int ix = panelX + PAD;
        int rowY = panelY + PAD + 9 + 6;
        // The swatch is made opaque with 0xFF000000, and an incomplete value parses to 0, so the
        // swatch shows black until six digits are present.
        g.fill(ix, rowY, ix + PREVIEW, rowY + PREVIEW, 0xFF000000 | parseHex(hexBox.getValue()));
        border(g, ix, rowY, PREVIEW, PREVIEW, MusicTheme.panelSep());

        // The hover outline uses the same hit test as clicks, so the outlined cell is the one a
        // click at that point would pick.
        int hovered = presetAt(mx, my);
        for (int i = 0; i < PRESETS.length; i++) {
            // Cell i sits at column i % 8 and row i / 8, so i = 10 lands at column 2, row 1, which
            // is ix + 36, gridY + 18.
            int cx = ix + (i % COLS) * CELL_SZ;
            int cy = gridY + (i / COLS) * CELL_SZ;
            // The colour is inset 1 px, so the hover border drawn on the cell's outer pixel frames
            // the colour without covering it.
            g.fill(cx + 1, cy + 1, cx + CELL_SZ - 1, cy + CELL_SZ - 1, 0xFF000000 | PRESETS[i]);
            if (i == hovered) border(g, cx, cy, CELL_SZ, CELL_SZ, MusicTheme.accent());
        }

        // Widgets are drawn after the panel so they appear on top of it, and the title is drawn
        // last.
        super.render(g, mx, my, delta);
        g.drawString(font, this.title, ix, panelY + PAD, MusicTheme.textPrimary());
    }

    @Override
    public boolean mouseClicked(double mx, double my, int btn) {
        // Only the left button (0) selects presets; other buttons, and clicks outside the grid, go
        // on to the widgets.
        int i = btn == 0 ? presetAt(mx, my) : -1;
        if (i >= 0) {
            // Written as six upper-case digits, so 0xFF8844 becomes "FF8844" and 0x101010 keeps
            // its leading digit as "101010".
            hexBox.setValue(String.format("%06X", PRESETS[i]));
            return true;
        }
        return super.mouseClicked(mx, my, btn);
    }

    /** The index of the preset cell under the mouse, or -1. */
    private int presetAt(double mx, double my) {
        // Floor rather than a cast, so points left of or above the grid give a negative column or
        // row; a cast would turn -0.5 into 0 and pick a cell. For example, mx = panelX + 10 + 40
        // gives col 2, and my = gridY + 20 gives row 1, so i = 10.
        int col = (int) Math.floor((mx - panelX - PAD) / CELL_SZ);
        int row = (int) Math.floor((my - gridY) / CELL_SZ);
        int i = row * COLS + col;
        // A row of 0 or more with a column from 0 to 7 makes i non-negative, and i <
        // PRESETS.length also rejects rows below the grid and the empty tail of a short last row.
        return col >= 0 && col < COLS && row >= 0 && i < PRESETS.length ? i : -1;
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // Escape is handled before the default key handling so it goes through onClose and returns
        // to the parent without calling onPick.
        if (key == GLFW.GLFW_KEY_ESCAPE) { onClose(); return true; }
        return super.keyPressed(key, scan, mods);
    }

    private void done() {
        // The value is checked again because the filter lets fewer than six digits through; an
        // incomplete value makes Done do nothing, and the screen stays open.
        String hex = hexBox.getValue().trim().replace("#", "");
        if (!hex.matches("[0-9a-fA-F]{6}")) return;
        // Upper-cased, so "a1b2c3" is handed over as "A1B2C3".
        onPick.accept(hex.toUpperCase());
        assert minecraft != null;
        minecraft.setScreen(parent);
    }

    @Override
    public void onClose() {
        assert minecraft != null;
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() { return true; }
}
