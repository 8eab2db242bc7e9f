/*
 * Edits the mod's client settings in a centred panel and writes nothing to Config until Save is
 * pressed. init copies the Config values into local fields once, then builds the toggle buttons,
 * three colour rows and the Save/Cancel buttons; each colour row has a hex edit box, a live swatch
 * and a picker button. Every widget callback changes only the local fields. A picker button opens
 * ColorPickerScreen with this screen as parent and a callback that writes the chosen hex back.
 * Saving checks the boxes, copies every local value into Config, saves and returns to the parent
 * screen, while Cancel and Escape just return.
 */
package com.lansafen.simplemusicplayer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;

public class SimpleMusicPlayerConfigScreen extends Screen {

    // ── layout ────────────────────────────────────────────────────────────────
    private static final int PAD    = 10;
    /**
     * Panel width; the inner content width is PANEL_W - 2 * PAD = 320, and the toggle buttons and
     * the colour rows share it.
     */
    private static final int PANEL_W = 340;
    private static final int ROW_H  = 18;
    private static final int CLR_H  = 16; // hex field + swatch height
    private static final int SW_W   = 16; // color swatch width
    private static final int PICK_W = 22; // picker-open button width

    /**
     * Six colours drawn as a 3-by-2 grid on each picker button and read as PICKER_PALETTE[row * 3
     * + col]; only drawn, and the picked colour itself comes back from ColorPickerScreen.
     */
    private static final int[] PICKER_PALETTE = {
        0xFFFF5555, 0xFFFFCC44,
        0xFF55FF88, 0xFF5588FF,
        0xFFCC55FF, 0xFFFF88AA,
    };

    // Y offsets from panelY
    private static final int Y_TITLE     = PAD;
    /**
     * Each offset is chained from the one above, so adding a row moves everything below it; with
     * PAD 10 the chain gives Y_ENABLE 41, Y_ACCENT 151, Y_BTNS 217 and PANEL_H 247.
     */
    private static final int Y_SEP1      = Y_TITLE + 9 + 4;
    private static final int Y_PLAY_HDR  = Y_SEP1 + 6;
    private static final int Y_ENABLE    = Y_PLAY_HDR + 12;
    private static final int Y_TOAST     = Y_ENABLE + ROW_H + 4;
    private static final int Y_RESUME    = Y_TOAST + ROW_H + 4;
    private static final int Y_RESPECT   = Y_RESUME + ROW_H + 4;
    private static final int Y_SEP2      = Y_RESPECT + ROW_H + 8;
    private static final int Y_THEME_HDR = Y_SEP2 + 6;
    private static final int Y_ACCENT    = Y_THEME_HDR + 12;
    private static final int Y_PANEL_CLR = Y_ACCENT + CLR_H + 5;
    private static final int Y_TEXT      = Y_PANEL_CLR + CLR_H + 5;
    private static final int Y_BTNS      = Y_TEXT + CLR_H + 8;
    /**
     * Total height ends with the 20-high Save/Cancel row plus bottom padding; init uses it to
     * centre the panel vertically.
     */
    private static final int PANEL_H     = Y_BTNS + 20 + PAD;

    /**
     * Screen restored on Save, Cancel or Escape.
     */
    private final Screen parent;
    /**
     * Set by the first init so later init calls, such as on a window resize or when this screen is
     * shown again, keep the edits in progress instead of reloading from Config.
     */
    private boolean initialized;

    // local edit state
    private boolean        localEnable;
    /**
     * Working copies edited by the widgets; Config only receives them in saveAndClose. Colour
     * strings hold hex digits without '#', uppercased once accepted.
     */
    private Config.ToastPosition localToast;
    private boolean        localResume;
    private boolean        localRespect;
    private String         localAccent;
    private String         localPanel;
    private String         localText;

    // panel origin
    private int panelX, panelY;

    // widgets
    private Button    enableBtn, toastBtn, resumeBtn, respectBtn;
    /**
     * Kept as fields so the picker callbacks and saveAndClose can read and set their text.
     */
    private EditBox   accentBox, panelBox, textBox;

    public SimpleMusicPlayerConfigScreen(Screen parent) {
        super(Component.translatable("simplemusicplayer.configuration.title"));
        this.parent = parent;
    }

    // ── lifecycle ─────────────────────────────────────────────────────────────

    @Override
    protected void init() {
        if (!initialized) {
            localEnable  = Config.ENABLE_MENU_MUSIC.get();
            localToast   = Config.TOAST_POSITION.get();
            localResume  = Config.RESUME_ON_LAUNCH.get();
            localRespect = Config.RESPECT_MUSIC_VOLUME.get();
            // Colours are normalised by trimming, removing every '#' and uppercasing, so "
            // #ab12cd" becomes "AB12CD".
            localAccent  = Config.ACCENT_COLOR.get().trim().replace("#", "").toUpperCase();
            localPanel   = Config.PANEL_COLOR.get().trim().replace("#", "").toUpperCase();
            localText    = Config.TEXT_COLOR.get().trim().replace("#", "").toUpperCase();
            initialized  = true;
        }

        // Integer centring, recomputed on every init so the panel follows the current window size.
        panelX = (this.width - PANEL_W) / 2;
        panelY = (this.height - PANEL_H) / 2;

        int ix = panelX + PAD;
        int iw = PANEL_W - PAD * 2;

        // ── Playback section ───────────────────────────────────────────────
        enableBtn = Button.builder(enableLabel(), btn -> {
            // Only the local flag flips; the label is rebuilt so its tick or cross follows it.
            localEnable = !localEnable;
            btn.setMessage(enableLabel());
        }).bounds(ix, panelY + Y_ENABLE, iw, ROW_H).build();
        this.addRenderableWidget(enableBtn);

        toastBtn = Button.builder(toastLabel(), btn -> {
            Config.ToastPosition[] vals = Config.ToastPosition.values();
            // Moves to the next enum constant and wraps from the last one back to the first.
            localToast = vals[(localToast.ordinal() + 1) % vals.length];
            btn.setMessage(toastLabel());
        }).bounds(ix, panelY + Y_TOAST, iw, ROW_H).build();
        this.addRenderableWidget(toastBtn);

        resumeBtn = Button.builder(resumeLabel(), btn -> {
            localResume = !localResume;
            btn.setMessage(resumeLabel());
        }).bounds(ix, panelY + Y_RESUME, iw, ROW_H).build();
        resumeBtn.setTooltip(Tooltip.create(Component.translatable(
                "simplemusicplayer.configuration.resumeOnLaunch.tooltip")));
        this.addRenderableWidget(resumeBtn);

        respectBtn = Button.builder(respectLabel(), btn -> {
            localRespect = !localRespect;
            btn.setMessage(respectLabel());
        }).bounds(ix, panelY + Y_RESPECT, iw, ROW_H).build();
        respectBtn.setTooltip(Tooltip.create(Component.translatable(
                "simplemusicplayer.configuration.respectMusicVolume.tooltip")));
        this.addRenderableWidget(respectBtn);

        // ── Theme color rows ───────────────────────────────────────────────
        // layout: [label (labelW)] [4px] [editbox (editW)] [4px] [swatch (SW_W)] [4px] [picker btn (PICK_W)]
        int labelW = Math.max(font.width(Component.translatable("simplemusicplayer.configuration.accentColor")),
                     Math.max(font.width(Component.translatable("simplemusicplayer.configuration.panelColor")),
                              font.width(Component.translatable("simplemusicplayer.configuration.textColor"))));
        // All three rows share this x, taken from the widest translated label, so the boxes line
        // up in one column.
        int editX = ix + labelW + 4;
        // The box gets whatever the fixed parts leave, but never less than 50; a 60-wide label
        // gives 320 - 60 - 4 - 4 - 16 - 4 - 22 = 210.
        int editW = Math.max(50, iw - labelW - 4 - 4 - SW_W - 4 - PICK_W);
        int swX   = editX + editW + 4;
        int pkX   = swX + SW_W + 4;

        // The box responder writes only complete six-digit values into localAccent; the panel and
        // text rows repeat the same pattern.
        accentBox = makeHexBox(editX, panelY + Y_ACCENT, editW, localAccent, s -> localAccent = s);
        this.addRenderableWidget(accentBox);
        // The swatch reads the box text on every frame, so it follows typing without a listener.
        this.addRenderableWidget(makeSwatch(swX, panelY + Y_ACCENT,
                () -> ColorPickerScreen.parseHex(accentBox.getValue())));
        // The picker gets the translated row label and the current box text; its callback sets
        // both the local field and the box so the two stay in step.
        this.addRenderableWidget(makePickerBtn(pkX, panelY + Y_ACCENT, I18n.get("simplemusicplayer.configuration.accentColor"), () -> accentBox.getValue(),
                hex -> { localAccent = hex; accentBox.setValue(hex); }));

        panelBox = makeHexBox(editX, panelY + Y_PANEL_CLR, editW, localPanel, s -> localPanel = s);
        this.addRenderableWidget(panelBox);
        this.addRenderableWidget(makeSwatch(swX, panelY + Y_PANEL_CLR,
                () -> ColorPickerScreen.parseHex(panelBox.getValue())));
        this.addRenderableWidget(makePickerBtn(pkX, panelY + Y_PANEL_CLR, I18n.get("simplemusicplayer.configuration.panelColor"), () -> panelBox.getValue(),
                hex -> { localPanel = hex; panelBox.setValue(hex); }));

        textBox = makeHexBox(editX, panelY + Y_TEXT, editW, localText, s -> localText = s);
        this.addRenderableWidget(textBox);
        this.addRenderableWidget(makeSwatch(swX, panelY + Y_TEXT,
                () -> ColorPickerScreen.parseHex(textBox.getValue())));
        this.addRenderableWidget(makePickerBtn(pkX, panelY + Y_TEXT, I18n.get("simplemusicplayer.configuration.textColor"), () -> textBox.getValue(),
                hex -> { localText = hex; textBox.setValue(hex); }));

        // ── Save / Cancel ──────────────────────────────────────────────────
        int bw = (iw - 4) / 2;
        // Two equal halves with a 4-pixel gap: (320 - 4) / 2 = 158 each.
        this.addRenderableWidget(Button.builder(
                Component.translatable("simplemusicplayer.configuration.save"),
                btn -> saveAndClose()
                ).bounds(ix, panelY + Y_BTNS, bw, 20).build());

        this.addRenderableWidget(Button.builder(
                Component.translatable("simplemusicplayer.gui.cancel"),
                btn -> cancelAndClose()
        ).bounds(ix + bw + 4, panelY + Y_BTNS, bw, 20).build());
    }

    // ── render ────────────────────────────────────────────────────────────────

    @Override
    public void renderBackground(@NotNull GuiGraphics g, int mx, int my, float pt) {}

    @Override
    public void render(@NotNull GuiGraphics g, int mx, int my, float pt) {
        // The empty renderBackground override above stops super.render from painting a background
        // over the panel, so the Screen version is called here first and then covered by a dark
        // full-screen fill.
        super.renderBackground(g, mx, my, pt);
        g.fill(0, 0, width, height, 0xC8000000);

        // panel
        g.fill(panelX, panelY, panelX + PANEL_W, panelY + PANEL_H, MusicTheme.pausePanelBg());
        ColorPickerScreen.border(g, panelX, panelY, PANEL_W, PANEL_H, MusicTheme.panelBorder());

        // Widgets draw after the panel fill so they sit on top of it, and the text below draws
        // after the widgets.
        super.render(g, mx, my, pt);

        int tx = panelX + PAD;

        // title
        g.drawString(font, this.title, tx, panelY + Y_TITLE, MusicTheme.textPrimary());
        // One-pixel separator across the inner width under the title.
        g.fill(tx, panelY + Y_SEP1, panelX + PANEL_W - PAD, panelY + Y_SEP1 + 1, MusicTheme.panelSep());

        // section headers
        g.drawString(font, Component.translatable(
                "simplemusicplayer.configuration.section.simplemusicplayer.client.toml.title"),
                tx, panelY + Y_PLAY_HDR, MusicTheme.textMuted());
        g.fill(tx, panelY + Y_SEP2, panelX + PANEL_W - PAD, panelY + Y_SEP2 + 1, MusicTheme.panelSep());
        g.drawString(font, Component.translatable("simplemusicplayer.configuration.theme"),
                tx, panelY + Y_THEME_HDR, MusicTheme.textMuted());

        // row labels
        int ix = panelX + PAD, ly = 4;
        g.drawString(font, Component.translatable("simplemusicplayer.configuration.accentColor"), ix, panelY + Y_ACCENT    + ly, MusicTheme.textSoft());
        g.drawString(font, Component.translatable("simplemusicplayer.configuration.panelColor"),  ix, panelY + Y_PANEL_CLR + ly, MusicTheme.textSoft());
        g.drawString(font, Component.translatable("simplemusicplayer.configuration.textColor"),   ix, panelY + Y_TEXT      + ly, MusicTheme.textSoft());
    }

    // ── widget factories ──────────────────────────────────────────────────────

    private EditBox makeHexBox(int x, int y, int w, String initial, java.util.function.Consumer<String> onChange) {
        // Same height as the swatch and the picker button in the row.
        EditBox box = new EditBox(font, x, y, w, CLR_H, Component.empty());
        // Seven characters allow six digits plus one '#'.
        box.setMaxLength(7);
        // Rejects any edit that, with '#' removed, exceeds six characters or holds a non-hex
        // character; shorter partial values are allowed while typing.
        box.setFilter(s -> s.replace("#", "").matches("[0-9a-fA-F]{0,6}"));
        box.setValue(initial);
        // Partial input is ignored, so the backing field keeps the last complete value: "#12ab3"
        // changes nothing, while "#12ab34" sends "12AB34".
        box.setResponder(s -> {
            String c = s.trim().replace("#", "");
            if (c.matches("[0-9a-fA-F]{6}")) onChange.accept(c.toUpperCase());
        });
        return box;
    }

    /**
     * Coloured square with an empty onPress, so clicking it does nothing; it only draws the colour
     * its supplier returns.
     */
    private AbstractButton makeSwatch(int x, int y, java.util.function.IntSupplier colorFn) {
        return new AbstractButton(x, y, SW_W, CLR_H, Component.empty()) {
            @Override public void onPress() {}
            @Override protected void updateWidgetNarration(@NotNull NarrationElementOutput n) { defaultButtonNarrationText(n); }
            @Override
            public void renderWidget(@NotNull GuiGraphics g, int mx, int my, float pt) {
                // OR-ing in 0xFF000000 forces full alpha, so the swatch always draws opaque
                // whatever RGB value the supplier returns.
                g.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(), 0xFF000000 | colorFn.getAsInt());
                ColorPickerScreen.border(g, getX(), getY(), getWidth(), getHeight(), MusicTheme.panelSep());
            }
        };
    }

    private AbstractButton makePickerBtn(int x, int y, String fieldLabel,
                                          java.util.function.Supplier<String> getHex,
                                          java.util.function.Consumer<String> onPick) {
        return new AbstractButton(x, y, PICK_W, CLR_H, Component.empty()) {
            @Override public void onPress() {
                String hex = getHex.get().trim().replace("#", "");
                // An empty or partial box opens the picker at the fixed default "5588FF".
                if (!hex.matches("[0-9a-fA-F]{6}")) hex = "5588FF";
                assert minecraft != null;
                // This screen is passed as the picker's parent, with onPick as the callback that
                // receives the result.
                minecraft.setScreen(new ColorPickerScreen(SimpleMusicPlayerConfigScreen.this, fieldLabel, hex, onPick));
            }
            @Override protected void updateWidgetNarration(@NotNull NarrationElementOutput n) { defaultButtonNarrationText(n); }
            @Override
            public void renderWidget(@NotNull GuiGraphics g, int mx, int my, float pt) {
                g.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(),
                        isHoveredOrFocused() ? MusicTheme.panelBgAlt() : MusicTheme.panelBgDark());
                // On a 22x16 button each cell is (22 - 2) / 3 = 6 wide and (16 - 2) / 2 = 7 high,
                // so the grid covers 18x14 from the one-pixel inset and the hover fill shows
                // around it.
                int cw = (getWidth() - 2) / 3, ch = (getHeight() - 2) / 2;
                for (int row = 0; row < 2; row++)
                    for (int col = 0; col < 3; col++)
                        g.fill(getX() + 1 + col * cw, getY() + 1 + row * ch,
                               getX() + 1 + (col + 1) * cw, getY() + 1 + (row + 1) * ch,
                               PICKER_PALETTE[row * 3 + col]);
                // The border switches to the accent colour while the button is hovered or focused.
                ColorPickerScreen.border(g, getX(), getY(), getWidth(), getHeight(),
                        isHoveredOrFocused() ? MusicTheme.accent() : MusicTheme.panelSep());
            }
        };
    }

    // ── button labels ─────────────────────────────────────────────────────────

    private Component enableLabel() {
        // The appended "§" formatting code colours the tick and the cross differently; resumeLabel
        // and respectLabel use the same suffix.
        return Component.translatable("simplemusicplayer.configuration.enableMenuMusic")
                .append(localEnable ? Component.literal(":  §a✓") : Component.literal(":  §c✗"));
    }

    /**
     * Shows the raw enum constant name, not a translated string.
     */
    private Component toastLabel() {
        return Component.translatable("simplemusicplayer.configuration.toastPosition")
                .append(Component.literal(":  " + localToast.name()));
    }

    private Component resumeLabel() {
        return Component.translatable("simplemusicplayer.configuration.resumeOnLaunch")
                .append(localResume ? Component.literal(":  §a✓") : Component.literal(":  §c✗"));
    }

    private Component respectLabel() {
        return Component.translatable("simplemusicplayer.configuration.respectMusicVolume")
                .append(localRespect ? Component.literal(":  §a✓") : Component.literal(":  §c✗"));
    }

    // ── save / cancel ─────────────────────────────────────────────────────────

    private void saveAndClose() {
        // A box holding a full six-digit value wins; anything shorter falls back to the value
        // already in the local field.
        flush(accentBox, s -> localAccent = s, localAccent);
        flush(panelBox,  s -> localPanel  = s, localPanel);
        flush(textBox,   s -> localText   = s, localText);

        // All settings are written together and saved once; only this path changes Config.
        Config.ENABLE_MENU_MUSIC.set(localEnable);
        Config.TOAST_POSITION.set(localToast);
        Config.RESUME_ON_LAUNCH.set(localResume);
        Config.RESPECT_MUSIC_VOLUME.set(localRespect);
        Config.ACCENT_COLOR.set(localAccent);
        Config.PANEL_COLOR.set(localPanel);
        Config.TEXT_COLOR.set(localText);
        Config.saveConfig();

        assert minecraft != null;
        minecraft.setScreen(parent);
    }

    /**
     * Normalises the same way as the responder: trim, remove '#', and uppercase only when exactly
     * six hex digits remain.
     */
    private static void flush(EditBox box, java.util.function.Consumer<String> setter, String fallback) {
        String v = box.getValue().trim().replace("#", "");
        setter.accept(v.matches("[0-9a-fA-F]{6}") ? v.toUpperCase() : fallback);
    }

    /**
     * Drops the local edits; nothing is written to Config.
     */
    private void cancelAndClose() {
        assert minecraft != null;
        minecraft.setScreen(parent);
    }

    /**
     * Escape routes here, so closing the screen acts like Cancel.
     */
    @Override
    public void onClose() { cancelAndClose(); }

    /**
     * Returning false keeps the game running while this screen is open.
     */
    @Override
    public boolean isPauseScreen() { return false; }
}
