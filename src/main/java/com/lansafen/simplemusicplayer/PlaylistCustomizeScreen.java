/*
 * Lets the user choose a color and an icon for one playlist, holding both choices in pending
 * fields until Save copies them into the playlist and calls PlaylistManager.save. init sizes the
 * panel from the number of icon rows and stores fixed y positions, and render, renderIconGrid,
 * mouseClicked and mouseScrolled all reuse them. In the icon grid, cell 0 is "None" (an empty
 * name), and cell i shows availableIcons entry i-1; the grid scrolls by whole rows of COLS cells.
 * The color button opens ColorPickerScreen with a callback that writes pendingColor. Cancel,
 * Escape and onClose all return to the parent without writing anything.
 */
package com.lansafen.simplemusicplayer;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;
import org.lwjgl.glfw.GLFW;

/**
 * Screen for customizing a playlist's color and icon.
 */
public class PlaylistCustomizeScreen extends Screen {

    private static final int PANEL_W = 260;
    private static final int PAD     = 10;
    private static final int SWATCH  = 18;
    private static final int ICON_SZ = 20;
    private static final int CELL_SZ = 24;
    private static final int COLS    = 8;
    private static final int GRID_ROWS = 3;
    // cell 0 = "None" (empty string), cells 1+ = PNG files

    private final Screen parent;
    private final Playlist playlist;

    /**
     * An empty pendingColor means the playlist's default color, and anything else is read as hex
     * by effectiveColorArgb. Both pending fields are dereferenced with isEmpty and equals, so they
     * must not be null.
     */
    private String pendingColor;
    private String pendingIcon;
    private List<String> availableIcons;
    /**
     * mouseScrolled clamps this to the range 0..(totalRows - visRows). It survives init reruns
     * because only the constructor and scrolling touch it.
     */
    private int gridScrollRow = 0;  // first cell index shown = gridScrollRow*COLS

    /**
     * These are valid only after init has run, because render and the mouse handlers read them
     * without recomputing.
     */
    private int panelX, panelY, panelH;
    private int colorLabelY, colorRowY, iconLabelY, gridY, btnRowY;
    private int visRows;

    public PlaylistCustomizeScreen(Screen parent, Playlist playlist) {
        super(Component.translatable("simplemusicplayer.gui.playlist.customize.title"));
        this.parent      = parent;
        this.playlist    = playlist;
        this.pendingColor = playlist.color;
        this.pendingIcon  = playlist.iconName;
    }

    @Override
    protected void init() {
        // This starts background loads, and getIcon returns null until each load finishes. Icons
        // still loading are drawn as placeholders on the first frames.
        PlaylistIconManager.preloadAll();
        availableIcons = PlaylistIconManager.listAvailable();

        // total cells = 1 ("None") + N PNGs; visible rows capped at GRID_ROWS
        int totalCells = availableIcons.size() + 1;
        // This is a ceiling division: 10 icons give 11 cells, and (11 + 7) / 8 = 2 rows. With no
        // icons there is 1 cell, which gives 1 row.
        int totalRows  = Math.max(1, (totalCells + COLS - 1) / COLS);
        // Example: 30 icons give 31 cells and 4 rows, so visRows becomes 3 and the fourth row is
        // reached by scrolling.
        visRows = Math.min(totalRows, GRID_ROWS);

        // Panel height: title(9) + sep(4+1+4) + colorLabel(12) + colorRow(18) + gap(8)
        //               + iconLabel(12) + grid(visRows*CELL_SZ) + gap(6) + btnRow(18) + pad(10)
        int innerH = 9 + 4 + 1 + 4 + 12 + SWATCH + 8 + 12 + visRows * CELL_SZ + 6 + 18 + PAD;
        // innerH already ends with the bottom PAD, and this adds the top PAD. With visRows = 3,
        // innerH = 174 and panelH = 184.
        panelH = innerH + PAD;

        panelX = (this.width - PANEL_W) / 2;
        panelY = (this.height - panelH) / 2;

        // Vertical layout
        int y = panelY + PAD + 9 + 4 + 1 + 4; // title, sep, sep-gap
        // Relative to panelY, the offsets are: colorLabelY +28, colorRowY +40, iconLabelY +66,
        // gridY +78, and btnRowY +84 plus visRows*24.
        colorLabelY = y; y += 12;
        colorRowY   = y; y += SWATCH + 8;
        iconLabelY  = y; y += 12;
        gridY       = y; y += visRows * CELL_SZ + 6;
        btnRowY     = y;

        int innerX = panelX + PAD;
        int innerW = PANEL_W - PAD * 2; // 240

        // Color swatch occupies innerX..innerX+SWATCH; buttons start after swatch+gap
        int half   = (innerW - 4) / 2;
        int pickerW = 120;
        // defaultW = 240 - 18 - 4 - 120 - 4 = 94, so the Default button ends at the inner right
        // edge.
        int defaultW = innerW - SWATCH - 4 - pickerW - 4; // remaining after swatch + gap + picker + gap

        addRenderableWidget(Button.builder(
                Component.translatable("simplemusicplayer.gui.playlist.customize.pick_color"),
                b -> openColorPicker())
                .bounds(innerX + SWATCH + 4, colorRowY, pickerW, SWATCH).build());

        // Clearing to "" makes the swatch fall back to playlist.getColorArgb(), and Save stores
        // the empty value.
        addRenderableWidget(Button.builder(
                Component.translatable("simplemusicplayer.gui.playlist.customize.default_color"),
                b -> pendingColor = "")
                .bounds(innerX + SWATCH + 4 + pickerW + 4, colorRowY, defaultW, SWATCH).build());

        addRenderableWidget(Button.builder(
                Component.translatable("simplemusicplayer.gui.playlist.customize.save"),
                b -> save())
                .bounds(innerX, btnRowY, half, SWATCH).build());

        addRenderableWidget(Button.builder(
                Component.translatable("simplemusicplayer.gui.cancel"),
                b -> closeScreen())
                .bounds(innerX + half + 4, btnRowY, half, SWATCH).build());
    }

    /**
     * This is left empty because super.render (called midway through render) would otherwise paint
     * the background over the panel. render draws the background itself first through
     * super.renderBackground.
     */
    @Override
    public void renderBackground(@NotNull GuiGraphics g, int mx, int my, float delta) {}

    @Override
    public void render(@NotNull GuiGraphics g, int mx, int my, float delta) {
        super.renderBackground(g, mx, my, delta);
        // A semi-transparent black overlay dims whatever lies behind the panel.
        g.fill(0, 0, width, height, 0xC0000000);

        g.fill(panelX, panelY, panelX + PANEL_W, panelY + panelH, MusicTheme.pausePanelBg());
        ColorPickerScreen.border(g, panelX, panelY, PANEL_W, panelH, MusicTheme.panelBorder());

        int innerX = panelX + PAD;

        // Color swatch — left of buttons on the color row
        g.fill(innerX, colorRowY, innerX + SWATCH, colorRowY + SWATCH, effectiveColorArgb());
        ColorPickerScreen.border(g, innerX, colorRowY, SWATCH, SWATCH, MusicTheme.panelSep());

        // Icon grid
        renderIconGrid(g, mx, my);

        // super.render() draws the widgets
        super.render(g, mx, my, delta);

        // Title (after super so it's not occluded by widgets)
        String titlePfx = I18n.get("simplemusicplayer.gui.playlist.customize.title") + ": ";
        // The name gets whatever width is left after the prefix. When it is too long, it is cut to
        // leave room for the "…" that is appended.
        int maxNameW = PANEL_W - PAD * 2 - font.width(titlePfx);
        String pname = playlist.name;
        if (font.width(pname) > maxNameW)
            pname = font.plainSubstrByWidth(pname, maxNameW - font.width("…")) + "…";
        g.drawString(font, titlePfx + pname, innerX, panelY + PAD, MusicTheme.textTime());

        // This is panelY + 23, the same 9 + 4 used in init, so the line sits between the title and
        // colorLabelY at panelY + 28.
        int sepY = panelY + PAD + 9 + 4;
        g.fill(innerX, sepY, panelX + PANEL_W - PAD, sepY + 1, MusicTheme.panelSep());

        // Labels
        g.drawString(font, I18n.get("simplemusicplayer.gui.playlist.customize.color_label"),
                innerX, colorLabelY, MusicTheme.textMuted());
        String iconLabel = I18n.get("simplemusicplayer.gui.playlist.customize.icon_label");
        g.drawString(font, iconLabel, innerX, iconLabelY, MusicTheme.textMuted());
        g.drawString(font, I18n.get("simplemusicplayer.gui.playlist.customize.icon_size_hint"),
                innerX + font.width(iconLabel) + 3, iconLabelY, MusicTheme.textDim());

        // With no PNGs only the None cell exists, so the hint is drawn to its right, level with
        // the cell.
        if (availableIcons.isEmpty()) {
            g.drawString(font, I18n.get("simplemusicplayer.gui.playlist.customize.icon_hint"),
                    innerX + CELL_SZ + 4, gridY + 7, MusicTheme.textDim());
        }
    }

    /**
     * This draws the cells from the first visible row onward. Any geometry change here must be
     * mirrored in mouseClicked, which recomputes the same cell rectangles for hit testing.
     */
    private void renderIconGrid(GuiGraphics g, int mx, int my) {
        int innerX = panelX + PAD;

        // Total cells: index 0 = "None", 1..N = PNGs
        int totalCells = 1 + availableIcons.size();
        int startIdx   = gridScrollRow * COLS;

        // Clip to grid bounds
        int gridW = COLS * CELL_SZ;
        // The scissor clips drawing to the visible rows, and it must be paired with the
        // disableScissor at the end.
        g.enableScissor(innerX, gridY, innerX + gridW, gridY + visRows * CELL_SZ);

        for (int i = startIdx; i < totalCells; i++) {
            // Example: with gridScrollRow = 1, i = 8 gives row 0, col 0. Cells past the visible
            // rows are skipped.
            int row = i / COLS - gridScrollRow;
            int col = i % COLS;
            if (row < 0 || row >= visRows) continue;

            int cellX = innerX + col * CELL_SZ;
            int cellY = gridY  + row * CELL_SZ;
            boolean isNone = (i == 0);
            String iname   = isNone ? "" : availableIcons.get(i - 1);
            // Selection compares filenames with pendingIcon, and the None cell counts as selected
            // when pendingIcon is empty.
            boolean sel    = isNone ? pendingIcon.isEmpty() : pendingIcon.equals(iname);
            boolean hov    = mx >= cellX && mx < cellX + CELL_SZ && my >= cellY && my < cellY + CELL_SZ;

            // Selection wins over hover, so a hovered selected cell keeps the accent background.
            int bg = sel ? Config.getAccentDark() : (hov ? MusicTheme.HOVER_OVERLAY : MusicTheme.panelBgAlt());
            g.fill(cellX, cellY, cellX + CELL_SZ, cellY + CELL_SZ, bg);
            if (sel) ColorPickerScreen.border(g, cellX, cellY, CELL_SZ, CELL_SZ, Config.getAccent());

            // (24 - 20) / 2 = 2, which insets the icon by 2 px inside its cell.
            int iconX = cellX + (CELL_SZ - ICON_SZ) / 2;
            int iconY = cellY + (CELL_SZ - ICON_SZ) / 2;

            if (isNone) {
                // Draw a simple "∅" label
                String sym = "∅";
                int sw = font.width(sym);
                g.drawString(font, sym, iconX + (ICON_SZ - sw) / 2, iconY + 5, MusicTheme.textDim());
            } else {
                ResourceLocation rl = PlaylistIconManager.getIcon(iname);
                if (rl != null) {
                    int[] dims = PlaylistIconManager.getDimensions(iname);
                    // Until the dimensions are recorded, the texture is assumed to be ICON_SZ
                    // square. The real size is passed to blit so UVs map one texel per pixel,
                    // drawing the top-left 20×20 region.
                    int tw = dims != null ? dims[0] : ICON_SZ;
                    int th = dims != null ? dims[1] : ICON_SZ;
                    // This resets any tint left by earlier drawing so the icon shows its own
                    // colors.
                    RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
                    g.blit(rl, iconX, iconY, 0f, 0f, ICON_SZ, ICON_SZ, tw, th);
                } else {
                    // A placeholder square is drawn while the icon is still loading, or when
                    // loading failed.
                    g.fill(iconX, iconY, iconX + ICON_SZ, iconY + ICON_SZ, MusicTheme.panelBgDeep());
                }
            }
        }

        g.disableScissor();
    }

    @Override
    public boolean mouseClicked(double mx, double my, int btn) {
        // Only the left button selects an icon, and other buttons go straight to the widgets.
        if (btn == 0) {
            int innerX    = panelX + PAD;
            int totalCells = 1 + availableIcons.size();
            int startIdx   = gridScrollRow * COLS;

            for (int i = startIdx; i < totalCells; i++) {
                int row = i / COLS - gridScrollRow;
                int col = i % COLS;
                if (row < 0 || row >= visRows) continue;
                int cellX = innerX + col * CELL_SZ;
                int cellY = gridY  + row * CELL_SZ;
                if (mx >= cellX && mx < cellX + CELL_SZ && my >= cellY && my < cellY + CELL_SZ) {
                    // Selection only changes pendingIcon, and the playlist is untouched until
                    // Save.
                    pendingIcon = (i == 0) ? "" : availableIcons.get(i - 1);
                    return true;
                }
            }
        }
        return super.mouseClicked(mx, my, btn);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        int innerX = panelX + PAD;
        // Scrolling reacts only while the pointer is over the visible grid.
        if (mx >= innerX && mx < innerX + COLS * CELL_SZ && my >= gridY && my < gridY + visRows * CELL_SZ) {
            int totalCells   = 1 + availableIcons.size();
            int totalRows    = (totalCells + COLS - 1) / COLS;
            int maxScrollRow = Math.max(0, totalRows - visRows);
            // Scrolling up (sy > 0) moves back one row. Example: 31 cells give 4 rows and a
            // maximum of 1, so the value stays within 0..1.
            gridScrollRow = Math.max(0, Math.min(maxScrollRow, gridScrollRow - (int) Math.signum(sy)));
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // Escape returns to the parent screen without saving.
        if (key == GLFW.GLFW_KEY_ESCAPE) { closeScreen(); return true; }
        return super.keyPressed(key, scan, mods);
    }

    private void openColorPicker() {
        // With the default color selected, the picker starts from the playlist's current color
        // with alpha stripped, so 0xFF3366CC becomes "3366CC".
        String initHex = pendingColor.isEmpty()
                ? String.format("%06X", playlist.getColorArgb() & 0x00FFFFFF)
                : pendingColor;
        assert minecraft != null;
        // This screen is passed as the picker's parent so it comes back here. init then runs again
        // and rebuilds widgets and layout, while pending values and scroll position are kept.
        minecraft.setScreen(new ColorPickerScreen(this,
                I18n.get("simplemusicplayer.gui.playlist.customize.color_label"),
                initHex, hex -> pendingColor = hex));
    }

    private void save() {
        // This is the only place the pending choices are written back before persisting.
        playlist.color    = pendingColor;
        playlist.iconName = pendingIcon;
        PlaylistManager.save(playlist);
        closeScreen();
    }

    private void closeScreen() {
        assert minecraft != null;
        minecraft.setScreen(parent);
    }

    /**
     * Routing onClose here means every close path returns to parent without saving.
     */
    @Override public void onClose()       { closeScreen(); }
    @Override public boolean isPauseScreen() { return true; }

    private int effectiveColorArgb() {
        if (!pendingColor.isEmpty()) {
            // Alpha is forced opaque, so "3366CC" becomes 0xFF3366CC. If parsing fails, it falls
            // through to the playlist's own color.
            try { return 0xFF000000 | Integer.parseInt(pendingColor, 16); } catch (Exception ignored) {}
        }
        return playlist.getColorArgb();
    }
}
