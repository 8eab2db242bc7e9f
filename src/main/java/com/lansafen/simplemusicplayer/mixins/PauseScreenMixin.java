/*
 * Adds a music-player side panel to the left of the pause screen: init computes a fixed layout and
 * adds the icon buttons, render draws the panel background at HEAD and all live content at TAIL,
 * and the PausePanelInput methods plus the scroll hook turn mouse and key input into player calls.
 * The layout fields set in init are shared by rendering and the hit-test helpers, so they must be
 * computed before either runs. When the screen is too narrow, smp$active stays false and every
 * hook returns early, so no widgets are added and nothing is drawn. Covers are decoded on a
 * background task and swapped into one registered texture on the client thread, with
 * smp$loadedCoverKey used to drop results that are no longer wanted.
 */
package com.lansafen.simplemusicplayer.mixins;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;
import com.lansafen.simplemusicplayer.BackgroundTasks;
import com.lansafen.simplemusicplayer.Config;
import com.lansafen.simplemusicplayer.IconButton;
import com.lansafen.simplemusicplayer.MusicDirectory;
import com.lansafen.simplemusicplayer.MusicIcons;
import com.lansafen.simplemusicplayer.MusicPlayer;
import com.lansafen.simplemusicplayer.MusicSelectionScreen;
import com.lansafen.simplemusicplayer.MusicTheme;
import com.lansafen.simplemusicplayer.PausePanelInput;
import com.lansafen.simplemusicplayer.PlayerMacros;
import com.lansafen.simplemusicplayer.Playlist;
import com.lansafen.simplemusicplayer.PlaylistManager;
import com.lansafen.simplemusicplayer.SliderRenderer;
import com.lansafen.simplemusicplayer.StarredTracks;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Extending Screen gives the injected code direct access to width, height, font and
 * addRenderableWidget of the pause screen it is mixed into.
 */
@Mixin(PauseScreen.class)
public abstract class PauseScreenMixin extends Screen implements PausePanelInput {

    @Unique private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Inner margin between the panel edge and its content, used on both sides.
     */
    @Unique private static final int PAD      = 8;
    /**
     * Height in pixels of one playlist row; scrolling, row hit-testing and the scrollbar all
     * divide by it.
     */
    @Unique private static final int ENTRY_H  = 14;
    /**
     * Narrowest panel width that still fits the controls; below this the panel is switched off.
     */
    @Unique private static final int MIN_PANEL_W = 120;

    /**
     * Panel rectangle in screen pixels, set in init.
     */
    @Unique private int smp$px, smp$py, smp$pw, smp$ph;
    @Unique private boolean smp$active;

    @Unique private int smp$artX, smp$artY, smp$artSz;

    @Unique private int smp$seekX, smp$seekY, smp$seekW;

    @Unique private int smp$listHeaderY, smp$listEntryY, smp$listH;

    @Unique private int smp$volX, smp$volY, smp$volW;

    @Unique private int smp$playBtnX, smp$playBtnY, smp$playBtnSz;

    /**
     * While a slider is dragged, its peek fraction is drawn instead of the player's value; the
     * seek peek is only applied on release.
     */
    @Unique private boolean smp$seekDragging, smp$volDragging;
    @Unique private float   smp$seekPeek, smp$volPeek;

    /**
     * Playlist scroll offset in pixels, clamped to zero or more by both the wheel and the
     * scrollbar drag.
     */
    @Unique private int     smp$scrollPx;
    @Unique private boolean smp$sbDragging;
    /**
     * Mouse Y and scroll offset captured when a scrollbar drag starts, so each drag step is
     * measured from the start and not added up.
     */
    @Unique private int     smp$sbDragStartY, smp$sbDragStartScroll;

    @Unique private boolean smp$helpOpen;

    @Unique private DynamicTexture smp$thumbTexture;
    @Unique private ResourceLocation smp$coverTex;
    @Unique private int    smp$thumbW, smp$thumbH;
    /**
     * Volatile because the background loader reads it to decide whether its result is still
     * wanted.
     */
    @Unique private volatile String smp$loadedCoverKey = "";

    @Unique private IconButton smp$playBtn, smp$volBtn, smp$shuffleBtn, smp$repeatBtn, smp$starBtn;

    /**
     * Screen has no no-argument constructor, so this exists only so the class compiles.
     */
    protected PauseScreenMixin() { super(Component.empty()); }

    @Inject(method = "init", at = @At("TAIL"))
    private void smp$init(CallbackInfo ci) {
        List<File> audioFiles = MusicDirectory.getAudioFiles();
        // Durations load off the render thread; rows show a time only once getDurationOf returns a
        // positive value.
        MusicPlayer.preloadDurationsAsync(audioFiles);
        // An existing queue is kept, so reopening the pause menu does not replace a playlist
        // chosen elsewhere.
        if (MusicPlayer.getInstance().getPlaylist().isEmpty())
            MusicPlayer.getInstance().setPlaylist(audioFiles);

        // Reset on every init so a rebuilt screen starts scrolled to the top with no drag or help
        // overlay left active.
        smp$scrollPx = 0;
        smp$seekDragging = smp$volDragging = smp$sbDragging = smp$helpOpen = false;

        smp$px  = 5;
        smp$py  = 5;
        // For example, width 640 gives min(215, (640 - 200) / 2 - 8) = 212; width 427 gives 105,
        // which is below MIN_PANEL_W and turns the panel off.
        smp$pw  = Math.min(215, (width - 200) / 2 - PAD);
        smp$ph  = height - 10;
        smp$active = smp$pw >= MIN_PANEL_W;
        // Returning here skips initButtons, so an inactive panel has no widgets at all.
        if (!smp$active) return;

        int inner  = smp$px + PAD;
        int innerW = smp$pw - PAD * 2;

        // Art square
        smp$artSz = Math.min(80, innerW * 2 / 5);
        smp$artX  = inner;
        smp$artY  = smp$py + 20;

        // Seek slider — below art
        smp$seekX = inner;
        smp$seekW = innerW;
        smp$seekY = smp$artY + smp$artSz + 14;

        // Playback controls centered below seek slider
        int BS = 18, BP = 26, G = 4;
        // Total width of four 18px buttons, the 26px play button and four 4px gaps: 72 + 26 + 16 =
        // 114, centred in the panel.
        int navTW = BS * 4 + BP + G * 4;
        int navX  = smp$px + (smp$pw - navTW) / 2;
        int ctrlY = smp$seekY + 8;   // 8px gap below the seek slider

        smp$playBtnSz = 26;
        // Two small buttons and two gaps sit left of the play button.
        smp$playBtnX  = navX + (BS + G) * 2;   // centered play button
        // Moves the taller play button up by half the size difference (4px), so its centre lines
        // up with the 18px buttons.
        smp$playBtnY  = ctrlY - (BP - BS) / 2;  // center-align with side buttons

        // Playlist header & entries
        smp$listHeaderY = ctrlY + BP + 8;
        smp$listEntryY  = smp$listHeaderY + 13;

        // Volume at bottom
        smp$volY = smp$py + smp$ph - PAD - 12;
        // Room is reserved for the widest percentage label so the slider never changes length as
        // the value changes.
        int pctW = font.width("100%") + 4;
        smp$volX = inner + 14;
        smp$volW = innerW - 14 - pctW;

        // Rows fill the space from the first entry down to the volume divider, less a small gap.
        smp$listH = smp$volY - smp$listEntryY - 8 - 4;

        // Buttons are placed from the layout fields above, so this must come after them.
        smp$initButtons();
    }

    @Unique
    private void smp$initButtons() {
        int inner = smp$px + PAD;
        int BS = 18, G = 4, BP = smp$playBtnSz;
        // Recovers the control row Y and the left edge of the button row from the play button
        // fields, inverting the arithmetic in init.
        int ctrlY = smp$playBtnY + (BP - BS) / 2;
        int navX  = smp$playBtnX - (BS + G) * 2;

        // Left to right: shuffle, previous, play, next, repeat, each 4px apart.
        smp$shuffleBtn = addRenderableWidget(new IconButton(navX, ctrlY, BS, BS, MusicIcons.SHUFFLE, 10,
                btn -> MusicPlayer.getInstance().toggleShuffle()));
        smp$shuffleBtn.setTooltip(Tooltip.create(Component.translatable("simplemusicplayer.tooltip.shuffle")));

        addRenderableWidget(new IconButton(navX + BS + G, ctrlY, BS, BS, MusicIcons.PREV, 10,
                btn -> MusicPlayer.getInstance().playPrevious()))
                .setTooltip(Tooltip.create(Component.translatable("simplemusicplayer.tooltip.prev")));

        smp$playBtn = addRenderableWidget(new IconButton(smp$playBtnX, smp$playBtnY, BP, BP, MusicIcons.PLAY, 12,
                btn -> MusicPlayer.getInstance().playOrResume()));
        smp$playBtn.setTooltip(Tooltip.create(Component.translatable("simplemusicplayer.tooltip.play_pause")));

        addRenderableWidget(new IconButton(smp$playBtnX + BP + G, ctrlY, BS, BS, MusicIcons.NEXT, 10,
                btn -> MusicPlayer.getInstance().playNext()))
                .setTooltip(Tooltip.create(Component.translatable("simplemusicplayer.tooltip.next")));

        smp$repeatBtn = addRenderableWidget(new IconButton(smp$playBtnX + BP + G + BS + G, ctrlY, BS, BS, MusicIcons.REPEAT, 10,
                btn -> MusicPlayer.getInstance().toggleRepeat()));
        smp$repeatBtn.setTooltip(Tooltip.create(Component.translatable("simplemusicplayer.tooltip.repeat")));

        // Starts in the icon state matching the current mute setting; this button is passed to the
        // macros, which receive it on every mouse and key action.
        smp$volBtn = addRenderableWidget(new IconButton(inner, smp$volY, 12, 12, MusicIcons.VOLUME, MusicIcons.VOLUME_OFF, 10,
                !MusicPlayer.getInstance().isMuted(), btn -> {}));
        smp$volBtn.setTooltip(Tooltip.create(Component.translatable("simplemusicplayer.tooltip.mute")));

        // Star button — right edge of the panel, level with the bottom of the art
        smp$starBtn = addRenderableWidget(new IconButton(
                smp$px + smp$pw - PAD - 14, smp$artY + smp$artSz - 14, 14, 14, MusicIcons.STAR, 12,
                btn -> { File f = MusicPlayer.getInstance().getCurrentFile(); if (f != null) StarredTracks.toggle(f.getName()); }));
        smp$starBtn.setTooltip(Tooltip.create(Component.translatable("simplemusicplayer.tooltip.star")));

        // Help button — top-right of panel
        addRenderableWidget(Button
                .builder(Component.literal("?"), btn -> smp$helpOpen = !smp$helpOpen)
                .bounds(smp$px + smp$pw - PAD - 10, smp$py + 3, 10, 12).build())
                .setTooltip(Tooltip.create(Component.translatable("simplemusicplayer.tooltip.help")));

        // Player button — small music note next to playlist header
        addRenderableWidget(new IconButton(
                smp$px + smp$pw - PAD - 12, smp$listHeaderY - 1, 12, 12, MusicIcons.MUSIC, 10,
                btn -> Minecraft.getInstance().setScreen(new MusicSelectionScreen(this))))
                .setTooltip(Tooltip.create(Component.translatable("simplemusicplayer.tooltip.open_player")));
    }

    // ── Render HEAD: background panels + play button ring ─────────────────────

    @Inject(method = "render", at = @At("HEAD"))
    private void smp$renderHead(GuiGraphics g, int mx, int my, float partial, CallbackInfo ci) {
        // Drawn at HEAD so the vanilla pause menu and widgets render on top of the panel
        // background.
        if (!smp$active) return;
        int C_ACCENT = Config.getAccent();
        // Panel background — drawn before scoreboard / pause menu
        g.fill(smp$px, smp$py, smp$px + smp$pw, smp$py + smp$ph, MusicTheme.pausePanelBg());
        smp$border(g, smp$px, smp$py, smp$pw, smp$ph, MusicTheme.pausePanelBorder());

        // Play button outer accent ring, drawn beneath the button itself
        int sz = smp$playBtnSz;
        // A 2px accent frame is filled first, then the inner square over it, leaving only the ring
        // visible around the button drawn later.
        g.fill(smp$playBtnX - 2, smp$playBtnY - 2, smp$playBtnX + sz + 2, smp$playBtnY + sz + 2, C_ACCENT);
        g.fill(smp$playBtnX,     smp$playBtnY,     smp$playBtnX + sz,     smp$playBtnY + sz,     MusicTheme.panelBgInner());
    }

    // ── Render TAIL: content over everything ──────────────────────────────────

    @Inject(method = "render", at = @At("TAIL"))
    private void smp$renderTail(GuiGraphics g, int mx, int my, float partial, CallbackInfo ci) {
        if (!smp$active) return;
        int C_ACCENT = Config.getAccent(), C_ACCENT_HL = Config.getAccentHighlight();

        MusicPlayer mp = MusicPlayer.getInstance();
        boolean playing = mp.isPlaying(), paused = mp.isPaused();

        // Update button state
        if (smp$playBtn != null) smp$playBtn.setIcon(playing && !paused ? MusicIcons.PAUSE : MusicIcons.PLAY);
        if (smp$shuffleBtn != null) smp$shuffleBtn.setAlpha(mp.isShuffle() ? 1f : 0.35f);
        if (smp$repeatBtn != null) {
            // Mode 1 is the remaining case: it keeps the normal repeat icon at full opacity.
            int rm = mp.getRepeatMode();
            // 2 = repeat one track, 0 = repeat off
            smp$repeatBtn.setIcon(rm == 2 ? MusicIcons.REPEAT_ONE : MusicIcons.REPEAT);
            smp$repeatBtn.setAlpha(rm == 0 ? 0.35f : 1f);
        }
        if (smp$volBtn != null) smp$volBtn.setAlpha(mp.isMuted() ? 0.4f : 1f);
        if (smp$starBtn != null) {
            File sf = mp.getCurrentFile();
            boolean starred = sf != null && StarredTracks.isStarred(sf.getName());
            smp$starBtn.setIcon(starred ? MusicIcons.STAR_ON : MusicIcons.STAR);
            smp$starBtn.setAlpha(sf != null ? 1f : 0.30f);
        }

        // Load cover
        String coverKey = mp.getCurrentFile() != null
                ? mp.getCurrentFile().getName().replaceFirst("\\.[^.]+$", "") : mp.getUrlDownloadedId();
        // Called every frame, but loadCoverForKey returns at once when the key has not changed.
        if (!coverKey.isEmpty()) smp$loadCoverForKey(coverKey);
        else if (!smp$loadedCoverKey.isEmpty()) { smp$loadedCoverKey = ""; smp$clearCover(); }

        int ax = smp$artX, ay = smp$artY, asz = smp$artSz;
        int px = smp$px, py = smp$py, pw = smp$pw;

        // Title row
        g.drawString(font, I18n.get("simplemusicplayer.gui.pause.title").toUpperCase(), px + PAD, py + 6, MusicTheme.textDim());
        g.fill(px + PAD, py + 16, px + pw - PAD, py + 17, MusicTheme.panelSep());

        // Album art
        if (smp$coverTex != null && smp$thumbW > 0) {
            // Uses the larger scale so the image covers the whole square and the scissor crops the
            // overflow; a 160x90 image in a 78px square gives sc 0.867, size 138x78, drawn 30px
            // left of the square.
            float sc = Math.max((float) asz / smp$thumbW, (float) asz / smp$thumbH);
            int dw = (int)(smp$thumbW * sc), dh = (int)(smp$thumbH * sc);
            int tx = ax + (asz - dw) / 2, ty = ay + (asz - dh) / 2;
            g.enableScissor(ax, ay, ax + asz, ay + asz);
            g.pose().pushPose();
            g.pose().translate(tx, ty, 0f);
            g.pose().scale(sc, sc, 1f);
            // Blits the whole texture at its native size; the pose scale set above resizes it.
            g.blit(smp$coverTex, 0, 0, 0f, 0f, smp$thumbW, smp$thumbH, smp$thumbW, smp$thumbH);
            g.pose().popPose();
            g.disableScissor();
        } else {
            g.fill(ax, ay, ax + asz, ay + asz, MusicTheme.panelBgEntry());
            g.drawCenteredString(font, "♪", ax + asz / 2, ay + asz / 2 - 4, MusicTheme.textGhost());
        }

        // Track info to right of art
        int infoX    = ax + asz + 5;
        // Leaves a right margin of PAD + 8 beyond the panel padding.
        int infoMaxW = px + pw - PAD - infoX - (PAD + 8);
        String trackName = playing ? mp.getCurrentTrackName() : I18n.get("simplemusicplayer.gui.pause.status.stopped");

        String artist = "", title = trackName;
        // Splits at the first spaced en dash, else at the first spaced hyphen; s + 3 skips the
        // separator, so "Artist - Song" gives artist "Artist" and title "Song".
        if (trackName.contains(" – ")) { int s = trackName.indexOf(" – "); artist = trackName.substring(0, s); title = trackName.substring(s + 3); }
        else if (trackName.contains(" - ")) { int s = trackName.indexOf(" - "); artist = trackName.substring(0, s); title = trackName.substring(s + 3); }
        // Cuts to fit the width left after the ellipsis, then appends it.
        if (font.width(artist) > infoMaxW) artist = font.plainSubstrByWidth(artist, infoMaxW - font.width("…")) + "…";
        if (font.width(title)  > infoMaxW) title  = font.plainSubstrByWidth(title,  infoMaxW - font.width("…")) + "…";

        int infoY = ay + 4;
        if (!artist.isEmpty()) { g.drawString(font, artist, infoX, infoY, MusicTheme.textDim()); infoY += 10; }
        g.drawString(font, title, infoX, infoY, playing ? C_ACCENT : MusicTheme.textInactive());
        infoY += 10;
        if      (paused)  { g.drawString(font, I18n.get("simplemusicplayer.gui.pause.status.paused"),  infoX, infoY, MusicTheme.textDim()); infoY += 10; }
        else if (playing) { g.drawString(font, I18n.get("simplemusicplayer.gui.pause.status.playing"), infoX, infoY, MusicTheme.textDim()); infoY += 10; }
        // The position counter is 1-based, so index 0 of 12 shows "1 / 12".
        if (playing && mp.getCurrentIndex() >= 0 && !mp.getPlaylist().isEmpty())
            g.drawString(font, (mp.getCurrentIndex() + 1) + " / " + mp.getPlaylist().size(), infoX, infoY, MusicTheme.textDim());

        // Seek slider
        {
            // While dragging, the handle follows the mouse rather than playback.
            float    pos    = smp$seekDragging ? smp$seekPeek : mp.getPositionFraction();
            // For example, seekW 196 at position 0.5 fills 98 pixels.
            int      filled = (int)(smp$seekW * pos);
            boolean  ovS    = smp$overSeek(mx, my);
            String   tPos   = smp$fmt(mp.getPositionSeconds());
            String   tDur   = smp$fmt(mp.getDurationSeconds());
            int labelY = smp$seekY - 8; // time labels sit above the groove
            g.drawString(font, tPos, smp$seekX, labelY, MusicTheme.textTime());
            g.drawString(font, tDur, smp$seekX + smp$seekW - font.width(tDur), labelY, MusicTheme.textTime());
            int gcy = smp$seekY + 2; // vertical center of 4px groove
            SliderRenderer.drawGroove(g, smp$seekX, smp$seekY, smp$seekW, 4, filled, MusicTheme.panelBgAlt(), C_ACCENT, C_ACCENT_HL);
            int hx = smp$seekX + filled;
            int hdCol = ovS || smp$seekDragging ? 0xFFFFFFFF : 0xFFDDDDDD;
            SliderRenderer.drawHandle(g, hx, gcy, hdCol);
        }

        // Divider above playlist
        g.fill(px + PAD, smp$listHeaderY - 4, px + pw - PAD, smp$listHeaderY - 3, MusicTheme.panelSep());

        // Playlist header
        List<File> pl        = mp.getPlaylist();
        Playlist   activePl  = PlaylistManager.getActive();
        String     plLabel;
        if (activePl != null) {
            plLabel = activePl.isFavorites()
                    ? I18n.get("simplemusicplayer.gui.playlist.favorites")
                    : activePl.name;
        } else {
            plLabel = I18n.get("simplemusicplayer.gui.pause.playlist_title");
        }
        String     plCount   = I18n.get("simplemusicplayer.gui.pause.playlist", pl.size());
        // Leaves room for the count label, its 15px offset and the music-note button beside it.
        int plLabelMaxW = pw - PAD - 8 - font.width(plCount) - 18;
        if (font.width(plLabel) > plLabelMaxW)
            plLabel = font.plainSubstrByWidth(plLabel, plLabelMaxW - font.width("…")) + "…";
        g.drawString(font, plLabel,  px + PAD,               smp$listHeaderY, MusicTheme.textDim());
        g.drawString(font, plCount,  px + pw - PAD - font.width(plCount) - 15, smp$listHeaderY, MusicTheme.textDim());

        if (pl.isEmpty()) {
            g.drawString(font, I18n.get("simplemusicplayer.gui.pause.no_tracks"), px + PAD, smp$listEntryY, MusicTheme.textDim());
        } else {
            // Example: listH 100 shows 7 rows; with 20 tracks and scrollPx 200, start = min(14,
            // 13) = 13, so the last page stays full.
            int maxVis = Math.max(1, smp$listH / ENTRY_H);
            int start  = Math.max(0, Math.min(smp$scrollPx / ENTRY_H, pl.size() - maxVis));
            int curIdx = mp.getCurrentIndex();
            // Clips rows to the list area.
            g.enableScissor(px, smp$listEntryY, px + pw, smp$listEntryY + smp$listH);
            for (int i = start; i < pl.size() && i < start + maxVis; i++) {
                File    f   = pl.get(i);
                boolean cur = i == curIdx;
                int     ey  = smp$listEntryY + (i - start) * ENTRY_H;
                if (cur) g.fill(px + PAD, ey, px + PAD + 2, ey + ENTRY_H - 1, C_ACCENT);
                // The current row shows a play-state glyph instead of a duration, so its duration
                // is not looked up.
                float   dur   = !cur ? MusicPlayer.getDurationOf(f) : 0f;
                String  right = cur ? (playing && !paused ? "||" : "▶") : (dur > 0f ? smp$fmt(dur) : "");
                int     rightW= right.isEmpty() ? 0 : font.width(right) + 3;
                String  prefix = (i + 1) + ". ";
                String  n      = MusicDirectory.getTitle(f.getName());
                int maxNW = pw - PAD * 2 - 6 - rightW;
                // The number prefix is kept whole; only the title is shortened.
                if (font.width(prefix + n) > maxNW) n = font.plainSubstrByWidth(n, maxNW - font.width(prefix + "…")) + "…";
                int textY = ey + 3; // text offset within the entry
                g.drawString(font, prefix + n, px + PAD + 4, textY, cur ? C_ACCENT : MusicTheme.textSoft());
                if (!right.isEmpty()) g.drawString(font, right, px + pw - PAD - rightW, textY, cur ? C_ACCENT : MusicTheme.textDim());
            }
            g.disableScissor();
            if (pl.size() > maxVis) {
                // Example: listH 100, 7 visible, 20 tracks gives thumbH 35 and maxSc 182; scrollPx
                // 91 puts the thumb 32px below the list top.
                int sbX = px + pw - 4, maxSc = Math.max(1, (pl.size() - maxVis) * ENTRY_H);
                int thumbH = Math.max(8, (int)((float)smp$listH * maxVis / pl.size()));
                int thumbY = smp$listEntryY + (int)((float)(smp$listH - thumbH) * smp$scrollPx / maxSc);
                boolean sbAc = smp$sbDragging || smp$overSb(mx, my);
                g.fill(sbX, smp$listEntryY, sbX + 3, smp$listEntryY + smp$listH, MusicTheme.panelBgAlt());
                g.fill(sbX, thumbY, sbX + 3, thumbY + thumbH, sbAc ? MusicTheme.textDim() : MusicTheme.panelCtxBorder());
            }
        }

        // Volume slider at bottom
        {
            g.fill(px + PAD, smp$volY - 4, px + pw - PAD, smp$volY - 3, MusicTheme.panelSep());
            float   vol    = smp$volDragging ? smp$volPeek : mp.getVolume();
            // Guards against a zero or negative slider width left by a narrow layout.
            int     volFill = smp$volW > 0 ? (int)(smp$volW * vol) : 0;
            boolean ovV    = smp$overVol(mx, my);
            // The percentage is truncated, so 0.999 shows 99%.
            String  pct    = (int)(vol * 100) + "%";
            int     vcy    = smp$volY + 4; // vertical center of 4px groove
            SliderRenderer.drawGroove(g, smp$volX, smp$volY + 2, smp$volW, 4, volFill, MusicTheme.panelBgAlt(), C_ACCENT, C_ACCENT_HL);
            int vhx = smp$volX + volFill;
            int vhCol = ovV || smp$volDragging ? 0xFFFFFFFF : 0xFFDDDDDD;
            SliderRenderer.drawHandle(g, vhx, vcy, vhCol);
            g.drawString(font, pct, smp$volX + smp$volW + 4, smp$volY + 2, MusicTheme.textDim());
        }

        // Help panel overlay, pushed forward in z
        if (smp$helpOpen) {
            g.pose().pushPose();
            // Pushed forward in z so the help text draws above the widgets rendered earlier.
            g.pose().translate(0, 0, 300f);
            PlayerMacros.renderHelp(g, font, px, py, pw);
            g.pose().popPose();
        }
    }

    @Inject(method = "onClose", at = @At("HEAD"))
    private void smp$onClose(CallbackInfo ci) {
        // This releases the registered cover texture when the screen closes, and forgets its key so
        // a load still running is dropped. A later load registers a fresh one.
        smp$loadedCoverKey = "";
        smp$clearCover();
    }

    @Inject(method = "mouseScrolled", at = @At("HEAD"), cancellable = true)
    private void smp$scroll(double mx, double my, double sx, double sy, CallbackInfoReturnable<Boolean> cir) {
        if (!smp$active) return;
        // The volume slider takes the wheel first; each notch changes volume by 0.05, clamped to
        // 0..1, so 0.5 plus one notch gives 0.55.
        if (smp$overVol(mx, my)) {
            MusicPlayer mp = MusicPlayer.getInstance();
            mp.setVolume(Math.max(0f, Math.min(1f, mp.getVolume() + (float)(sy * 0.05f))));
            cir.setReturnValue(true);
            return;
        }
        // Returning without a value lets the vanilla handler process the scroll.
        if (!smp$overList(mx, my)) return;
        List<File> pl = MusicPlayer.getInstance().getPlaylist();
        // Example: 20 tracks with listH 100 allow up to 280 - 100 = 180 pixels; scrolling down one
        // notch (sy -1) adds 14.
        int maxSc = Math.max(0, pl.size() * ENTRY_H - smp$listH);
        smp$scrollPx = Math.max(0, Math.min(maxSc, smp$scrollPx - (int)(sy * ENTRY_H)));
        cir.setReturnValue(true);
    }

    @Unique
    private void smp$loadCoverForKey(String key) {
        // Same key as last time means the cover is loaded or loading, so nothing is done.
        if (key.equals(smp$loadedCoverKey)) return;
        // The key is recorded before loading starts so a later change can cancel this load at both
        // checks below.
        smp$loadedCoverKey = key;
        File f = new File(MusicDirectory.getPreviewsDirectory(), key + ".png");
        // No preview PNG means no cover; the placeholder note is drawn instead.
        if (!f.exists()) { smp$clearCover(); return; }
        BackgroundTasks.run(() -> {
            try {
                BufferedImage bi = ImageIO.read(f);
                // Re-checked after the slow read, because the track may have changed meanwhile.
                if (bi == null || !key.equals(smp$loadedCoverKey)) return;
                smp$uploadCover(key, MusicSelectionScreen.pixelate(bi));
            } catch (Exception e) {
                LOGGER.error("Pause cover load failed", e);
            }
        });
    }

    @Unique
    private void smp$uploadCover(String key, BufferedImage bi) {
        // Builds the native image on the worker thread; only the texture swap needs the client
        // thread.
        int w = bi.getWidth(), h = bi.getHeight();
        NativeImage img = new NativeImage(w, h, false);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int argb = bi.getRGB(x, y);
                // getRGB yields ARGB; the red and blue bytes are swapped for setPixelRGBA, so
                // 0xFF112233 is stored as 0xFF332211.
                int a = (argb >> 24) & 0xFF, r = (argb >> 16) & 0xFF, gr = (argb >> 8) & 0xFF, b = argb & 0xFF;
                img.setPixelRGBA(x, y, (a << 24) | (b << 16) | (gr << 8) | r);
            }
        // The pixels are converted on the worker thread, but the texture is swapped on the client
        // thread. The old texture is released and closed first because the new one is registered
        // under the same location. A cover whose key was replaced or cleared meanwhile, by another
        // track or by closing the screen, is dropped instead.
        Minecraft.getInstance().execute(() -> {
            if (!key.equals(smp$loadedCoverKey)) { img.close(); return; }
            if (smp$thumbTexture != null) { Minecraft.getInstance().getTextureManager().release(smp$coverTex); smp$thumbTexture.close(); }
            smp$thumbTexture = new DynamicTexture(img);
            // One fixed location is reused for every cover, so only one cover texture is
            // registered at a time.
            smp$coverTex = ResourceLocation.fromNamespaceAndPath("simplemusicplayer", "pause_cover");
            Minecraft.getInstance().getTextureManager().register(smp$coverTex, smp$thumbTexture);
            smp$thumbW = w; smp$thumbH = h;
        });
    }

    @Unique
    private void smp$clearCover() {
        // Release and close happen only if a texture exists, so calling this repeatedly is
        // harmless.
        if (smp$thumbTexture != null) {
            Minecraft.getInstance().getTextureManager().release(smp$coverTex);
            smp$thumbTexture.close(); smp$thumbTexture = null; smp$coverTex = null;
        }
        // Zero width makes render fall back to the placeholder square.
        smp$thumbW = smp$thumbH = 0;
    }

    @Override
    public boolean smp$mouseClicked(double mx, double my, int button) {
        if (!smp$active) return false;
        MusicPlayer mp = MusicPlayer.getInstance();
        // Mouse-bound macros are checked for any button before the hit tests, so a bound button
        // runs its macro wherever it is clicked.
        for (PlayerMacros.Macro m : PlayerMacros.ALL) {
            if (m.mapping().matchesMouse(button)) { m.execute(mp, smp$volBtn); return true; }
        }
        // Only the left button starts drags or picks tracks.
        if (button != 0) return false;
        // Starts a drag only; the seek itself happens on release.
        if (smp$overSeek(mx, my)) { smp$seekDragging = true; smp$seekPeek = smp$seekFrac(mx); return true; }
        // Volume applies immediately on press and while dragging.
        if (smp$overVol(mx, my))  { smp$volDragging  = true; smp$volPeek  = smp$volFrac(mx); mp.setVolume(smp$volPeek); return true; }
        // Checked before the list because the two areas share the column at pw - 7, so the
        // scrollbar wins there.
        if (smp$overSb(mx, my))   { smp$sbDragging = true; smp$sbDragStartY = (int) my; smp$sbDragStartScroll = smp$scrollPx; return true; }
        // A click in the list is consumed even when it lands below the last row.
        if (smp$overList(mx, my)) { int idx = smp$listIdx(my); if (idx >= 0) mp.playAtIndex(idx); return true; }
        return false;
    }

    @Override
    public boolean smp$mouseDragged(double mx, double my) {
        if (!smp$active) return false;
        if (smp$seekDragging) { smp$seekPeek = smp$seekFrac(mx); return true; }
        if (smp$volDragging)  { smp$volPeek  = smp$volFrac(mx); MusicPlayer.getInstance().setVolume(smp$volPeek); return true; }
        // Recomputes the render geometry so a pixel of mouse travel maps to scroll pixels; with
        // trackH 65 and maxSc 182, a 10px drag scrolls 28px.
        if (smp$sbDragging) {
            List<File> pl = MusicPlayer.getInstance().getPlaylist();
            int maxVis = Math.max(1, smp$listH / ENTRY_H);
            int maxSc  = Math.max(1, (pl.size() - maxVis) * ENTRY_H);
            // Math.max(1, size) keeps an empty playlist from dividing by zero.
            int thumbH = Math.max(8, (int)((float) smp$listH * maxVis / Math.max(1, pl.size())));
            int trackH = smp$listH - thumbH;
            if (trackH > 0) {
                int delta  = (int)((my - smp$sbDragStartY) * (float) maxSc / trackH);
                smp$scrollPx = Math.max(0, Math.min(maxSc, smp$sbDragStartScroll + delta));
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean smp$mouseReleased(double mx, double my) {
        if (!smp$active) return false;
        // The seek peek is applied once here, ending the drag.
        if (smp$seekDragging) { MusicPlayer.getInstance().seek(smp$seekPeek); smp$seekDragging = false; return true; }
        if (smp$volDragging)  { smp$volDragging  = false; return true; }
        if (smp$sbDragging)   { smp$sbDragging   = false; return true; }
        return false;
    }

    @Override
    public boolean smp$keyPressed(int keyCode, int scanCode) {
        if (!smp$active) return false;
        // Escape first closes the help overlay and is reported as handled.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && smp$helpOpen) { smp$helpOpen = false; return true; }
        // Any other key is passed to the macro table, which decides whether it was handled.
        return PlayerMacros.handle(keyCode, scanCode, MusicPlayer.getInstance(), smp$volBtn);
    }

    // ── Hit-test helpers ──────────────────────────────────────────────────────

    @Unique private boolean smp$overSeek(double mx, double my) {
        // The hit zone runs from 4px above to 8px below the groove top, taller than the 4px
        // groove, to make grabbing easier.
        return mx >= smp$seekX && mx <= smp$seekX + smp$seekW && my >= smp$seekY - 4 && my <= smp$seekY + 8;
    }
    @Unique private float smp$seekFrac(double mx) {
        // Maps mouse X to 0..1, clamped; with seekW 196, a point 49px in gives 0.25.
        return smp$seekW > 0 ? (float) Math.max(0, Math.min(1, (mx - smp$seekX) / smp$seekW)) : 0f;
    }
    @Unique private boolean smp$overVol(double mx, double my) {
        return mx >= smp$volX && mx <= smp$volX + smp$volW && my >= smp$volY - 2 && my <= smp$volY + 12;
    }
    @Unique private float smp$volFrac(double mx) {
        return smp$volW > 0 ? (float) Math.max(0, Math.min(1, (mx - smp$volX) / smp$volW)) : 0f;
    }
    @Unique private boolean smp$overSb(double mx, double my) {
        // A 6px strip at the panel's right edge, wider than the 3px bar drawn, for easier
        // grabbing.
        return mx >= smp$px + smp$pw - 7 && mx <= smp$px + smp$pw - 1 && my >= smp$listEntryY && my <= smp$listEntryY + smp$listH;
    }
    @Unique private boolean smp$overList(double mx, double my) {
        return mx >= smp$px && mx <= smp$px + smp$pw - 7 && my >= smp$listEntryY && my <= smp$listEntryY + smp$listH;
    }
    @Unique private int smp$listIdx(double my) {
        // Row index is the first scrolled row plus the rows down from the list top; scrollPx 28
        // and a click 20px down give 2 + 1 = 3.
        int start = Math.max(0, smp$scrollPx / ENTRY_H);
        int abs   = start + (int)(my - smp$listEntryY) / ENTRY_H;
        List<File> pl = MusicPlayer.getInstance().getPlaylist();
        // Returns -1 for any position outside the playlist.
        return (abs >= 0 && abs < pl.size()) ? abs : -1;
    }

    @Unique
    private void smp$border(GuiGraphics g, int x, int y, int w, int h, int col) {
        // Four 1px fills: top, bottom, left and right edges.
        g.fill(x,         y,         x + w, y + 1,     col);
        g.fill(x,         y + h - 1, x + w, y + h,     col);
        g.fill(x,         y,         x + 1, y + h,     col);
        g.fill(x + w - 1, y,         x + w, y + h,     col);
    }

    @Unique
    private static String smp$fmt(float sec) {
        // Truncates to whole seconds and clamps negatives to zero; 125.7 seconds formats as
        // "2:05".
        int s = Math.max(0, (int)(sec));
        return s / 60 + ":" + String.format("%02d", s % 60);
    }
}
