/*
 * Shows a music-selection screen. On the left is either a playlist sidebar with a searchable,
 * sortable track list (ALL tab) or a URL download area (URL tab). On the right is artwork, a
 * waveform seek bar and player controls. init computes every panel position from the screen size,
 * builds the widgets for the active tab and restores session state from static fields that onClose
 * writes back. Choosing a playlist, typing a search or changing the sort runs refreshTrackList,
 * which refills the list and also hands the resulting file list to MusicPlayer as its queue.
 * Artwork, row thumbnails and waveforms are decoded by BackgroundTasks; each result is kept only
 * if a volatile key field still matches when it finishes, and textures are registered on the
 * client thread through minecraft.execute. The mouse handlers share the context-menu,
 * drag-to-reorder and seek-drag fields, and render redraws everything each frame from polled
 * player state.
 */
package com.lansafen.simplemusicplayer;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.stb.STBVorbis;
import org.lwjgl.stb.STBVorbisInfo;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;

/**
 * Main music-selection screen.
 */
public class MusicSelectionScreen extends Screen {

    /**
     * Used by openFolder and the two preview loaders to report failures that would otherwise only
     * be swallowed.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    // ── Layout constants ──────────────────────────────────────────────
    private static final int ENTRY_H          = 40;
    /**
     * Offset of the first row below the list's top edge; computeDragTarget and the drop-indicator
     * drawing in render both add it, so both stay aligned only while it matches where rows are
     * actually drawn.
     */
    private static final int LIST_TOP_PADDING = 4;
    /** Square side length for track-list thumbnails (px, in list-scroll coords). */
    private static final int THUMB_SZ         = 34;
    /** Height of tab buttons. */
    private static final int TAB_H            = 18;
    /** Height of each playlist sidebar item. */
    private static final int PL_ITEM_H        = 28;
    /** Context menu item height. */
    private static final int CTX_ITEM_H       = 16;
    /** Context menu width. */
    private static final int CTX_W            = 140;
    /** Add-to submenu width. */
    private static final int CTX_SUB_W        = 122;
    /** Playlist context menu width. */
    private static final int CTX_PL_W         = 108;

    // ── Tabs ──────────────────────────────────────────────────────────
    private enum Tab { ALL, URL }
    /**
     * Screen that onClose returns to.
     */
    private final Screen parent;
    /**
     * Selects which tab builder init runs; switchTab changes it and then rebuilds all widgets.
     */
    private Tab activeTab = Tab.ALL;

    // ── Panel geometry (screen coords) ────────────────────────────────
    // Three-panel layout
    private int panelX, panelY, panelW, panelH;
    /**
     * Set in init from the screen size; the left panel gets whatever width the right panel (a
     * third of panelW) and a 4 px gap leave over.
     */
    private int rightX, rightW;          // right  = Now Playing
    private int leftX,  leftW;           // left   = playlists (ALL) / URL status (URL)
    private int plSideX, plSideW;        // sidebar inside left (ALL tab)
    private int trListX, trListW;        // track list inside left (ALL tab)

    // Right panel geometry (computed in init)
    private int artH;                    // height of square artwork area
    /**
     * The hit box in overRpSeek extends 3 px above and 8 px below rpSeekY, so the thin bar is
     * easier to grab; rpSeekW is also the number of waveform columns requested.
     */
    private int rpSeekX, rpSeekY, rpSeekW;  // seek bar in right panel
    /**
     * While true, mouseDragged only updates rpSeekPeek, render draws the peek instead of the
     * player position, and mouseReleased performs a single seek.
     */
    private boolean rpSeekDragging;
    /**
     * Seek fraction in the range 0..1, produced by rpFrac from the pointer's x position.
     */
    private float rpSeekPeek;
    /** Cached waveform data (peak amplitude per bucket, rpSeekW buckets). Null = not loaded. */
    private volatile float[] waveform;
    /**
     * Set on the render thread before a scan starts and compared again inside the background task,
     * so a waveform finished for a file that is no longer current is discarded.
     */
    private volatile String waveformKey = "";  // file name whose waveform is cached


    // Shared player controls (built in init)
    private IconButton playBtn;
    /**
     * Drawn at 45% alpha when shuffle is off.
     */
    private IconButton shuffleBtn;
    /**
     * Icon switches to the single-repeat glyph for repeat mode 2 and dims for mode 0.
     */
    private IconButton repeatBtn;
    /**
     * Also passed to PlayerMacros.handle on key presses.
     */
    private IconButton volBtn;
    /**
     * Its label is rewritten after each click to show the new sort mode.
     */
    private Button     sortBtn;

    // Sort modes (ALL tab)
    private enum SortMode { NAME_ASC, NAME_DESC, DURATION }
    /**
     * Restored from s_sort on first init; the DURATION mode also schedules a delayed re-sort.
     */
    private SortMode sortMode = SortMode.NAME_ASC;

    // URL tab widgets
    private EditBox urlBox;

    // Track list (ALL tab)
    private TrackList  trackList;
    /**
     * Row given the selected highlight; the currently playing file replaces it when the screen
     * opens.
     */
    private File       selectedFile;
    /**
     * Always held in lower case because the search responder lowercases input, and the filters
     * compare it against lowercased titles.
     */
    private String     searchQuery      = "";

    // Playlist sidebar (ALL tab)
    private Playlist   selectedPlaylist = null; // null = All Tracks
    /**
     * Pixel offset into the sidebar content, kept between 0 and the overflow height by
     * mouseScrolled and again by each sidebar render.
     */
    private int        plScrollY        = 0;

    // Track context menu
    File               ctxFile      = null;
    /**
     * Mouse position where the track menu was opened; drawing and hit-testing both shift it left
     * or up so the menu stays on screen.
     */
    int                ctxX, ctxY;
    /**
     * True while the "Add to" submenu is shown; hovering that row sets it in renderContextMenu and
     * leaving both menus clears it.
     */
    boolean            ctxSubOpen   = false;

    // ── Player help panel ────────────────────────────────────────────
    private boolean    helpOpen     = false;

    // ── Drag-to-reorder (playlist tracks) ────────────────────────────
    private static final int DRAG_THRESHOLD = 5;
    /**
     * Set when a row in a user playlist is pressed; a press that never moves more than
     * DRAG_THRESHOLD px vertically is treated as a click on release and plays the track.
     */
    private TrackEntry dragEntry     = null;
    /**
     * Index of the pressed row within the visible, possibly filtered, list.
     */
    private int        dragFromIndex = -1;
    private int        dragStartY    = 0;
    private int        dragCurrentY  = 0;
    /**
     * Starts equal to dragFromIndex, so releasing before any drag movement would be a no-op
     * reorder.
     */
    private int        dragTargetIdx = -1;  // insertion point (0..listSize)
    /**
     * Only becomes true after the threshold is crossed; it gates both the drop indicator and
     * applyDragDrop.
     */
    private boolean    isDragging    = false;

    // Playlist context menu
    private Playlist   ctxPlaylist  = null;
    /**
     * Pointer position of the right-click that opened the playlist menu.
     */
    private int        ctxPlX, ctxPlY;

    // URL download widgets
    private Button urlActionBtn;    // "Add URL" / "Import Playlist" (label updates dynamically)
    /**
     * Made visible by renderUrlStatus only during the FETCHING and DOWNLOADING phases.
     */
    private Button urlCancelBtn;    // Cancel during fetching / downloading

    /**
     * Prevents creating the imported playlist again on every frame while the phase stays DONE;
     * cleared once the importer returns to IDLE.
     */
    private boolean urlDoneHandled = false;  // guard: process Done phase only once

    // Thumbnail (pixelated album art)
    private DynamicTexture thumbnailTexture;
    /**
     * Single fixed resource location reused for every large artwork; uploadThumbnail releases the
     * previous texture before registering the new one.
     */
    private ResourceLocation thumbnailId;
    /**
     * Key of the artwork requested or shown; volatile because background loaders read it to decide
     * whether their result is still wanted.
     */
    private volatile String  loadedPreviewKey = "";
    /**
     * A width of zero means there is nothing to draw and the placeholder note is shown.
     */
    private int              thumbImgW, thumbImgH;

    // Per-track thumbnails (ALL tab list, small)
    private final Map<String, DynamicTexture>  trackTextures  = new LinkedHashMap<>();
    /**
     * Filled only on the client thread inside minecraft.execute, so plain maps are used; onClose
     * releases every texture registered here.
     */
    private final Map<String, ResourceLocation> trackThumbIds = new LinkedHashMap<>();
    /**
     * Pixel width and height per key, needed because the per-row blit draws the whole texture at
     * its own size before scaling.
     */
    private final Map<String, int[]>            trackThumbDims = new HashMap<>();
    /**
     * Concurrent because background tasks remove keys; add returning false means a load is already
     * queued, which stops duplicate loads for the same row.
     */
    private final Set<String>  trackThumbLoading = ConcurrentHashMap.newKeySet();
    /** Sentinel: track checked but no local preview PNG exists — prevents re-reads. */
    private final Set<String>  noLocalPreview    = new HashSet<>();

    // ── Session persistence (static so they survive screen re-creation in a single session) ──
    private static Tab         s_tab      = Tab.ALL;
    /**
     * The s_ fields are static so a new screen opened later in the same session starts where the
     * last one was closed; onClose is the only writer.
     */
    private static String      s_search   = "";
    /**
     * Restored into sortMode on the first init.
     */
    private static SortMode    s_sort     = SortMode.NAME_ASC;
    /**
     * Compared with List.contains against freshly loaded playlists, and dropped if it is no longer
     * present.
     */
    private static Playlist    s_playlist = null;
    /**
     * Restored as is; renderPlaylistSidebar clamps it if the playlist count has since shrunk.
     */
    private static int         s_plScroll = 0;
    /**
     * Restored only if the file still exists on disk.
     */
    private static File        s_selected = null;
    /** Ensures first-init configuration runs once; rebuildWidgets() skips it afterwards. */
    private boolean firstInit = true;

    // ───────────────────────────────────────────────────────────────

    public MusicSelectionScreen(Screen parent) {
        // The same translation key is drawn centred at the top of the screen in render.
        super(Component.translatable("simplemusicplayer.gui.selection.title"));
        // Kept so onClose can return to it.
        this.parent = parent;
    }

    /**
     * Runs on first open and again on every rebuildWidgets (tab switch, playlist create or rename)
     * and resize, so everything below must be safe to repeat.
     */
    @Override
    protected void init() {
        // Reloads playlists on each init, so widget rebuilds see changes made from other screens.
        PlaylistManager.load();
        AudioConverter.convertPendingAsync();

        // Restore state from this play-session on first open; rebuildWidgets() keeps current values.
        if (firstInit) {
            // Cleared first so that later rebuilds keep the current field values instead of the
            // saved session.
            firstInit       = false;
            activeTab       = s_tab;
            searchQuery     = s_search;
            sortMode        = s_sort;
            plScrollY       = s_plScroll;
            // A file deleted while the screen was closed is not restored as the selection.
            selectedFile    = (s_selected != null && s_selected.exists()) ? s_selected : null;
            List<Playlist> allPls = PlaylistManager.getAll();
            // Falls back to All Tracks (null) when the saved playlist was deleted or reloaded as a
            // different object.
            selectedPlaylist = allPls.contains(s_playlist) ? s_playlist : null;
        }
        // Durations are read in the background so the lists can show them.
        computeDurationsAsync();

        // ── Panel geometry ──────────────────────────────────────────
        final int PAD   = 4;
        // Example with a 400×240 screen: panelW = 384 and panelH = 200, leaving 14 px at the top
        // for the title and 26 px for the bottom bar.
        panelX = 8;
        panelY = 14;
        panelW = width - 16;
        panelH = height - 14 - 26; // stop above bottom bar (22px) + 4px gap

        // Right panel (~33%)
        rightW  = panelW * 33 / 100;
        // With panelW 384, rightW = 126 and rightX = 266, so the right panel ends flush with the
        // panel's right edge.
        rightX  = panelX + panelW - rightW;

        // Left panel contains sidebar + track list (ALL tab)
        leftX   = panelX;
        // Example continued: leftW = 384 − 126 − 4 = 254.
        leftW   = panelW - rightW - PAD;

        // Sidebar inside left (27% of leftW, min 88px)
        plSideW  = Math.max(88, leftW * 27 / 100);
        // With leftW 254 the 27% share is 68, so the 88 px minimum applies; the track list then
        // starts at 98 and is 254 − 88 − 2 = 164 wide.
        plSideX  = leftX;

        // Track list right of sidebar
        trListX  = plSideX + plSideW + 2;
        trListW  = leftW - plSideW - 2;

        // Right panel layout:
        //  artwork | PAD(4) | name+status | seekbar | controls
        artH    = Math.min(rightW, panelH * 43 / 100);
        // Artwork is square only up to 43% of panel height; with rightW 126 and panelH 200, artH =
        // min(126, 86) = 86.
        int infoH   = 9 + 2 + 7;   // status line + blank + track name
        // Example: 14 + 86 + 18 + 5 + 4 puts the seek bar at y = 127.
        int seekTop = panelY + artH + infoH + 5 + PAD;
        rpSeekY = seekTop;
        rpSeekX = rightX + PAD;
        // Seek bar width, which is also the waveform bucket count; example 126 − 8 = 118.
        rpSeekW = rightW - PAD * 2;

        // ── Tab buttons ─────────────────────────────────────────────
        final int TAB_W    = 68;
        final int TAB_GAP  = 2;
        // render draws the active-tab underline at panelY + 3 and leftX + 2, so these positions
        // must be kept in step with it by hand.
        int tabsY = panelY + PAD - 1;
        // Each tab button routes through switchTab, which rebuilds the whole screen.
        addRenderableWidget(Button.builder(
                Component.translatable("simplemusicplayer.gui.tab.all"), b -> switchTab(Tab.ALL))
                .bounds(leftX + PAD - 2, tabsY, TAB_W, TAB_H).build());
        addRenderableWidget(Button.builder(
                Component.translatable("simplemusicplayer.gui.tab.url"), b -> switchTab(Tab.URL))
                .bounds(leftX + PAD - 2 + TAB_W + TAB_GAP, tabsY, TAB_W, TAB_H).build());

        // Top of the tab content, just below the tab row.
        int contentY = panelY + TAB_H + 6;

        // Only the active tab's widgets are created, so trackList or urlBox may be absent
        // depending on the tab.
        switch (activeTab) {
            case ALL -> initAllTab(contentY);
            case URL -> initUrlTab();
        }

        // Shared player controls (right panel)
        initPlayerControls();

        // Load art for music that is currently playing when the screen opens
        File cur = MusicPlayer.getInstance().getCurrentFile();
        // A track already playing when the screen opens takes the selection and artwork over any
        // restored selection.
        if (cur != null) {
            selectedFile = cur;
            loadPreviewForFile(cur);
        }
    }

    /**
     * Builds the sidebar create button, the search/sort/help row and the scrolling track list,
     * then fills the list.
     */
    private void initAllTab(int contentY) {
        final int PAD = 4;
        // Create playlist button (sidebar top)
        Button createBtn = addRenderableWidget(Button.builder(
                Component.translatable("simplemusicplayer.gui.playlist.create"), b -> {
                    // minecraft is set by the time init runs, so these asserts guard against a
                    // null only when assertions are enabled.
                    assert minecraft != null;
                    // The callback creates the playlist and rebuilds the widgets so the new
                    // playlist appears in the sidebar.
                    minecraft.setScreen(new RenameScreen(this, "", "simplemusicplayer.gui.playlist.create_title", name -> {
                        PlaylistManager.create(name);
                        rebuildWidgets();
                    }));
                })
                .bounds(plSideX + PAD - 2, contentY, plSideW - PAD, 18).build());
        createBtn.setTooltip(Tooltip.create(
                Component.translatable("simplemusicplayer.tooltip.create_playlist")));

        // Search box + sort button (right of divider, top of track list)
        final int HELP_W = 16;   // width of the ? help button
        final int SORT_W = 28;
        final int SEARCH_H = 14;
        int trX       = trListX + PAD - 2;
        int trW       = trListW - PAD;
        // Search box takes what the sort and help buttons leave; example trW 160 gives 160 − 28 −
        // 2 − 16 − 2 = 112 px.
        int sbW       = trW - SORT_W - 2 - HELP_W - 2;   // search box width

        EditBox searchBox = new EditBox(font, trX, contentY, sbW, SEARCH_H,
                Component.translatable("simplemusicplayer.gui.selection.search_hint"));
        searchBox.setHint(Component.translatable("simplemusicplayer.gui.selection.search_hint"));
        searchBox.setMaxLength(128);
        // The value is set before the responder is attached, so restoring the saved query fires no
        // refresh; the list is filled once at the end of this method.
        if (!searchQuery.isEmpty()) searchBox.setValue(searchQuery);
        // Every keystroke rebuilds the whole list from disk-backed lists with the new filter.
        searchBox.setResponder(s -> { searchQuery = s.toLowerCase(Locale.ROOT); refreshTrackList(); });
        addRenderableWidget(searchBox);

        // Each click advances the sort mode, relabels the button, starts duration loading when
        // entering DURATION mode and re-sorts straight away.
        sortBtn = addRenderableWidget(Button.builder(
                Component.literal(getSortLabel()), b -> {
                    cycleSortMode();
                    b.setMessage(Component.literal(getSortLabel()));
                    if (sortMode == SortMode.DURATION) computeDurationsAsync();
                    refreshTrackList();
                })
                .bounds(trX + sbW + 2, contentY, SORT_W, SEARCH_H).build());
        sortBtn.setTooltip(Tooltip.create(
                Component.translatable("simplemusicplayer.tooltip.sort")));

        Button helpBtn = addRenderableWidget(Button.builder(
                Component.literal("?"), b -> helpOpen = !helpOpen)
                .bounds(trX + sbW + 2 + SORT_W + 2, contentY, HELP_W, SEARCH_H).build());
        helpBtn.setTooltip(Tooltip.create(
                Component.translatable("simplemusicplayer.tooltip.help")));

        // Track list below search+sort row
        int listY = contentY + SEARCH_H + 2;
        // Leaves 26 px at the bottom of the panel for the now-playing bar that renderMiniBar draws
        // at panelY + panelH − 26.
        int listH  = panelH - (listY - panelY) - 26;

        // The row height passed here is ENTRY_H, which computeDragTarget and the drop indicator
        // also assume.
        trackList = new TrackList(minecraft, trW, listH, listY, ENTRY_H);
        // The list's x position is set separately from its width, height and y, which are
        // constructor arguments.
        trackList.setX(trX);
        addRenderableWidget(trackList);

        // Fills the new list and sets MusicPlayer's queue for the restored playlist.
        refreshTrackList();
    }

    /**
     * Builds the URL input in the bottom bar plus an action button whose label and enabled state
     * renderUrlStatus updates every frame.
     */
    private void initUrlTab() {
        // URL controls sit in the bottom bar
        int bbY  = height - 22;
        // Leaves 58 px for the 52 px action button and a 4 px gap.
        int urlW = leftW - 58;
        urlBox = new EditBox(font, leftX, bbY + 2, urlW, 14,
                Component.translatable("simplemusicplayer.gui.selection.url_hint"));
        urlBox.setHint(Component.translatable("simplemusicplayer.gui.selection.url_hint"));
        urlBox.setMaxLength(512);
        addRenderableWidget(urlBox);

        // Clicking routes to playlist import or single-track play, depending on the URL.
        urlActionBtn = addRenderableWidget(Button.builder(
                Component.translatable("simplemusicplayer.gui.selection.add_url"), b -> handleUrlTabInput())
                .bounds(leftX + urlW + 4, bbY - 1, 52, 18).build());
        urlActionBtn.setTooltip(Tooltip.create(
                Component.translatable("simplemusicplayer.tooltip.add_url")));

        // Cancel button — only visible while fetching / downloading a playlist
        urlCancelBtn = addRenderableWidget(Button.builder(
                Component.translatable("simplemusicplayer.gui.url.cancel"),
                b -> PlaylistImporter.getInstance().cancel())
                .bounds(leftX + (leftW - 70) / 2, panelY + panelH / 2 + 26, 70, 14).build());
        // Starts hidden; renderUrlStatus shows it only while the importer is fetching or
        // downloading.
        urlCancelBtn.visible = false;
    }

    /**
     * Creates the right-panel player buttons and the bottom-bar folder and back buttons, for both
     * tabs.
     */
    private void initPlayerControls() {
        // ── Right panel player controls ──────────────────────────────────────
        final int PAD   = 4;
        final int BTN_W = 22;
        final int BTN_H = 20;
        final int GAP   = 3;

        // Leaves 22 px under the seek bar for the timestamps drawn at rpSeekY + 9.
        int ctrlY = rpSeekY + 14 + PAD * 2;
        // The icon is not fixed here; render switches it between play and pause each frame.
        playBtn = addRenderableWidget(new IconButton(
                rightX + PAD, ctrlY, BTN_W, BTN_H, MusicIcons.PLAY, 16,
                b -> MusicPlayer.getInstance().playOrResume()));
        playBtn.setTooltip(Tooltip.create(
                Component.translatable("simplemusicplayer.tooltip.play_pause")));

        // The volume button fills the rest of the first row after the play button.
        int volX = rightX + PAD + BTN_W + GAP;
        // Width example: with rightW 126 it is 126 − 8 − 22 − 3 = 93 px; its on/off state starts
        // from the player's current mute flag.
        volBtn = addRenderableWidget(new IconButton(
                volX, ctrlY, rightW - PAD * 2 - BTN_W - GAP, BTN_H,
                MusicIcons.VOLUME, MusicIcons.VOLUME_OFF, 16,
                !MusicPlayer.getInstance().isMuted(),
                b -> {}));
        volBtn.setTooltip(Tooltip.create(
                Component.translatable("simplemusicplayer.tooltip.mute")));

        // Navigation row: shuffle + previous + next + repeat, centered in the panel
        int ctrl2Y      = ctrlY + BTN_H + GAP;
        // Four 22 px buttons with three 3 px gaps make 97 px, centred by starting (rightW − 97) /
        // 2 px in, for example 14 px for rightW 126.
        int navTotalW   = 4 * BTN_W + 3 * GAP;
        int navStartX   = rightX + (rightW - navTotalW) / 2;

        // Only this button and repeatBtn keep references, because render dims them to show the
        // current mode.
        shuffleBtn = addRenderableWidget(new IconButton(
                navStartX, ctrl2Y, BTN_W, BTN_H, MusicIcons.SHUFFLE, 16,
                b -> MusicPlayer.getInstance().toggleShuffle()));
        shuffleBtn.setTooltip(Tooltip.create(
                Component.translatable("simplemusicplayer.tooltip.shuffle")));

        IconButton prevBtn = addRenderableWidget(new IconButton(
                navStartX + BTN_W + GAP, ctrl2Y, BTN_W, BTN_H, MusicIcons.PREV, 16,
                b -> MusicPlayer.getInstance().playPrevious()));
        prevBtn.setTooltip(Tooltip.create(
                Component.translatable("simplemusicplayer.tooltip.prev")));

        IconButton nextBtn = addRenderableWidget(new IconButton(
                navStartX + (BTN_W + GAP) * 2, ctrl2Y, BTN_W, BTN_H, MusicIcons.NEXT, 16,
                b -> MusicPlayer.getInstance().playNext()));
        nextBtn.setTooltip(Tooltip.create(
                Component.translatable("simplemusicplayer.tooltip.next")));

        repeatBtn = addRenderableWidget(new IconButton(
                navStartX + (BTN_W + GAP) * 3, ctrl2Y, BTN_W, BTN_H, MusicIcons.REPEAT, 16,
                b -> MusicPlayer.getInstance().toggleRepeat()));
        repeatBtn.setTooltip(Tooltip.create(
                Component.translatable("simplemusicplayer.tooltip.repeat")));

        // ── Bottom bar buttons ───────────────────────────────────────
        int bbY = height - 22;

        // Creates the music directory on demand before asking the OS to show it.
        Button folderBtn = addRenderableWidget(Button.builder(
                Component.translatable("simplemusicplayer.gui.selection.open_folder"),
                b -> openFolder(MusicDirectory.getDirectory()))
                .bounds(rightX, bbY - 1, 76, 18).build());
        folderBtn.setTooltip(Tooltip.create(
                Component.translatable("simplemusicplayer.tooltip.open_folder")));

        // Goes through onClose so the session state is saved and textures released.
        Button backBtn = addRenderableWidget(Button.builder(
                Component.translatable("simplemusicplayer.gui.selection.back"),
                b -> onClose())
                .bounds(panelX + panelW - 52, bbY - 1, 52, 18).build());
        backBtn.setTooltip(Tooltip.create(
                Component.translatable("simplemusicplayer.tooltip.back")));
    }

    // ── Tab switching ─────────────────────────────────────────────────

    private void switchTab(Tab t) {
        // Switching tab clears the search query and closes any open menu or help panel before
        // widgets are rebuilt.
        activeTab        = t;
        searchQuery      = "";
        ctxFile          = null;
        ctxPlaylist      = null;
        helpOpen         = false;
        rebuildWidgets();
    }

    // ── Track list management ─────────────────────────────────────────

    private void refreshTrackList() {
        // Returns early until initAllTab has created the list.
        if (trackList == null) return;
        // Also clears the selection, so the list highlight is reset after every refresh.
        trackList.clear();

        // Three sources are handled: the built-in Minecraft music playlist, a stored playlist and
        // the full library sorted by the current mode.
        if (selectedPlaylist != null) {
            // The Minecraft music playlist lists whatever MinecraftMusicLibrary discovers instead
            // of stored names.
            if (selectedPlaylist.isMCMusic()) {
                // Minecraft Music tab
                List<File> files = MinecraftMusicLibrary.discover();
                // The player queue gets the full unfiltered list; the search text only limits
                // which rows are shown.
                MusicPlayer.getInstance().setPlaylist(files);
                PlaylistManager.setActive(selectedPlaylist);
                // A file is kept when the query is empty or its display title, lowercased,
                // contains the query.
                files.stream()
                        .filter(f -> searchQuery.isEmpty()
                                || MusicDirectory.getTitle(f.getName())
                                    .toLowerCase(Locale.ROOT).contains(searchQuery))
                        .forEach(f -> trackList.addEntry(new TrackEntry(f)));
                // Returns so the regular-playlist code below is skipped.
                return;
            }
            // Regular playlist — resolve stored track names against the music directory
            // and the cached Minecraft music files.
            Map<String, File> byName = new HashMap<>();
            // Music-directory files are put first, so a cached Minecraft file with the same name
            // replaces them in the map.
            MusicDirectory.getAudioFiles().forEach(f -> byName.put(f.getName(), f));
            MinecraftMusicLibrary.getCachedFiles().forEach(f -> byName.put(f.getName(), f));
            // Keeps the playlist's stored order and drops any name no longer found on disk or in
            // the cache.
            List<File> files = selectedPlaylist.getTracks().stream()
                    .map(byName::get)
                    .filter(Objects::nonNull)
                    .toList();
            // The queue is the resolved playlist, again unfiltered by search.
            MusicPlayer.getInstance().setPlaylist(files);
            PlaylistManager.setActive(selectedPlaylist);
            files.stream()
                    .filter(f -> searchQuery.isEmpty()
                            || MusicDirectory.getTitle(f.getName())
                                .toLowerCase(Locale.ROOT).contains(searchQuery))
                    .forEach(f -> trackList.addEntry(new TrackEntry(f)));
        } else {
            // No playlist is selected, so the active playlist is cleared and the whole library is
            // used.
            List<File> all = MusicDirectory.getAudioFiles();
            PlaylistManager.setActive(null);
            // Sorted with the starred-first comparator; the same sorted list becomes the player
            // queue.
            List<File> sorted = all.stream().sorted(buildSortComparator()).toList();
            MusicPlayer.getInstance().setPlaylist(sorted);
            sorted.stream()
                    .filter(f -> searchQuery.isEmpty()
                            || MusicDirectory.getTitle(f.getName())
                                .toLowerCase(Locale.ROOT).contains(searchQuery))
                    .forEach(f -> trackList.addEntry(new TrackEntry(f)));
        }
    }

    // ── Sort ──────────────────────────────────────────────────────────

    private void cycleSortMode() {
        // Cycles NAME_ASC → NAME_DESC → DURATION and back to NAME_ASC.
        sortMode = switch (sortMode) {
            case NAME_ASC  -> SortMode.NAME_DESC;
            case NAME_DESC -> SortMode.DURATION;
            case DURATION  -> SortMode.NAME_ASC;
        };
    }

    /**
     * Short symbols fit the 28 px sort button.
     */
    private String getSortLabel() {
        return switch (sortMode) {
            case NAME_ASC  -> "A→Z";
            case NAME_DESC -> "Z→A";
            case DURATION  -> "⏱";
        };
    }

    /**
     * Starred tracks always come before unstarred ones; the sort mode only orders within each
     * group.
     */
    private Comparator<File> buildSortComparator() {
        Comparator<File> secondary = switch (sortMode) {
            case NAME_DESC -> (a, b) ->
                    MusicDirectory.getTitle(b.getName()).compareToIgnoreCase(MusicDirectory.getTitle(a.getName()));
            // Ascending by the duration MusicPlayer has cached for each file; sortRefreshTicks
            // re-sorts once preloading has had time to fill that cache.
            case DURATION  -> Comparator.comparingDouble(f -> MusicPlayer.getDurationOf(f));
            default        -> (a, b) ->
                    MusicDirectory.getTitle(a.getName()).compareToIgnoreCase(MusicDirectory.getTitle(b.getName()));
        };
        // Stars are looked up by file name on every comparison.
        return (a, b) -> {
            boolean sa = StarredTracks.isStarred(a.getName());
            boolean sb = StarredTracks.isStarred(b.getName());
            // Example: a starred and b not gives −1, so a sorts first whatever its name or
            // duration.
            if (sa != sb) return sa ? -1 : 1;
            return secondary.compare(a, b);
        };
    }

    /** Countdown ticks: positive = wait N more ticks before re-sorting. */
    private int sortRefreshTicks = -1;

    /**
     * Starts background duration reads for every library file; in DURATION mode it also arms a
     * re-sort four ticks later so newly read durations take effect.
     */
    private void computeDurationsAsync() {
        MusicPlayer.preloadDurationsAsync(MusicDirectory.getAudioFiles());
        if (sortMode == SortMode.DURATION) sortRefreshTicks = 4;
    }

    /**
     * sortRefreshTicks is −1 when idle; tick only counts it down while it is positive.
     */
    @Override
    public void tick() {
        super.tick();
        // Example: set to 4, the value goes 3, 2, 1, 0 on successive ticks and the list refreshes
        // on the fourth; it then stays at 0 until rearmed.
        if (sortRefreshTicks > 0 && --sortRefreshTicks == 0) {
            refreshTrackList();
        }
    }

    // ── Input handling ───────────────────────────────────────────────

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Escape during a drag cancels it without reordering and keeps the screen open.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && isDragging) {
            dragEntry = null; dragFromIndex = -1; dragTargetIdx = -1; isDragging = false;
            return true;
        }
        // Escape closes the playlist menu or the help panel first; only when neither is open does
        // it reach the default handling.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            if (ctxPlaylist != null) { ctxPlaylist = null; return true; }
            if (helpOpen)            { helpOpen = false;   return true; }
        }
        // Forward navigation keys when they're not being used by a text field
        if (getFocused() instanceof EditBox) return super.keyPressed(keyCode, scanCode, modifiers);
        // Player shortcuts take priority over the default key handling whenever no text box is
        // focused.
        return PlayerMacros.handle(keyCode, scanCode, MusicPlayer.getInstance(), volBtn)
                || super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Changing playlist also changes MusicPlayer's queue through refreshTrackList.
     */
    private void selectPlaylist(Playlist p) {
        selectedPlaylist = p;
        refreshTrackList();
    }

    /**
     * Priority order: URL status dismissal, help close, playlist menu, track menu, sidebar, seek
     * bar, then the normal widgets.
     */
    @Override
    public boolean mouseClicked(double mx, double my, int btn) {
        // Tap to dismiss terminal URL status (downloading is non-clickable)
        if (activeTab == Tab.URL && btn == 0 && my < height - 26) {
            // Clicks on the bottom 26 px are excluded so the URL box and buttons still work while
            // a result is on show.
            PlaylistImporter.Phase ph = PlaylistImporter.getInstance().getPhase();
            if (ph == PlaylistImporter.Phase.DONE || ph == PlaylistImporter.Phase.CANCELLED
                    || ph == PlaylistImporter.Phase.ERROR) {
                // A finished, cancelled or failed import is cleared by clicking, which returns the
                // importer to IDLE.
                PlaylistImporter.getInstance().reset();
                return true;
            }
            // These literal status strings are the same ones renderUrlStatus treats as errors;
            // both places must match the text MusicPlayer reports.
            String urlSt = MusicPlayer.getInstance().getUrlStatus();
            if (!urlSt.isEmpty() && (urlSt.equals("Download failed") || urlSt.equals("Could not get track info")
                    || urlSt.startsWith("Error:"))) {
                // An error from a single-URL download is dealt with by stopping the player, and
                // the click is consumed.
                MusicPlayer.getInstance().stop();
                return true;
            }
        }
        // Close help panel when clicking anywhere in the left list area
        if (helpOpen && mx < rightX) { helpOpen = false; }

        // While the playlist menu is open, any click is consumed: it either picks an item or
        // closes the menu.
        if (ctxPlaylist != null) {
            if (handlePlCtxClick(mx, my)) return true;
            ctxPlaylist = null; return true;
        }
        // The track menu behaves the same way: a click outside it only closes it.
        if (ctxFile != null) {
            if (handleCtxClick(mx, my)) return true;
            ctxFile = null; return true;
        }
        // Sidebar clicks (ALL tab)
        if (activeTab == Tab.ALL) {
            // Top of the sidebar items, below the tab row and the create button; the same sum is
            // used in mouseScrolled and renderPlaylistSidebar. Example: panelY 14 gives 62.
            int sidebarY = panelY + TAB_H + 6 + TAB_H + 4;
            if (mx >= plSideX && mx < plSideX + plSideW && my >= sidebarY) {
                List<Playlist> pls = PlaylistManager.getAll();
                // Example: my = 100 with no scroll gives (100 − 62) / 28 = 1, the second playlist.
                int idx = (int)((my - sidebarY + plScrollY) / PL_ITEM_H);
                if (idx >= 0 && idx < pls.size()) {
                    Playlist p = pls.get(idx);
                    // Built-in playlists get no context menu, but the right-click is still
                    // consumed.
                    if (btn == 1 && !p.isBuiltIn()) {
                        ctxPlaylist = p; ctxPlX = (int)mx; ctxPlY = (int)my;
                    } else if (btn == 0) {
                        // Clicking the playlist that is already selected goes back to All Tracks.
                        selectPlaylist(p == selectedPlaylist ? null : p);
                    }
                    return true;
                }
            }
        }
        // Pressing on the seek bar only previews the position; the real seek happens on release.
        if (btn == 0 && overRpSeek(mx, my)) {
            rpSeekDragging = true; rpSeekPeek = rpFrac(mx); return true;
        }
        return super.mouseClicked(mx, my, btn);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int btn, double dx, double dy) {
        // While seeking, the drag updates the preview fraction from x only and nothing else sees
        // the event.
        if (rpSeekDragging) {
            rpSeekPeek = rpFrac(mx);
            return true;
        }
        if (btn == 0 && dragEntry != null) {
            dragCurrentY = (int) my;
            // The drag starts only after the pointer moves more than DRAG_THRESHOLD px vertically
            // from the press.
            if (!isDragging && Math.abs(dragCurrentY - dragStartY) > DRAG_THRESHOLD) {
                isDragging = true;
            }
            // Once dragging, the insertion point follows the pointer.
            if (isDragging) dragTargetIdx = computeDragTarget((int) my);
            return true;
        }
        return super.mouseDragged(mx, my, btn, dx, dy);
    }

    /** Returns the insertion-point index (0..listSize) for the current drag position. */
    private int computeDragTarget(int mouseY) {
        // Returns the insertion point 0..n, where 0 is before the first visible row and n is after
        // the last.
        if (trackList == null) return 0;
        int n = trackList.children().size();
        if (n == 0) return 0;
        int listTop  = trackList.getY();
        int scroll   = (int) trackList.getScrollAmount();
        // Converts the pointer to content coordinates by removing the list top and padding and
        // adding the scroll offset.
        int relY     = mouseY - listTop - LIST_TOP_PADDING + scroll;
        int entryIdx = relY / ENTRY_H;
        int withinEntry = relY - entryIdx * ENTRY_H;
        // The lower half of a row inserts after it. Example: list top 40, no scroll, mouse 110
        // gives relY 66, row 1, 26 px into it (≥ 20), so the insertion point is 2.
        int insertPos   = withinEntry >= ENTRY_H / 2 ? entryIdx + 1 : entryIdx;
        return Math.max(0, Math.min(n, insertPos));
    }

    @Override
    public boolean mouseReleased(double mx, double my, int btn) {
        // The seek is applied once, on release, using the last preview fraction.
        if (rpSeekDragging) {
            MusicPlayer.getInstance().seek(rpSeekPeek);
            rpSeekDragging = false;
            return true;
        }
        // A pressed row either becomes a reorder or, if the drag never started, a plain click that
        // plays or pauses.
        if (btn == 0 && dragEntry != null) {
            if (isDragging) {
                applyDragDrop();
            } else {
                dragEntry.playOrToggle();
            }
            // All drag fields are reset after every release, whichever branch ran.
            dragEntry = null; dragFromIndex = -1; dragTargetIdx = -1; isDragging = false;
            return true;
        }
        return super.mouseReleased(mx, my, btn);
    }

    /**
     * Moves the dragged track in the stored playlist and saves it; only user playlists reach this.
     */
    private void applyDragDrop() {
        if (selectedPlaylist == null || selectedPlaylist.isBuiltIn()) return;
        if (dragEntry == null || dragFromIndex < 0 || dragTargetIdx < 0) return;
        // Dropping at the row's own index or just after it leaves the order unchanged. Example:
        // from 2, a target of 2 or 3 does nothing.
        if (dragTargetIdx == dragFromIndex || dragTargetIdx == dragFromIndex + 1) return;

        // Indexes refer to visible, possibly filtered rows, so they are turned into track names
        // and moveTrackByName works on the full stored list.
        List<TrackEntry> visible = trackList.children();
        String fromName  = dragEntry.file.getName();
        // A null name means "insert at the end" when the drop point is past the last visible row.
        String beforeName = dragTargetIdx < visible.size()
                ? visible.get(dragTargetIdx).file.getName() : null;

        selectedPlaylist.moveTrackByName(fromName, beforeName);
        PlaylistManager.save(selectedPlaylist);
        // The list is rebuilt from the saved playlist so rows show the new order.
        refreshTrackList();
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Wheel over the sidebar scrolls playlists in 28 px steps and never reaches the track
        // list.
        if (activeTab == Tab.ALL && mx >= plSideX && mx < plSideX + plSideW) {
            int sidebarY = panelY + TAB_H + 6 + TAB_H + 4;
            // Overflow is content height minus visible height. Example: 10 playlists are 280 px;
            // visible is 200 + 14 − 62 − 26 = 126 px, so the maximum scroll is 154.
            int maxScroll = Math.max(0, PlaylistManager.getAll().size() * PL_ITEM_H
                    - (panelY + panelH - sidebarY - 26));
            // Positive wheel values scroll up, so they are subtracted; the result is clamped to
            // 0..maxScroll.
            plScrollY = Math.max(0, Math.min(maxScroll, plScrollY - (int)(sy * PL_ITEM_H)));
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    // ── Right panel seek bar helpers ─────────────────────────────────

    private boolean overRpSeek(double mx, double my) {
        // Bounds are inclusive and taller than the drawn bar so it is easy to grab.
        return mx >= rpSeekX && mx <= rpSeekX + rpSeekW && my >= rpSeekY - 3 && my <= rpSeekY + 8;
    }

    private float rpFrac(double mx) {
        // Example: rpSeekW 118 and a pointer 59 px right of the bar start gives 0.5; positions
        // outside the bar clamp to 0 or 1.
        return (float) Math.max(0.0, Math.min(1.0, (mx - rpSeekX) / (double) rpSeekW));
    }

    /**
     * Returns false when the click misses both menus, which makes mouseClicked close the menu.
     */
    private boolean handleCtxClick(double mx, double my) {
        // Menu structure:
        //   index 0 = Play
        //   index 1 = Add to →  (submenu)
        //   index 2 = Rename     (non-playlist)  / Remove from playlist (in-playlist)
        //   index 3 = Delete     (non-playlist)  / Rename (in-playlist)
        //   index 4 = Delete                     (in-playlist)
        int items    = ctxItemCount();
        // Three pixels of padding above and below the rows; example 4 items gives 70 px.
        int menuH    = 3 + items * CTX_ITEM_H + 3;
        // Same on-screen clamping as renderContextMenu, so hit-testing matches what was drawn.
        int cx       = Math.min(ctxX, width - CTX_W - 2);
        int cy       = Math.min(ctxY, height - menuH - 2);

        // The submenu is tested first because it may overlap the main menu when flipped to the
        // left.
        if (ctxSubOpen) {
            // Lists every playlist except the Minecraft music one, with one extra row at the end
            // for a new playlist.
            List<Playlist> pls = PlaylistManager.getAll().stream().filter(p -> !p.isMCMusic()).toList();
            int subX = cx + CTX_W;
            // Opens on the left of the main menu when there is no room on the right.
            if (subX + CTX_SUB_W > width - 2) subX = cx - CTX_SUB_W;
            // One more row than playlists, for the "new playlist" entry.
            int subH  = 3 + (pls.size() + 1) * CTX_ITEM_H + 3;
            int subY  = Math.min(cy, height - subH - 2);
            if (mx >= subX && mx < subX + CTX_SUB_W && my >= subY && my < subY + subH) {
                // Row under the pointer; the index equal to the playlist count is the "new
                // playlist" row.
                int idx = (int)((my - subY - 3) / CTX_ITEM_H);
                if (idx >= 0 && idx < pls.size()) {
                    PlaylistManager.addTrack(pls.get(idx), ctxFile);
                    // The list only needs a refresh when the target playlist is the one being
                    // shown.
                    if (pls.get(idx) == selectedPlaylist) refreshTrackList();
                } else if (idx == pls.size()) {
                    // ctxFile is cleared straight after this block, so the file is captured for
                    // the callback.
                    File ref = ctxFile;
                    assert minecraft != null;
                    minecraft.setScreen(new RenameScreen(this, "", "simplemusicplayer.gui.playlist.create_title", name -> {
                        Playlist np = PlaylistManager.create(name);
                        PlaylistManager.addTrack(np, ref);
                    }));
                }
                // Any click inside the submenu closes the whole menu, including clicks on its
                // padding.
                ctxFile = null;
                return true;
            }
        }

        // The menu order must match the labels built in renderContextMenu for the same playlist
        // state.
        if (mx >= cx && mx < cx + CTX_W && my >= cy && my < cy + menuH) {
            int idx = (int)((my - cy - 3) / CTX_ITEM_H);
            // Clicks on the bottom padding fall outside the item range and close the menu.
            if (idx < 0 || idx >= items) return false;

            // True for any selected playlist except Minecraft music, including Favorites, which
            // adds the Remove item at index 2 and shifts Rename and Delete down by one.
            boolean inPlaylist = selectedPlaylist != null && !selectedPlaylist.isMCMusic();
            // Play also makes the file the selection and loads its artwork.
            if (idx == 0) {
                MusicPlayer.getInstance().play(ctxFile);
                selectedFile = ctxFile;
                loadPreviewForFile(ctxFile);
            } else if (idx == 1) {
                // Toggles the submenu and returns early so the menu stays open.
                ctxSubOpen = !ctxSubOpen; return true;
            } else if (inPlaylist && idx == 2) {
                // Remove from playlist
                PlaylistManager.removeTrack(selectedPlaylist, ctxFile);
                // Refreshes at once so the removed row disappears.
                refreshTrackList();
            } else if ((!inPlaylist && idx == 2) || (inPlaylist && idx == 3)) {
                // Rename
                File ref = ctxFile;
                // ref and inPlaylist are captured because the callback runs after the rename
                // screen closes.
                minecraft.setScreen(new RenameScreen(this, ref, renamed -> {
                    // Update playlist reference if inside a playlist
                    if (inPlaylist && selectedPlaylist != null) {
                        // Only the selected playlist's stored name is swapped for the renamed
                        // file's name; the change is saved straight away.
                        selectedPlaylist.removeTrack(ref.getName());
                        selectedPlaylist.addTrack(renamed.getName());
                        PlaylistManager.save(selectedPlaylist);
                    }
                    // Refreshed whether or not a playlist reference was updated, so the new title
                    // shows.
                    refreshTrackList();
                }));
            } else {
                // Delete
                File ref = ctxFile;
                assert minecraft != null;
                // Deletion goes through a confirmation screen; the callback runs after the user
                // answers.
                minecraft.setScreen(new ConfirmScreen(ok -> {
                    // Returns to this screen before deleting, so refreshTrackList runs against
                    // this screen's list.
                    minecraft.setScreen(this);
                    if (ok) deleteFile(ref);
                }, Component.translatable("simplemusicplayer.gui.ctx.delete_title"),
                   Component.translatable("simplemusicplayer.gui.ctx.delete_confirm"),
                   Component.translatable("simplemusicplayer.gui.ctx.delete"),
                   Component.translatable("simplemusicplayer.gui.cancel")));
            }
            // Closes the menu after any item other than Add to.
            ctxFile = null;
            return true;
        }
        return false;
    }

    /** Number of top-level items in the track ctx menu. */
    private int ctxItemCount() {
        // Minecraft music offers only Play and Add to; a stored playlist has 5 items (with
        // Remove); All Tracks has 4.
        if (selectedPlaylist != null && selectedPlaylist.isMCMusic()) return 2;
        return selectedPlaylist != null ? 5 : 4;
    }

    // ── Render ───────────────────────────────────────────────────────

    @Override
    public void render(@NotNull GuiGraphics g, int mx, int my, float partial) {
        // Draw order: panels, underline, widgets, title, right panel, sidebar, mini bar or URL
        // status, empty hint, menus, drop line, help; later layers cover earlier ones.
        renderBackground(g, mx, my, partial);

        // ── Draw panels ────
        g.fill(leftX, panelY, leftX + leftW, panelY + panelH, MusicTheme.panelBg());
        border(g, leftX, panelY, leftW, panelH, MusicTheme.panelBorder());

        g.fill(rightX, panelY, rightX + rightW, panelY + panelH, MusicTheme.panelBg());
        border(g, rightX, panelY, rightW, panelH, MusicTheme.panelBorder());

        // ── Tab buttons (ALL / URL) ──────────────────────────────────
        final int TAB_W    = 68;
        final int TAB_GAP  = 2;
        // Same positions as the tab buttons in init (panelY + PAD − 1 and leftX + PAD − 2); they
        // are kept in step by hand.
        int tabsY = panelY + 3;
        // Underline for active tab
        int ulX = leftX + 2 + (activeTab == Tab.ALL ? 0 : 1) * (TAB_W + TAB_GAP);
        // The underline moves one tab width plus gap to the right when URL is active.
        g.fill(ulX, tabsY + TAB_H - 2, ulX + TAB_W, tabsY + TAB_H, Config.getAccent());

        // Buttons from super.render
        super.render(g, mx, my, partial);

        // Title
        g.drawCenteredString(font,
                I18n.get("simplemusicplayer.gui.selection.title"), width / 2, 4, 0xFFFFFF);

        // Player state is read once per frame and passed down to the panel renderers.
        MusicPlayer player = MusicPlayer.getInstance();
        boolean playing = player.isPlaying();
        boolean paused  = player.isPaused();

        // Sync toggle button states each frame
        if (playBtn != null) {
            // The pause icon is shown only while playing and not paused.
            playBtn.setIcon(playing && !paused ? MusicIcons.PAUSE : MusicIcons.PLAY);
        }
        if (shuffleBtn != null) {
            // Alpha 0.45 marks shuffle as off.
            shuffleBtn.setAlpha(player.isShuffle() ? 1.0f : 0.45f);
        }
        if (repeatBtn != null) {
            int rm = player.getRepeatMode();
            // Mode 2 switches to the single-repeat icon; mode 0 dims the button.
            repeatBtn.setIcon(rm == 2 ? MusicIcons.REPEAT_ONE : MusicIcons.REPEAT);
            repeatBtn.setAlpha(rm == 0 ? 0.45f : 1.0f);
        }

        // Refresh the list when a new file has become ready.
        if (player.pollNewFileReady()) {
            // The file-list cache is invalidated before refreshing so the new file is found.
            MusicDirectory.invalidateAudioFilesCache();
            refreshTrackList();
        }

        // Detect thumbnail URL fetched asynchronously by MusicPlayer and load it once.
        String urlThumb = player.getUrlThumbnailUrl();
        // The id and thumbnail URL come from an asynchronous lookup in MusicPlayer.
        String urlId    = player.getUrlDownloadedId();
        // Loads only when both values are known and this id isn't already the loaded or requested
        // artwork.
        if (!urlThumb.isEmpty() && !urlId.isEmpty() && !loadedPreviewKey.equals(urlId)) {
            loadPreviewFromUrl(urlThumb, urlId);
        }

        // Always render the Now Playing panel (right side)
        renderPlayerPanel(g, mx, my, playing, paused, player);

        // The sidebar exists only on the ALL tab.
        if (activeTab == Tab.ALL) {
            renderPlaylistSidebar(g, mx, my);
        }
        if (activeTab != Tab.URL) {
            // The URL tab uses the left panel for import status instead of the mini bar.
            renderMiniBar(g, playing, paused, player);
        }
        if (activeTab == Tab.URL) {
            renderUrlStatus(g, player);
        }

        // Shows a hint centred over the track area when the list has no rows.
        if (trackList != null && trackList.children().isEmpty()) {
            int lcx = trListX + trListW / 2;
            // The Minecraft music playlist gets its own hint text.
            String hint = selectedPlaylist != null && selectedPlaylist.isMCMusic()
                    ? I18n.get("simplemusicplayer.gui.playlist.mc_empty_hint")
                    : I18n.get("simplemusicplayer.gui.selection.empty_hint");
            g.drawCenteredString(font, hint, lcx, panelY + panelH / 2, MusicTheme.textGhost());
        }

        // Context menus (on top)
        if (ctxFile != null)     renderContextMenu(g, mx, my);
        // The playlist menu draws after the track menu, so it appears on top.
        if (ctxPlaylist != null) renderPlaylistContextMenu(g, mx, my);

        // Drag-and-drop indicator
        if (isDragging && dragTargetIdx >= 0 && selectedPlaylist != null && !selectedPlaylist.isFavorites()
                && trackList != null) {
            // The drop line is not drawn for Favorites, even though a drag can start there.
            int scroll   = (int) trackList.getScrollAmount();
            // rawLineY is the top of the row at the insertion index; it is clamped so the line
            // stays inside the list even when that row is scrolled out.
            int rawLineY = trackList.getY() + LIST_TOP_PADDING - scroll + dragTargetIdx * ENTRY_H;
            int lineY    = Math.max(trackList.getY(), Math.min(trackList.getBottom(), rawLineY));
            int lx1 = trackList.rowLeft();
            int lx2 = lx1 + trackList.getRowWidth();
            // The z offset of 200 lifts the line above the list rows.
            g.pose().pushPose();
            g.pose().translate(0, 0, 200);
            // The scissor keeps the end markers inside the list's row area.
            g.enableScissor(lx1, trackList.getY(), lx2, trackList.getBottom());
            g.fill(lx1,     lineY - 1, lx2,     lineY + 1, Config.getAccent());
            g.fill(lx1,     lineY - 3, lx1 + 3, lineY + 3, Config.getAccent());
            g.fill(lx2 - 3, lineY - 3, lx2,     lineY + 3, Config.getAccent());
            g.disableScissor();
            g.pose().popPose();
        }

        // Help overlay on top of everything
        if (helpOpen) {
            // The help overlay uses z 300 so it covers the right panel and everything drawn before
            // it.
            g.pose().pushPose();
            g.pose().translate(0, 0, 300);
            PlayerMacros.renderHelp(g, font, rightX, panelY, rightW);
            g.pose().popPose();
        }
    }

    /** Right panel: square artwork, track info, seek bar. */
    private void renderPlayerPanel(GuiGraphics g, int mx, int my,
                                   boolean playing, boolean paused, MusicPlayer player) {
        // Also starts waveform scans and artwork loads as a side effect, since this runs every
        // frame.
        final int PAD = 4;

        // Start waveform scan as soon as we know which file is playing
        File curFile = player.getCurrentFile();
        // A change of current file starts a new scan; with nothing playing the cached waveform is
        // dropped.
        if (curFile != null) loadWaveformForFile(curFile);
        else if (!waveformKey.isEmpty()) { waveformKey = ""; waveform = null; }

        // ── Artwork ────────────────────────────────────────────────
        // Poll for the preview each frame until the thumbnail is loaded.
        String coverKey = player.getCurrentFile() != null
                ? player.getCurrentFile().getName().replaceFirst("\\.[^.]+$", "")
                : player.getUrlDownloadedId();
        // Artwork key is the current file name without its extension, or the downloaded URL id
        // when no file is playing.
        if (!coverKey.isEmpty()) {
            loadPreviewForKey(coverKey);  // returns immediately if already loaded or no-file
        } else if (!loadedPreviewKey.isEmpty()) {
            loadedPreviewKey = "";
            clearThumbnail();
        }

        if (thumbnailId != null && thumbImgW > 0) {
            // Scales to cover the art area and crops the overflow. Example: a 64×64 image in
            // 126×86 gives scale 1.97, drawn 126×126 and shifted up 20 px.
            float scale = Math.max((float) rightW / thumbImgW, (float) artH / thumbImgH);
            int dw = (int)(thumbImgW * scale);
            int dh = (int)(thumbImgH * scale);
            int tx = rightX + (rightW - dw) / 2;
            int ty = panelY  + (artH  - dh) / 2;
            // The scissor crops the scaled image to the art area.
            g.enableScissor(rightX, panelY, rightX + rightW, panelY + artH);
            g.pose().pushPose();
            g.pose().translate(tx, ty, 0);
            g.pose().scale(scale, scale, 1f);
            g.blit(thumbnailId, 0, 0, 0, 0, thumbImgW, thumbImgH, thumbImgW, thumbImgH);
            g.pose().popPose();
            g.disableScissor();
        } else {
            // Placeholder shown while the texture hasn't finished uploading or no artwork exists.
            g.fill(rightX, panelY, rightX + rightW, panelY + artH, MusicTheme.panelBgAlt());
            g.drawCenteredString(font, "♪", rightX + rightW / 2, panelY + artH / 2 - 4, MusicTheme.textGhost());
        }

        // ── Track info ──────────────────────────────────────────────
        int infoY = panelY + artH + PAD;
        int infoX = rightX + PAD;
        int infoMaxW = rightW - PAD * 2;

        // An empty name falls back to the translated "not playing" text.
        String trackName = player.getCurrentTrackName();
        if (trackName.isEmpty()) trackName = I18n.get("simplemusicplayer.gui.selection.not_playing");
        // Cuts the name to fit and appends an ellipsis, leaving room for the ellipsis's own width.
        if (font.width(trackName) > infoMaxW)
            trackName = font.plainSubstrByWidth(trackName, infoMaxW - font.width("…")) + "…";
        g.drawString(font, trackName, infoX, infoY, 0xFFFFFF);

        // The status line appears only while playing, showing paused or playing.
        if (playing) {
            g.drawString(font,
                    paused ? I18n.get("simplemusicplayer.gui.selection.status.paused")
                           : I18n.get("simplemusicplayer.gui.selection.status.playing"),
                    infoX, infoY + 11, Config.getAccent());
        }

        // ── Seek bar ─────────────────────────────────────────────────
        float seekFrac  = rpSeekDragging ? rpSeekPeek : player.getPositionFraction();
        // Pixel count of the played part. Example: rpSeekW 118 at fraction 0.5 gives 59.
        int   seekFilled = (int)(rpSeekW * seekFrac);
        // Hovering the bar, like dragging it, switches to the hover colours.
        boolean overS   = overRpSeek(mx, my);
        // cy is the waveform's centre line; bars extend up to maxH px above and below it.
        int cy          = rpSeekY + 2;
        final int maxH  = 5;
        // Local copy of the volatile field, so the array cannot change between the checks and the
        // loop.
        float[] wf      = waveform;

        // Track background
        g.fill(rpSeekX, cy - maxH, rpSeekX + rpSeekW, cy + maxH + 1, MusicTheme.panelBgDark());

        // ── Waveform bars (one column per pixel) ─────────────────────
        if (wf != null && wf.length > 0) {
            // One column per pixel; buckets were counted for the width at load time, so if the bar
            // is now wider the extra columns use amplitude 0.
            for (int i = 0; i < rpSeekW; i++) {
                float amp = i < wf.length ? wf[i] : 0f;
                // Every column is at least 1 px tall, so silence still draws a thin line.
                int h = Math.max(1, (int)(amp * maxH));
                boolean played = i < seekFilled;
                // Played columns use the accent colour and unplayed ones the dark accent.
                int col = played
                        ? (!overS && !rpSeekDragging ? Config.getAccent() : Config.getAccentHover())
                        : Config.getAccentDark();
                g.fill(rpSeekX + i, cy - h, rpSeekX + i + 1, cy + h + 1, col);
            }
        } else if (seekFilled > 0) {
            // Without waveform data (still loading or failed) a 3 px progress line is drawn
            // instead.
            g.fill(rpSeekX, cy - 1, rpSeekX + seekFilled, cy + 2,
                    !overS && !rpSeekDragging ? Config.getAccent() : Config.getAccentHover());
        }

        // Playhead (straight 1px line + circle head)
        int phX = rpSeekX + seekFilled;
        // Keeps the accent RGB but sets alpha to 0x88 for the resting playhead line.
        int phLineCol   = !overS && !rpSeekDragging ? 0x88000000 | (Config.getAccent() & 0xFFFFFF) : 0xAAFFFFFF;
        int phCircleCol = !overS && !rpSeekDragging ? Config.getAccentPale() : 0xFFFFFFFF;
        g.fill(phX, cy - maxH - 1, phX + 1, cy + maxH + 2, phLineCol);
        SliderRenderer.drawDot(g, phX, cy, phCircleCol);

        // Timestamps
        String posStr = fmt(player.getPositionSeconds());
        // Durations over an hour show as total minutes, for example 75:00.
        String durStr = fmt(player.getDurationSeconds());
        g.drawString(font, posStr, rpSeekX, rpSeekY + 9, MusicTheme.textMuted());
        g.drawString(font, durStr, rpSeekX + rpSeekW - font.width(durStr), rpSeekY + 9, MusicTheme.textMuted());
    }

    // ── Playlist sidebar ──────────────────────────────────────────────

    private void renderPlaylistSidebar(GuiGraphics g, int mx, int my) {
        // Must match the sidebar start used by mouseClicked and mouseScrolled.
        int sidebarY = panelY + TAB_H + 6 + TAB_H + 4;
        List<Playlist> pls = PlaylistManager.getAll();
        int maxScroll = Math.max(0, pls.size() * PL_ITEM_H
                - (panelY + panelH - sidebarY - 26));
        // Clamped again here because deleting playlists can shrink the content below the saved
        // scroll offset.
        plScrollY = Math.max(0, Math.min(plScrollY, maxScroll));

        // Sidebar background
        g.fill(plSideX, sidebarY, plSideX + plSideW, panelY + panelH, MusicTheme.panelBgDeep());
        // Separator line between sidebar and track list
        g.fill(plSideX + plSideW, sidebarY, plSideX + plSideW + 1, panelY + panelH, MusicTheme.panelSep());

        // The scissor stops items from drawing into the bottom 26 px or above the create button.
        g.enableScissor(plSideX, sidebarY, plSideX + plSideW, panelY + panelH - 26);
        for (int i = 0; i < pls.size(); i++) {
            Playlist p  = pls.get(i);
            int iy = sidebarY + i * PL_ITEM_H - plScrollY;
            // Items fully outside the visible band are skipped.
            if (iy + PL_ITEM_H < sidebarY || iy > panelY + panelH - 26) continue;

            boolean sel   = p == selectedPlaylist;
            boolean hov   = mx >= plSideX && mx < plSideX + plSideW && my >= iy && my < iy + PL_ITEM_H;
            // Selected rows use the dark accent; hover is drawn only when not selected.
            if (sel) g.fill(plSideX, iy, plSideX + plSideW, iy + PL_ITEM_H, Config.getAccentDark());
            else if (hov) g.fill(plSideX, iy, plSideX + plSideW, iy + PL_ITEM_H, MusicTheme.HOVER_OVERLAY);

            // Playlist color bar (2px wide)
            g.fill(plSideX, iy, plSideX + 2, iy + PL_ITEM_H, p.getColorArgb());

            // A playlist with an icon name uses its custom icon; otherwise a built-in glyph tinted
            // with the playlist colour is drawn.
            ResourceLocation customIcon = p.iconName.isEmpty() ? null : PlaylistIconManager.getIcon(p.iconName);
            if (customIcon != null) {
                int[] dims = PlaylistIconManager.getDimensions(p.iconName);
                // Falls back to 10×10 when the icon manager has no size recorded.
                int tw = (dims != null) ? dims[0] : 10, th = (dims != null) ? dims[1] : 10;
                RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
                // Drawn at 10×10 with the icon's stored size as the texture size.
                g.blit(customIcon, plSideX + 4, iy + 7, 0, 0, 10, 10, tw, th);
            } else {
                int col = p.getColorArgb();
                // Converts the ARGB colour to shader RGB. Example 0xFF3366CC gives 0.2, 0.4, 0.8.
                RenderSystem.setShaderColor(((col >> 16) & 0xFF) / 255f, ((col >> 8) & 0xFF) / 255f, (col & 0xFF) / 255f, 1f);
                g.blit(p.isFavorites() ? MusicIcons.HEART : MusicIcons.MUSIC,
                        plSideX + 4, iy + 7, 0, 0, 10, 10, 10, 10);
                // The shader colour is reset so later draws aren't tinted.
                RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            }

            // Built-in playlists show translated names; user playlists show their stored name.
            String name = p.isFavorites() ? I18n.get("simplemusicplayer.gui.playlist.favorites")
                          : p.isMCMusic() ? I18n.get("simplemusicplayer.gui.playlist.minecraft_music") : p.name;
            // Leaves 16 px for the icon on the left and room for the "⋮" hint on the right.
            int maxNameW = plSideW - 28;
            if (font.width(name) > maxNameW)
                name = font.plainSubstrByWidth(name, maxNameW - font.width("…")) + "…";
            g.drawString(font, name, plSideX + 16, iy + 5, sel ? 0xFFFFFF : MusicTheme.textTime());
            // Second line shows the track count reported by the playlist.
            g.drawString(font, String.valueOf(p.size()), plSideX + 16, iy + 16, MusicTheme.textDim());

            // "⋮" hint on hover for user-created playlists
            if (!p.isBuiltIn() && hov)
                g.drawString(font, "⋮", plSideX + plSideW - 10, iy + 5, MusicTheme.textDim());
        }
        g.disableScissor();
    }

    /** Compact now-playing bar at the bottom of the track area (ALL tab). */
    private void renderMiniBar(GuiGraphics g, boolean playing, boolean paused, MusicPlayer player) {
        // Sits in the 26 px the track list leaves free at the bottom of the panel.
        final int PAD = 4;
        int barX = trListX + PAD - 2;
        int barW = trListW - PAD;
        int barY = panelY + panelH - 26;
        g.fill(barX, barY, barX + barW, panelY + panelH - 1, MusicTheme.panelBgDeep());
        g.fill(barX, barY, barX + barW, barY + 1, MusicTheme.panelSep());

        // Shows a label and the current track while playing, otherwise a grey "not playing" line.
        if (playing) {
            g.drawString(font, I18n.get("simplemusicplayer.gui.selection.now_playing"), barX + 2, barY + 2, Config.getAccent());
            String mn = player.getCurrentTrackName();
            if (font.width(mn) > barW - 12)
                mn = font.plainSubstrByWidth(mn, barW - 12 - font.width("…")) + "…";
            g.drawString(font, "♪ " + mn, barX + 2, barY + 13, MusicTheme.textTime());
        } else {
            g.drawString(font, I18n.get("simplemusicplayer.gui.selection.not_playing"), barX + 2, barY + 10, 0xFF444444);
        }
    }

    /** URL tab status area (left panel content). */
    private void renderUrlStatus(GuiGraphics g, MusicPlayer player) {
        // Besides drawing, updates the cancel button, the action button's label and enabled state,
        // and finishes a completed import, all once per frame.
        final int PAD = 4;
        PlaylistImporter imp  = PlaylistImporter.getInstance();
        PlaylistImporter.Phase phase = imp.getPhase();

        // Show cancel button only while actively running
        if (urlCancelBtn != null)
            urlCancelBtn.visible = phase == PlaylistImporter.Phase.FETCHING
                                || phase == PlaylistImporter.Phase.DOWNLOADING;

        // Update action button label based on URL content
        if (urlActionBtn != null) {
            // A URL that PlaylistImporter recognises as a playlist changes the button to Import.
            String urlVal = urlBox != null ? urlBox.getValue().trim() : "";
            urlActionBtn.setMessage(Component.translatable(PlaylistImporter.isPlaylistUrl(urlVal)
                    ? "simplemusicplayer.gui.url.import" : "simplemusicplayer.gui.selection.add_url"));
            String singleSt = player.getUrlStatus();
            // Any non-empty status that isn't one of the known error texts is taken as a single
            // download still running.
            boolean singleBusy = !singleSt.isEmpty()
                    && !singleSt.equals("Download failed")
                    && !singleSt.equals("Could not get track info")
                    && !singleSt.startsWith("Error:");
            // The button works only while no import or single download is in progress.
            urlActionBtn.active = phase == PlaylistImporter.Phase.IDLE && !singleBusy;
        }

        // Handle Done phase — create playlist once
        if (phase == PlaylistImporter.Phase.DONE && !urlDoneHandled) {
            // The flag is set first so this block runs once per import, however many frames stay
            // in DONE.
            urlDoneHandled = true;
            List<File> files = imp.takeDownloaded();
            // An import that downloaded nothing creates no playlist.
            if (!files.isEmpty()) {
                Playlist pl = PlaylistManager.create(imp.getPlaylistName());
                files.forEach(f -> PlaylistManager.addTrack(pl, f));
            }
            // The cache is invalidated so the downloaded files appear in the library.
            MusicDirectory.invalidateAudioFilesCache();
        }
        // The guard is reset only back in IDLE, after the user dismisses the result.
        if (phase == PlaylistImporter.Phase.IDLE) urlDoneHandled = false;

        int cx = leftX + leftW / 2;
        // Content is centred as if it were 40 px tall.
        int cy = panelY + (panelH - 40) / 2;

        switch (phase) {
            case IDLE -> {
                // In IDLE this area shows single-URL download status, an error, or the idle hint.
                String st = player.getUrlStatus();
                if (!st.isEmpty()) {
                    // The same three error texts as in mouseClicked and the busy check above.
                    boolean err = st.equals("Download failed") || st.equals("Could not get track info")
                                  || st.startsWith("Error:");
                    if (err) {
                        String errText = font.width(st) > leftW - PAD * 3
                                ? font.plainSubstrByWidth(st, leftW - PAD * 3 - font.width("…")) + "…" : st;
                        g.drawCenteredString(font, "✗ " + errText, cx, cy, MusicTheme.ERROR);
                        g.drawCenteredString(font,
                                I18n.get("simplemusicplayer.gui.url.click_reset"), cx, cy + 14, 0xFF444444);
                    } else {
                        String title = player.getUrlTrackTitle();
                        if (!title.isEmpty()) {
                            String t2 = font.width(title) > leftW - PAD * 3
                                    ? font.plainSubstrByWidth(title, leftW - PAD * 3 - font.width("…")) + "…" : title;
                            g.drawCenteredString(font, t2, cx, cy - 24, 0xFFCCCCCC);
                        }
                        // The bar spans the panel minus 20 px and starts 10 px in.
                        int barW = leftW - PAD * 5;
                        int barX = leftX + PAD * 2 + 2;
                        int barY = cy - 10;
                        g.fill(barX, barY, barX + barW, barY + 6, MusicTheme.panelBgAlt());
                        // Ping-pong over 1.6 s: ms 400 gives 0.5 on the way out, ms 1200 gives 0.5
                        // on the way back.
                        long   ms   = System.currentTimeMillis() % 1600;
                        float  ping = ms < 800 ? ms / 800f : (1600f - ms) / 800f;
                        int segW = barW * 2 / 5;
                        // A segment 2/5 of the bar wide slides between the bar's ends.
                        g.fill(barX + (int)(ping * (barW - segW)), barY,
                               barX + (int)(ping * (barW - segW)) + segW, barY + 6, Config.getAccent());
                        String statusText = font.width(st) > leftW - PAD * 3
                                ? font.plainSubstrByWidth(st, leftW - PAD * 3 - font.width("…")) + "…" : st;
                        g.drawCenteredString(font, statusText, cx, barY + 10, MusicTheme.textDim());
                    }
                } else {
                    g.drawCenteredString(font,
                            I18n.get("simplemusicplayer.gui.url.idle_hint"), cx, cy, MusicTheme.textMuted());
                }
            }
            // While fetching, only a message and the playlist name are shown.
            case FETCHING -> {
                g.drawCenteredString(font,
                        I18n.get("simplemusicplayer.gui.url.fetching"), cx, cy, Config.getAccentHover());
                String pn = imp.getPlaylistName();
                // Hides the importer's default placeholder name until the real one is known.
                if (!pn.equals("YouTube Playlist"))
                    g.drawCenteredString(font, pn, cx, cy + 12, 0xFF555555);
            }
            case DOWNLOADING -> {
                // Done and total downloads drive the progress bar.
                int d = imp.getDone();
                int t = imp.getTotal();
                // Progress bar
                int barW = leftW - PAD * 5;
                int barX = leftX + PAD * 2 + 2;
                int barY = cy - 12;
                g.fill(barX, barY, barX + barW, barY + 6, MusicTheme.panelBgAlt());
                // Guarded so an unknown total of 0 doesn't divide by zero. Example: barW 234, 3 of
                // 10 done gives 70 px.
                if (t > 0) g.fill(barX, barY, barX + (int)((float)barW * d / t), barY + 6, Config.getAccent());
                // Playlist name + count
                g.drawCenteredString(font, imp.getPlaylistName(), cx, barY - 14, MusicTheme.textDim());
                g.drawCenteredString(font, d + " / " + t, cx, barY + 10, 0xFFCCCCCC);
                // Current track title
                String title = imp.getCurrentTitle();
                if (font.width(title) > leftW - PAD * 3)
                    title = font.plainSubstrByWidth(title, leftW - PAD * 3 - font.width("…")) + "…";
                g.drawCenteredString(font, title, cx, barY + 22, MusicTheme.textMuted());
            }
            // DONE, CANCELLED and ERROR all add a "click to reset" line, matching the click
            // handling in mouseClicked.
            case DONE -> {
                g.drawCenteredString(font,
                        I18n.get("simplemusicplayer.gui.url.done_playlist", imp.getPlaylistName(), imp.getDone()),
                        cx, cy, MusicTheme.SUCCESS);
                g.drawCenteredString(font, I18n.get("simplemusicplayer.gui.url.click_reset"), cx, cy + 14, 0xFF444444);
            }
            case CANCELLED -> {
                g.drawCenteredString(font,
                        I18n.get("simplemusicplayer.gui.url.cancelled", imp.getDone()), cx, cy, MusicTheme.WARNING);
                g.drawCenteredString(font, I18n.get("simplemusicplayer.gui.url.click_reset"), cx, cy + 14, 0xFF444444);
            }
            case ERROR -> {
                // A missing error message falls back to a fixed text.
                String err = imp.getError() != null ? imp.getError() : "Unknown error";
                if (font.width(err) > leftW - PAD * 3)
                    err = font.plainSubstrByWidth(err, leftW - PAD * 3 - font.width("…")) + "…";
                g.drawCenteredString(font, "✗ " + err, cx, cy, MusicTheme.ERROR);
                g.drawCenteredString(font, I18n.get("simplemusicplayer.gui.url.click_reset"), cx, cy + 14, 0xFF444444);
            }
        }
    }

    /** WIP tab content area. */
    private void renderWip(GuiGraphics g, int x, int y, int w, int h) {
        // Centres a title and subtitle around the middle of the given rectangle.
        int cx = x + w / 2;
        int cy = y + h / 2;
        g.drawCenteredString(font,
                I18n.get("simplemusicplayer.gui.wip.title"), cx, cy - 10, MusicTheme.textDim());
        g.drawCenteredString(font,
                I18n.get("simplemusicplayer.gui.wip.subtitle"), cx, cy + 2, 0xFF555555);
    }

    /**
     * Drawing also changes state: hovering Add to opens the submenu and leaving both menus closes
     * it.
     */
    private void renderContextMenu(GuiGraphics g, int mx, int my) {
        g.pose().pushPose();
        g.pose().translate(0, 0, 400);

        // The item count comes from the same method handleCtxClick uses.
        int items  = ctxItemCount();
        int menuH  = 3 + items * CTX_ITEM_H + 3;
        // Moves the menu left or up so it stays at least 2 px inside the screen.
        int cx     = Math.min(ctxX, width - CTX_W - 2);
        int cy     = Math.min(ctxY, height - menuH - 2);

        g.fill(cx, cy, cx + CTX_W, cy + menuH, MusicTheme.panelCtxBg());
        border(g, cx, cy, CTX_W, menuH, MusicTheme.panelCtxBorder());

        // For the Minecraft music menu the four-label array is used, but only its first two
        // entries are drawn.
        boolean inPl = selectedPlaylist != null && !selectedPlaylist.isMCMusic();
        String[] labels = inPl
                ? new String[]{ I18n.get("simplemusicplayer.gui.ctx.play"),
                I18n.get("simplemusicplayer.gui.ctx.add_to") + " ►",
                I18n.get("simplemusicplayer.gui.ctx.remove"),
                I18n.get("simplemusicplayer.gui.ctx.rename"),
                I18n.get("simplemusicplayer.gui.ctx.delete") }
                : new String[]{ I18n.get("simplemusicplayer.gui.ctx.play"),
                I18n.get("simplemusicplayer.gui.ctx.add_to") + " ►",
                I18n.get("simplemusicplayer.gui.ctx.rename"),
                I18n.get("simplemusicplayer.gui.ctx.delete") };

        for (int i = 0; i < items; i++) {
            int iy = cy + 3 + i * CTX_ITEM_H;
            boolean hov = mx >= cx && mx < cx + CTX_W && my >= iy && my < iy + CTX_ITEM_H;
            // The Minecraft Music menu has only Play and Add to, and no Delete row.
            boolean isDelete = items > 2 && i == items - 1;
            // The last row, Delete, gets a red hover and red text whenever the menu has more than
            // two items.
            if (hov) g.fill(cx + 1, iy, cx + CTX_W - 1, iy + CTX_ITEM_H,
                    isDelete ? 0xFF3A1E1E : Config.getAccentDark());
            g.drawString(font, labels[i], cx + 6, iy + 2,
                    isDelete ? MusicTheme.ERROR : MusicTheme.textPrimary());
            // Hovering Add to opens the submenu without a click.
            if (i == 1 && hov) ctxSubOpen = true;
        }

        // The submenu stays open only while the pointer is over the Add to row or the submenu
        // itself.
        if (ctxSubOpen) {
            int addY = cy + 3 + CTX_ITEM_H; // index 1
            boolean overAdd = mx >= cx && mx < cx + CTX_W && my >= addY && my < addY + CTX_ITEM_H;
            boolean overSub = isOverSubMenu(mx, my, cx, cy);
            if (!overAdd && !overSub) ctxSubOpen = false;
        }
        if (ctxSubOpen) renderCtxSubmenu(g, mx, my, cx, cy);

        g.pose().popPose();
    }

    /**
     * Uses the same geometry as renderCtxSubmenu and handleCtxClick; all three must change
     * together.
     */
    private boolean isOverSubMenu(double mx, double my, int cx, int cy) {
        List<Playlist> pls = PlaylistManager.getAll().stream().filter(p -> !p.isMCMusic()).toList();
        int subX = cx + CTX_W;
        if (subX + CTX_SUB_W > width - 2) subX = cx - CTX_SUB_W;
        int subH = 3 + (pls.size() + 1) * CTX_ITEM_H + 3;
        int subY = Math.min(cy, height - subH - 2);
        return mx >= subX && mx < subX + CTX_SUB_W && my >= subY && my < subY + subH;
    }

    /**
     * Draws the playlist rows and a final "new playlist" row, the same rows handleCtxClick
     * indexes.
     */
    private void renderCtxSubmenu(GuiGraphics g, int mx, int my, int cx, int cy) {
        List<Playlist> pls = PlaylistManager.getAll().stream().filter(p -> !p.isMCMusic()).toList();
        int subX = cx + CTX_W;
        if (subX + CTX_SUB_W > width - 2) subX = cx - CTX_SUB_W;
        int subH = 3 + (pls.size() + 1) * CTX_ITEM_H + 3;
        // Moves up if needed so the submenu's bottom stays on screen.
        int subY = Math.min(cy, height - subH - 2);

        g.fill(subX, subY, subX + CTX_SUB_W, subY + subH, MusicTheme.panelCtxBg());
        border(g, subX, subY, CTX_SUB_W, subH, MusicTheme.panelCtxBorder());

        for (int i = 0; i < pls.size(); i++) {
            int iy = subY + 3 + i * CTX_ITEM_H;
            boolean hov = mx >= subX && mx < subX + CTX_SUB_W && my >= iy && my < iy + CTX_ITEM_H;
            if (hov) g.fill(subX + 1, iy, subX + CTX_SUB_W - 1, iy + CTX_ITEM_H, Config.getAccentDark());
            Playlist p = pls.get(i);
            // Favorites shows its translated name; other playlists show their stored name.
            String nm = p.isFavorites() ? I18n.get("simplemusicplayer.gui.playlist.favorites") : p.name;
            if (font.width(nm) > CTX_SUB_W - 12)
                nm = font.plainSubstrByWidth(nm, CTX_SUB_W - 12 - font.width("…")) + "…";
            g.drawString(font, nm, subX + 6, iy + 2, MusicTheme.textPrimary());
        }
        // The extra row sits directly after the last playlist row.
        int newY = subY + 3 + pls.size() * CTX_ITEM_H;
        boolean newHov = mx >= subX && mx < subX + CTX_SUB_W && my >= newY && my < newY + CTX_ITEM_H;
        if (newHov) g.fill(subX + 1, newY, subX + CTX_SUB_W - 1, newY + CTX_ITEM_H, Config.getAccentDark());
        g.drawString(font, I18n.get("simplemusicplayer.gui.ctx.new_playlist"), subX + 6, newY + 2, MusicTheme.SUCCESS);
    }

    /**
     * Handles the fixed three-item playlist menu: Customize, Rename, Delete.
     */
    private boolean handlePlCtxClick(double mx, double my) {
        if (ctxPlaylist == null) return false;
        final int items = 3; // Customize / Rename / Delete
        int menuH = 3 + items * CTX_ITEM_H + 3;
        int cx    = Math.min(ctxPlX, width - CTX_PL_W - 2);
        int cy    = Math.min(ctxPlY, height - menuH - 2);
        if (mx >= cx && mx < cx + CTX_PL_W && my >= cy && my < cy + menuH) {
            // The same row arithmetic as the track menu, with a 3 px top padding.
            int idx = (int)((my - cy - 3) / CTX_ITEM_H);
            if (idx == 0) {
                // The target is captured and the menu closed before switching screens, so the menu
                // isn't open on return.
                Playlist ref = ctxPlaylist; ctxPlaylist = null;
                assert minecraft != null;
                minecraft.setScreen(new PlaylistCustomizeScreen(this, ref));
            } else if (idx == 1) {
                Playlist ref = ctxPlaylist; ctxPlaylist = null;
                assert minecraft != null;
                // Rename rebuilds the widgets so the sidebar and any open list pick up the new
                // name.
                minecraft.setScreen(new RenameScreen(this, ref.name, "simplemusicplayer.gui.playlist.rename_title", name -> {
                    PlaylistManager.rename(ref, name);
                    rebuildWidgets();
                }));
            } else if (idx == 2) {
                Playlist ref = ctxPlaylist; ctxPlaylist = null;
                assert minecraft != null;
                // After confirmation the playlist is deleted; if it was selected, the view returns
                // to All Tracks.
                minecraft.setScreen(new ConfirmScreen(ok -> {
                    minecraft.setScreen(this);
                    if (ok) {
                        PlaylistManager.delete(ref);
                        if (selectedPlaylist == ref) { selectedPlaylist = null; refreshTrackList(); }
                    }
                }, Component.translatable("simplemusicplayer.gui.ctx.delete_pl_title"),
                   Component.translatable("simplemusicplayer.gui.ctx.delete_pl_confirm"),
                   Component.translatable("simplemusicplayer.gui.ctx.delete_pl"),
                   Component.translatable("simplemusicplayer.gui.cancel")));
            }
            return true;
        }
        return false;
    }

    /**
     * Must use the same size and clamping as handlePlCtxClick.
     */
    private void renderPlaylistContextMenu(GuiGraphics g, int mx, int my) {
        if (ctxPlaylist == null) return;
        g.pose().pushPose();
        g.pose().translate(0, 0, 400);
        // Always three rows high.
        int menuH = 3 + 3 * CTX_ITEM_H + 3;
        int cx    = Math.min(ctxPlX, width - CTX_PL_W - 2);
        int cy    = Math.min(ctxPlY, height - menuH - 2);
        g.fill(cx, cy, cx + CTX_PL_W, cy + menuH, MusicTheme.panelCtxBg());
        border(g, cx, cy, CTX_PL_W, menuH, MusicTheme.panelCtxBorder());
        String[] labels = {
                I18n.get("simplemusicplayer.gui.ctx.customize"),
                I18n.get("simplemusicplayer.gui.ctx.rename"),
                I18n.get("simplemusicplayer.gui.ctx.delete_pl")
        };
        for (int i = 0; i < labels.length; i++) {
            int iy = cy + 3 + i * CTX_ITEM_H;
            boolean hov = mx >= cx && mx < cx + CTX_PL_W && my >= iy && my < iy + CTX_ITEM_H;
            boolean del  = (i == labels.length - 1);
            if (hov) g.fill(cx + 1, iy, cx + CTX_PL_W - 1, iy + CTX_ITEM_H,
                    del ? 0xFF3A1E1E : Config.getAccentDark());
            g.drawString(font, labels[i], cx + 6, iy + 2, del ? MusicTheme.ERROR : MusicTheme.textPrimary());
        }
        g.pose().popPose();
    }

    // ── Helpers ───────────────────────────────────────────────────────

    private static void border(GuiGraphics g, int x, int y, int w, int h, int c) {
        // Draws a 1 px outline inside the given rectangle as four fills.
        g.fill(x,         y,         x + w,     y + 1,     c);
        g.fill(x,         y + h - 1, x + w,     y + h,     c);
        g.fill(x,         y,         x + 1,     y + h,     c);
        g.fill(x + w - 1, y,         x + w,     y + h,     c);
    }

    private static String fmt(float sec) {
        // Example: 125.7 gives "2:05"; negative input gives "0:00".
        int s = Math.max(0, (int) sec);
        return (s / 60) + ":" + String.format("%02d", s % 60);
    }

    // ── URL tab handling ──────────────────────────────────────────────

    private void handleUrlTabInput() {
        // Empty input does nothing.
        String url = urlBox == null ? "" : urlBox.getValue().trim();
        if (url.isEmpty()) return;

        // Playlist URLs go to PlaylistImporter and everything else to single-track play.
        if (PlaylistImporter.isPlaylistUrl(url)) {
            // Playlist import — takes priority over single-track dialog
            boolean ytReady = YtDlpManager.isAvailable();
            boolean ffReady = FfmpegManager.isAvailable();
            // With both download tools available the import starts at once; otherwise a
            // confirmation names what is missing, and OK starts the import anyway.
            if (ytReady && ffReady) {
                PlaylistImporter.getInstance().start(url);
            } else {
                Component msg = (!ytReady && !ffReady)
                        ? Component.translatable("simplemusicplayer.gui.selection.downloads_msg_both", YtDlpManager.REPO_URL)
                        : !ytReady
                            ? Component.translatable("simplemusicplayer.gui.selection.downloads_msg_ytdlp", YtDlpManager.REPO_URL)
                            : Component.translatable("simplemusicplayer.gui.selection.downloads_msg_ffmpeg");
                assert minecraft != null;
                minecraft.setScreen(new ConfirmScreen(ok -> {
                    minecraft.setScreen(this);
                    if (ok) PlaylistImporter.getInstance().start(url);
                }, Component.translatable("simplemusicplayer.gui.selection.downloads_title"), msg,
                   Component.translatable("simplemusicplayer.gui.selection.download_play"),
                   Component.translatable("simplemusicplayer.gui.cancel")));
            }
        } else {
            triggerUrlPlay();
        }
    }

    /**
     * Direct audio links skip the tool check; other URLs need both download tools, or user
     * confirmation, first.
     */
    private void triggerUrlPlay() {
        String url = urlBox == null ? "" : urlBox.getValue().trim();
        if (url.isEmpty()) return;
        // Only a literal lowercase ".ogg" or ".wav" ending counts as direct.
        boolean direct  = url.endsWith(".ogg") || url.endsWith(".wav");
        boolean ytReady = YtDlpManager.isAvailable();
        boolean ffReady = FfmpegManager.isAvailable();

        if (!direct && (!ytReady || !ffReady)) {
            Component msg = (!ytReady && !ffReady)
                    ? Component.translatable("simplemusicplayer.gui.selection.downloads_msg_both", YtDlpManager.REPO_URL)
                    : !ytReady
                        ? Component.translatable("simplemusicplayer.gui.selection.downloads_msg_ytdlp", YtDlpManager.REPO_URL)
                        : Component.translatable("simplemusicplayer.gui.selection.downloads_msg_ffmpeg");
            assert minecraft != null;
            minecraft.setScreen(new ConfirmScreen(ok -> {
                // Returns here whether the user accepted or cancelled.
                minecraft.setScreen(this); // always return, whether accepted or cancelled
                if (ok) MusicPlayer.getInstance().play(url);
            }, Component.translatable("simplemusicplayer.gui.selection.downloads_title"), msg,
               Component.translatable("simplemusicplayer.gui.selection.download_play"),
               Component.translatable("simplemusicplayer.gui.cancel")));
        } else {
            MusicPlayer.getInstance().play(url);
        }
    }

    // ── Waveform analysis ────────────────────────────────────────────

    private void loadWaveformForFile(File file) {
        // Called every frame; returns immediately while the same file name is already cached or
        // loading.
        String key = file.getName();
        if (key.equals(waveformKey)) return;
        waveformKey = key;
        waveform    = null;
        // The bucket count is fixed from the bar width at request time, with at least one bucket.
        final int bars = Math.max(1, rpSeekW);
        BackgroundTasks.run(() -> {
            float[] data = buildWaveform(file, bars);
            // Stored only if the playing file hasn't changed while the scan ran.
            if (key.equals(waveformKey)) waveform = data;
        });
    }

    /** Returns peak amplitudes [0..1] for {@code bars} evenly-spaced windows, or null on failure. */
    private static float[] buildWaveform(File file, int bars) {
        // Anything that isn't .wav is decoded as Ogg Vorbis.
        String n = file.getName().toLowerCase(Locale.ROOT);
        try {
            if (n.endsWith(".wav")) return buildWaveformWav(file, bars);
            else                   return buildWaveformOgg(file, bars);
        } catch (Exception e) {
            // Any failure yields null, which render treats as "no waveform" and replaces with the
            // flat progress line.
            return null;
        }
    }

    private static float[] buildWaveformOgg(File file, int bars) throws Exception {
        // The whole file is copied into native memory because stb_vorbis_open_memory reads from a
        // direct buffer.
        byte[] raw = Files.readAllBytes(file.toPath());
        ByteBuffer buf = MemoryUtil.memAlloc(raw.length);
        buf.put(raw).flip();
        try {
            IntBuffer err = MemoryUtil.memAllocInt(1);
            long dec = STBVorbis.stb_vorbis_open_memory(buf, err, null);
            MemoryUtil.memFree(err);
            // A zero handle means the data could not be opened as Vorbis.
            if (dec == 0) return null;
            int ch;
            try (MemoryStack stack = MemoryStack.stackPush()) {
                STBVorbisInfo info = STBVorbisInfo.malloc(stack);
                STBVorbis.stb_vorbis_get_info(dec, info);
                // The channel count sets the interleaved buffer size and the inner loop.
                ch = info.channels();
            }
            // Length in samples per channel; a non-positive value is treated as a failure since it
            // is used as a divisor.
            int total = STBVorbis.stb_vorbis_stream_length_in_samples(dec);
            if (total <= 0) { STBVorbis.stb_vorbis_close(dec); return null; }
            float[] peaks = new float[bars];
            int chunk = 512;
            // Holds 512 frames of interleaved floats; each call returns how many frames per
            // channel it filled.
            FloatBuffer fb = MemoryUtil.memAllocFloat(chunk * ch);
            int decoded = 0;
            int got;
            while ((got = STBVorbis.stb_vorbis_get_samples_float_interleaved(dec, ch, fb)) > 0) {
                for (int i = 0; i < got; i++) {
                    // Maps a frame to its bucket in long arithmetic to avoid overflow. Example:
                    // frame 500000 of 1000000 with 118 buckets goes to bucket 59.
                    int bar = (int)((long)(decoded + i) * bars / total);
                    if (bar >= bars) bar = bars - 1;
                    for (int c = 0; c < ch; c++) {
                        // Keeps the largest absolute sample across all channels in the bucket.
                        float v = Math.abs(fb.get(i * ch + c));
                        if (v > peaks[bar]) peaks[bar] = v;
                    }
                }
                decoded += got;
            }
            MemoryUtil.memFree(fb);
            STBVorbis.stb_vorbis_close(dec);
            return peaks;
        } finally {
            // The file copy is freed on every path, including early returns.
            MemoryUtil.memFree(buf);
        }
    }

    private static float[] buildWaveformWav(File file, int bars) throws Exception {
        // raw is closed on every way out, so a format that cannot be converted or a read error
        // does not leave the file open.
        try (AudioInputStream raw = AudioSystem.getAudioInputStream(file)) {
            // Asks for 16-bit signed little-endian PCM at the source rate and channel count, so
            // the byte decoding below always sees one layout.
            AudioFormat fmt = new AudioFormat(
                    AudioFormat.Encoding.PCM_SIGNED,
                    raw.getFormat().getSampleRate(),
                    16,
                    raw.getFormat().getChannels(),
                    raw.getFormat().getChannels() * 2,
                    raw.getFormat().getSampleRate(),
                    false);
            AudioInputStream pcm = AudioSystem.getAudioInputStream(fmt, raw);
            // The frame count is taken from the source stream; when it is unknown (not positive),
            // every frame goes into bucket 0.
            long totalFrames = raw.getFrameLength();
            int  ch          = fmt.getChannels();
            int  frameSize   = ch * 2;

            int chunkFrames = 512;
            byte[] cb = new byte[chunkFrames * frameSize];
            float[] peaks = new float[bars];
            long decoded = 0;
            int  read;
            while ((read = pcm.read(cb)) > 0) {
                // Only whole frames in the read are processed.
                int frames = read / frameSize;
                for (int i = 0; i < frames; i++) {
                    int bar = totalFrames > 0 ? (int)((decoded + i) * bars / totalFrames) : 0;
                    if (bar >= bars) bar = bars - 1;
                    for (int c = 0; c < ch; c++) {
                        int off = i * frameSize + c * 2;
                        // Rebuilds a little-endian 16-bit sample. Example: bytes 0x00, 0x80 give
                        // −32768, which scales to amplitude 1.0.
                        short s = (short)((cb[off + 1] << 8) | (cb[off] & 0xFF));
                        float    v = Math.abs(s / 32768f);
                        if (v > peaks[bar]) peaks[bar] = v;
                    }
                }
                decoded += frames;
            }
            pcm.close();
            return peaks;
        }
    }

    /**
     * Stops playback if needed, removes the file from every playlist and the starred set, clears
     * caches, deletes its preview PNG and the file, then refreshes the list.
     */
    private void deleteFile(File file) {
        MusicPlayer mp = MusicPlayer.getInstance();
        // Playback of the file is stopped before it is deleted.
        if (file.equals(mp.getCurrentFile())) mp.stop();
        for (Playlist p : PlaylistManager.getAll()) {
            if (p.contains(file.getName())) {
                p.removeTrack(file.getName());
                // Favorites is not saved here; its star state is cleared through StarredTracks
                // below.
                if (!p.isFavorites()) PlaylistManager.save(p);
            }
        }
        // toggle flips the state, so it is called only when the file is starred and the file ends
        // unstarred.
        if (StarredTracks.isStarred(file.getName())) StarredTracks.toggle(file.getName());
        MusicDirectory.invalidateTitleCache(file.getName());
        MusicDirectory.invalidateAudioFilesCache();
        // The preview PNG is found by the name without its extension, the same key the artwork
        // loaders use.
        String stem = file.getName().replaceFirst("\\.[^.]+$", "");
        new File(MusicDirectory.getPreviewsDirectory(), stem + ".png").delete();
        file.delete();
        refreshTrackList();
    }

    private static void openFolder(File dir) {
        // Creates the directory first so the file manager has something to open; the command is
        // chosen from the OS name.
        if (!dir.exists()) dir.mkdirs();
        String os = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        try {
            if (os.contains("win"))
                new ProcessBuilder("explorer.exe", dir.getAbsolutePath()).start();
            else if (os.contains("mac"))
                new ProcessBuilder("open", dir.getAbsolutePath()).start();
            else
                new ProcessBuilder("xdg-open", dir.getAbsolutePath()).start();
        } catch (Exception e) { LOGGER.error("Failed to open folder", e); }
    }

    /**
     * Saves session state and releases every registered texture before returning to the parent.
     */
    @Override
    public void onClose() {
        // Save session state
        s_tab      = activeTab;
        s_search   = searchQuery;
        s_sort     = sortMode;
        s_playlist = selectedPlaylist;
        s_plScroll = plScrollY;
        s_selected = selectedFile;

        // The large artwork texture is released from the texture manager and closed.
        if (thumbnailTexture != null) {
            assert minecraft != null;
            minecraft.getTextureManager().release(thumbnailId);
            thumbnailTexture.close();
        }
        // Each row thumbnail registered during this screen's life is released.
        for (var e : trackThumbIds.entrySet()) {
            DynamicTexture t = trackTextures.get(e.getKey());
            if (t != null) {
                assert minecraft != null;
                minecraft.getTextureManager().release(e.getValue());
                t.close();
            }
        }
        assert minecraft != null;
        minecraft.setScreen(parent);
    }

    // ── Artwork loading ───────────────────────────────────────────────

    /** Loads the local preview PNG for {@code key}. No-op if cached or no local preview. */
    private void loadPreviewForKey(String key) {
        // The key is marked before the background read starts, so later frames don't queue it
        // again; the task uploads only if the key is still current.
        if (key.equals(loadedPreviewKey) || noLocalPreview.contains(key)) return;
        File previewFile = new File(MusicDirectory.getPreviewsDirectory(), key + ".png");
        if (previewFile.exists()) {
            loadedPreviewKey = key;
            BackgroundTasks.run(() -> {
                try {
                    BufferedImage bi = ImageIO.read(previewFile);
                    if (bi != null && key.equals(loadedPreviewKey)) uploadThumbnail(pixelate(bi));
                } catch (Exception e) { LOGGER.error("Preview load failed", e); }
            });
        } else {
            noLocalPreview.add(key);
            // With no local PNG, any artwork still shown from an earlier track is removed.
            if (thumbnailId != null) clearThumbnail();
        }
    }

    /**
     * Strips the extension to get the preview key; also used from TrackEntry.
     */
    void loadPreviewForFile(File file) {
        loadPreviewForKey(file.getName().replaceFirst("\\.[^.]+$", ""));
    }

    /**
     * Uses the cached PNG when present; otherwise downloads the image and saves it unpixelated as
     * the cache before pixelating it for display.
     */
    private void loadPreviewFromUrl(String url, String id) {
        loadedPreviewKey = id;
        File previewFile = new File(MusicDirectory.getPreviewsDirectory(), id + ".png");
        BackgroundTasks.run(() -> {
            try {
                BufferedImage bi;
                if (previewFile.exists()) {
                    bi = ImageIO.read(previewFile);
                } else {
                    byte[] bytes;
                    try (InputStream in = URI.create(url).toURL().openStream()) { bytes = in.readAllBytes(); }
                    bi = ImageIO.read(new ByteArrayInputStream(bytes));
                    if (bi != null) ImageIO.write(bi, "PNG", previewFile);
                }
                // Only the displayed copy is pixelated; the saved PNG keeps full detail.
                if (bi != null) bi = pixelate(bi);
                if (bi != null && id.equals(loadedPreviewKey)) uploadThumbnail(bi);
            } catch (Exception e) { LOGGER.error("URL preview failed", e); }
        });
    }

    /**
     * Converts pixels on the calling thread, then swaps textures on the client thread, releasing
     * the previous one first under the same fixed id.
     */
    private void uploadThumbnail(BufferedImage bi) {
        int w = bi.getWidth(), h = bi.getHeight();
        NativeImage img = toNativeImage(bi);
        assert minecraft != null;
        minecraft.execute(() -> {
            if (thumbnailTexture != null) {
                minecraft.getTextureManager().release(thumbnailId);
                thumbnailTexture.close();
            }
            thumbnailTexture = new DynamicTexture(img);
            // Every artwork upload reuses this one id, so only one large thumbnail is registered
            // at a time.
            thumbnailId = ResourceLocation.fromNamespaceAndPath("simplemusicplayer", "thumbnail");
            minecraft.getTextureManager().register(thumbnailId, thumbnailTexture);
            thumbImgW = w; thumbImgH = h;
        });
    }

    /**
     * The key is reset at once so new loads can start; the texture is released later on the client
     * thread.
     */
    private void clearThumbnail() {
        loadedPreviewKey = "";
        assert minecraft != null;
        minecraft.execute(() -> {
            if (thumbnailTexture != null) {
                minecraft.getTextureManager().release(thumbnailId);
                thumbnailTexture.close();
                thumbnailTexture = null;
                thumbnailId      = null;
            }
            thumbImgW = 0; thumbImgH = 0;
        });
    }

    // ── Track thumbnail (ALL tab list) ────────────────────────────────

    void ensureTrackThumb(String key) {
        // Called for every visible row each frame; returns at once when loaded or already loading.
        // Rows without a PNG repeat the existence check each call.
        if (trackThumbIds.containsKey(key) || !trackThumbLoading.add(key)) return;
        File previewFile = new File(MusicDirectory.getPreviewsDirectory(), key + ".png");
        if (!previewFile.exists()) { trackThumbLoading.remove(key); return; }

        BackgroundTasks.run(() -> {
            try {
                BufferedImage bi = ImageIO.read(previewFile);
                // An unreadable image releases the loading mark and leaves the row with its
                // placeholder.
                if (bi == null) { trackThumbLoading.remove(key); return; }
                bi = pixelate(bi);
                int w = bi.getWidth(), h = bi.getHeight();
                NativeImage img = toNativeImage(bi);
                // Resource location paths only allow [a-z0-9._-/], and preview keys
                // may contain other characters, so they are MD5-hashed.
                String rlPath = toRlSafePath(key);
                assert minecraft != null;
                // Registration and the map updates run on the client thread, which is the only
                // thread that touches these maps.
                minecraft.execute(() -> {
                    DynamicTexture tex = new DynamicTexture(img);
                    ResourceLocation id = ResourceLocation.fromNamespaceAndPath("simplemusicplayer", rlPath);
                    minecraft.getTextureManager().register(id, tex);
                    trackTextures.put(key, tex);
                    trackThumbIds.put(key, id);
                    trackThumbDims.put(key, new int[]{w, h});
                    trackThumbLoading.remove(key);
                });
            } catch (Exception e) {
                trackThumbLoading.remove(key);
            }
        });
    }

    /** Converts an arbitrary preview key to a resource-location-safe path via MD5. */
    private static String toRlSafePath(String key) {
        // Produces "tk" followed by 32 hex digits; the fallback replaces disallowed characters if
        // MD5 is unavailable.
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest(key.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder("tk");
            for (byte b : digest) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            // Fallback: replace invalid chars
            return "tk_" + key.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9._-]", "_");
        }
    }

    // ── Image helpers ─────────────────────────────────────────────────

    private static NativeImage toNativeImage(BufferedImage bi) {
        // NativeImage stores pixels with red in the low byte, so red and blue are swapped. Example
        // 0xFF112233 becomes 0xFF332211.
        int w = bi.getWidth(), h = bi.getHeight();
        NativeImage img = new NativeImage(w, h, false);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int argb = bi.getRGB(x, y);
                int a = (argb >> 24) & 0xFF, r = (argb >> 16) & 0xFF,
                    gr = (argb >> 8) & 0xFF, b = argb & 0xFF;
                img.setPixelRGBA(x, y, (a << 24) | (b << 16) | (gr << 8) | r);
            }
        return img;
    }

    /** Pixelates the image in 8×8 blocks. */
    public static BufferedImage pixelate(BufferedImage src) {
        // Averages RGB over 8×8 blocks and forces full alpha; edge blocks may be smaller, for
        // example a 20 px width gives blocks of 8, 8 and 4.
        final int B = 8;
        int w = src.getWidth(), h = src.getHeight();
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y += B) {
            for (int x = 0; x < w; x += B) {
                long r = 0, gv = 0, b = 0, n = 0;
                for (int dy = 0; dy < B && y + dy < h; dy++)
                    for (int dx = 0; dx < B && x + dx < w; dx++) {
                        int rgb = src.getRGB(x + dx, y + dy);
                        r += (rgb >> 16) & 0xFF; gv += (rgb >> 8) & 0xFF; b += rgb & 0xFF; n++;
                    }
                // Each block has at least one pixel, so n is never 0 here.
                int avg = 0xFF000000 | ((int)(r/n) << 16) | ((int)(gv/n) << 8) | (int)(b/n);
                for (int dy = 0; dy < B && y + dy < h; dy++)
                    for (int dx = 0; dx < B && x + dx < w; dx++)
                        out.setRGB(x + dx, y + dy, avg);
            }
        }
        return out;
    }

    // ── Inner: TrackList ─────────────────────────────────────────────

    class TrackList extends ObjectSelectionList<TrackEntry> {
        /**
         * Thin ObjectSelectionList subclass exposing row geometry to the drag code and letting the
         * screen clear it.
         */
        TrackList(Minecraft mc, int w, int h, int y, int itemH) { super(mc, w, h, y, itemH); }
        @Override public int addEntry(@NotNull TrackEntry e) { return super.addEntry(e); }
        /**
         * The scrollbar sits 4 px inside the list's right edge.
         */
        @Override protected int getScrollbarPosition() { return getX() + width - 4; }
        /**
         * Rows are 8 px narrower than the list, leaving room for the scrollbar.
         */
        @Override public int getRowWidth() { return width - 8; }
        /**
         * Public access to the row's left edge, used by the drop indicator and entry hit tests.
         */
        public int rowLeft() { return getRowLeft(); }
        /**
         * Clears rows and selection together so no removed entry stays selected.
         */
        public void clear() { children().clear(); setSelected(null); }

        // Forward right-clicks directly to the entry under the cursor so it can open its context menu.
        @Override
        public boolean mouseClicked(double mx, double my, int btn) {
            // Right-clicks are sent straight to the entry under the pointer so it can open the
            // context menu.
            if (btn == 1 && isMouseOver(mx, my)) {
                TrackEntry e = getEntryAtPosition(mx, my);
                if (e != null && e.mouseClicked(mx, my, btn))
                    return true;
            }
            return super.mouseClicked(mx, my, btn);
        }
    }

    // ── Inner: TrackEntry ────────────────────────────────────────────

    class TrackEntry extends ObjectSelectionList.Entry<TrackEntry> {
        /**
         * One row per audio file; it handles play, star, menu and drag-start clicks itself.
         */
        private final File file;
        TrackEntry(File f) { this.file = f; }

        /**
         * The star occupies the rightmost 16 px of the row and the menu dots the 16 px to its
         * left; these match the icons drawn at entryW − 15 and entryW − 26.
         */
        private boolean isStarArea(double mx, int left, int w) { return mx >= left + w - 17 && mx < left + w - 1; }
        private boolean isMenuArea(double mx, int left, int w) { return mx >= left + w - 35 && mx < left + w - 19; }

        @Override
        public void render(@NotNull GuiGraphics g, int index, int top, int left, int entryW, int entryH,
                           int mx, int my, boolean hovered, float partial) {
            MusicPlayer mp  = MusicPlayer.getInstance();
            // The playing file is compared with equals, so a separate File with the same path also
            // matches.
            boolean active  = file.equals(mp.getCurrentFile());
            boolean starred = StarredTracks.isStarred(file.getName());

            // Highlight priority: playing row, then selected row, then hover.
            if (active) {
                g.fill(left, top, left + entryW, top + entryH, Config.getAccentActiveBg());
                g.fill(left, top, left + 2,      top + entryH, Config.getAccent());
            } else if (file.equals(MusicSelectionScreen.this.selectedFile)) {
                g.fill(left, top, left + entryW, top + entryH, MusicTheme.SELECTED_OVERLAY);
            } else if (hovered) {
                g.fill(left, top, left + entryW, top + entryH, MusicTheme.HOVER_OVERLAY);
            }
            // The 1 px separator starts right of the thumbnail.
            g.fill(left + THUMB_SZ + 6, top + entryH - 1,
                    left + entryW, top + entryH, MusicTheme.panelBgEntry());

            // Drag hint / row fade
            if (MusicSelectionScreen.this.isDragging && MusicSelectionScreen.this.dragEntry == this)
                g.fill(left, top, left + entryW, top + entryH, MusicTheme.DRAG_OVERLAY);
            // The three-line grip is drawn only in user playlists, where rows can be dragged.
            if (MusicSelectionScreen.this.selectedPlaylist != null && !MusicSelectionScreen.this.selectedPlaylist.isBuiltIn()) {
                int gx = left + 1, gy = top + (entryH - 7) / 2;
                int col = (MusicSelectionScreen.this.isDragging && MusicSelectionScreen.this.dragEntry == this) ? Config.getAccent() : (hovered ? MusicTheme.textMuted() : MusicTheme.panelSep());
                g.fill(gx, gy, gx + 4, gy + 1, col);
                g.fill(gx, gy + 3, gx + 4, gy + 4, col);
                g.fill(gx, gy + 6, gx + 4, gy + 7, col);
            }

            // Thumbnail
            String key = file.getName().replaceFirst("\\.[^.]+$", "");
            // Requests the row thumbnail; it appears on a later frame once loaded.
            ensureTrackThumb(key);
            int thumbX = left + 3;
            int thumbY = top + (entryH - THUMB_SZ) / 2;
            ResourceLocation thumb = trackThumbIds.get(key);
            int[] dims = trackThumbDims.get(key);
            if (thumb != null && dims != null) {
                int tw = dims[0], th = dims[1];
                // Cover-fits the thumbnail into 34×34 and crops it with a scissor, like the large
                // artwork.
                float scale = Math.max((float) THUMB_SZ / tw, (float) THUMB_SZ / th);
                int dw = (int)(tw * scale), dh = (int)(th * scale);
                int tx = thumbX + (THUMB_SZ - dw) / 2;
                int ty2 = thumbY + (THUMB_SZ - dh) / 2;
                g.enableScissor(thumbX, thumbY, thumbX + THUMB_SZ, thumbY + THUMB_SZ);
                g.pose().pushPose();
                g.pose().translate(tx, ty2, 0);
                g.pose().scale(scale, scale, 1f);
                g.blit(thumb, 0, 0, 0, 0, tw, th, tw, th);
                g.pose().popPose();
                g.disableScissor();
            } else {
                g.fill(thumbX, thumbY, thumbX + THUMB_SZ, thumbY + THUMB_SZ, MusicTheme.panelBgAlt());
                // Placeholder note, or a play marker for the active row.
                g.drawCenteredString(minecraft.font, active ? "▶" : "♪",
                        thumbX + THUMB_SZ / 2, thumbY + THUMB_SZ / 2 - 4,
                        active ? Config.getAccent() : MusicTheme.textSubtle());
            }

            // Title
            int textX = left + THUMB_SZ + 8;
            // Leaves 46 px on the right for the duration, menu dots and star.
            int maxTextW = entryW - THUMB_SZ - 8 - 46;
            String title = MusicDirectory.getTitle(file.getName());
            if (font.width(title) > maxTextW)
                title = font.plainSubstrByWidth(title, maxTextW - font.width("…")) + "…";
            // The title moves up on the active row to make room for the "playing" line.
            int titleY = active ? top + 11 : top + 15;
            g.drawString(font, title, textX, titleY, active ? 0xFFFFFF : hovered ? 0xEEEEEE : 0xBBBBBB);

            if (active) {
                g.drawString(font, I18n.get("simplemusicplayer.gui.selection.track.playing"), textX, top + 23, Config.getAccent());
            }

            // Duration
            float cachedDur = MusicPlayer.getDurationOf(file);
            // The active row shows the live duration while playing; other rows use the cached
            // value, or "--:--" until it is known.
            String dur = active && mp.isPlaying()
                    ? fmt(mp.getDurationSeconds())
                    : (cachedDur > 0 ? fmt(cachedDur) : "--:--");
            g.drawString(font, dur, left + entryW - 44 - font.width(dur),
                    top + 15, active ? Config.getAccent() : 0xFF555555);

            // ⋮ menu dots — UV is 10×10 irrespective of displayed size
            boolean menuHov = isMenuArea(mx, left, entryW) && hovered;
            // The white dots texture is tinted through the shader colour and reset afterwards.
            if (menuHov) RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            else if (hovered) RenderSystem.setShaderColor(0.47f, 0.47f, 0.47f, 1f);
            else RenderSystem.setShaderColor(0.27f, 0.27f, 0.27f, 1f);
            g.blit(MusicIcons.DOTS, left + entryW - 26, top + 13, 0, 0, 10, 10, 10, 10);
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);

            // Star
            boolean starHov = hovered && isStarArea(mx, left, entryW);
            if (starred)   RenderSystem.setShaderColor(1f, 0.67f, 0f, 1f);
            else if (starHov) RenderSystem.setShaderColor(0.53f, 0.53f, 0.53f, 1f);
            else RenderSystem.setShaderColor(0.22f, 0.22f, 0.22f, 1f);
            g.blit(starred ? MusicIcons.STAR_ON : MusicIcons.STAR,
                    left + entryW - 15, top + 13, 0, 0, 10, 10, 10, 10);
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        }

        @Override
        public boolean mouseClicked(double mx, double my, int btn) {
            // Row geometry comes from the list because click events don't carry the entry's
            // position.
            int left = MusicSelectionScreen.this.trackList.rowLeft();
            int w    = MusicSelectionScreen.this.trackList.getRowWidth();
            // Right-click anywhere on the row opens the track menu at the pointer with the submenu
            // closed.
            if (btn == 1) {
                MusicSelectionScreen.this.ctxFile     = file;
                MusicSelectionScreen.this.ctxX        = (int) mx;
                MusicSelectionScreen.this.ctxY        = (int) my;
                MusicSelectionScreen.this.ctxSubOpen  = false;
                return true;
            }
            if (btn == 0) {
                // A left click on the dots opens the same menu.
                if (isMenuArea(mx, left, w)) {
                    MusicSelectionScreen.this.ctxFile    = file;
                    MusicSelectionScreen.this.ctxX       = (int) mx;
                    MusicSelectionScreen.this.ctxY       = (int) my;
                    MusicSelectionScreen.this.ctxSubOpen = false;
                    return true;
                }
                // Toggles the star and mirrors it into the first playlist when that one is
                // Favorites, then refreshes so the starred-first order is applied.
                if (isStarArea(mx, left, w)) {
                    StarredTracks.toggle(file.getName());
                    Playlist fav = PlaylistManager.getAll().getFirst();
                    if (fav.isFavorites()) {
                        if (StarredTracks.isStarred(file.getName())) fav.addTrack(file.getName());
                        else fav.removeTrack(file.getName());
                    }
                    MusicSelectionScreen.this.refreshTrackList();
                    return true;
                }
                // In user playlists a press only arms a drag; play happens on release if no drag
                // started.
                if (MusicSelectionScreen.this.selectedPlaylist != null && !MusicSelectionScreen.this.selectedPlaylist.isBuiltIn()) {
                    MusicSelectionScreen.this.dragEntry     = this;
                    MusicSelectionScreen.this.dragFromIndex = MusicSelectionScreen.this.trackList.children().indexOf(this);
                    MusicSelectionScreen.this.dragStartY    = (int) my;
                    MusicSelectionScreen.this.dragCurrentY  = (int) my;
                    // The target starts at the source index, which applyDragDrop treats as no
                    // move.
                    MusicSelectionScreen.this.dragTargetIdx = MusicSelectionScreen.this.dragFromIndex;
                } else {
                    playOrToggle();
                }
                return true;
            }
            return false;
        }

        /**
         * Pauses or resumes the current track if it is playing or loading; otherwise selects this
         * row, loads its artwork and plays it.
         */
        void playOrToggle() {
            MusicPlayer mp = MusicPlayer.getInstance();
            if (file.equals(mp.getCurrentFile()) && (mp.isPlaying() || mp.isLoading())) {
                mp.togglePause();
            } else {
                MusicSelectionScreen.this.selectedFile = file;
                MusicSelectionScreen.this.loadPreviewForFile(file);
                MusicSelectionScreen.this.trackList.setSelected(this);
                mp.play(file);
            }
        }

        /**
         * Screen readers announce the display title, not the file name.
         */
        @NotNull @Override public Component getNarration() { return Component.literal(MusicDirectory.getTitle(file.getName())); }
    }
}
