package com.lansafen.simplemusicplayer;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.resources.ResourceLocation;

/**
 * Player action dispatch table.
 *
 * Each {@link Macro} wraps a {@link KeyMapping} with a description and an
 * action, providing a single list used both for keyboard input handling and
 * for the help strip.
 *
 * Key values are resolved from the KeyMapping via
 * {@link PlayerKeyBindings#boundKeyValue}, so a rebind in Minecraft's Controls
 * screen is reflected here without any code change.
 */
public final class PlayerMacros {

    @FunctionalInterface
    public interface Action {
        /**
         * volBtn may be null, and actions must handle that case, as MUTE does.
         */
        void run(MusicPlayer mp, IconButton volBtn);
    }

    /**
     * @param mapping     The KeyMapping this macro is bound to. Key value
     *                    comes from {@code mapping.getKey().getValue()} at runtime.
     * @param description Translation key for the help strip (via {@code I18n.get()}).
     * @param icon        Optional icon shown next to the description, or {@code null}.
     * @param action      What happens when the key is pressed.
     */
    public record Macro(KeyMapping mapping, String description, ResourceLocation icon, Action action) {
        /**
         * The three-argument form leaves icon null, so the help row draws no icon.
         */
        Macro(KeyMapping mapping, String description, Action action) {
            this(mapping, description, null, action);
        }

        public int     boundKeyValue() { return PlayerKeyBindings.boundKeyValue(mapping); }
        public void    execute(final MusicPlayer mp, final IconButton volBtn) { action.run(mp, volBtn); }
    }

    /**
     * Order matters. handle() runs the first match, and renderHelp draws rows in this order, 13 px
     * per entry. VOLUME_UP, VOLUME_DOWN, QUICK_HUD and OPEN_PLAYER have no macro here.
     */
    public static final List<Macro> ALL = List.of(
        new Macro(
            PlayerKeyBindings.PLAY_PAUSE,
            "simplemusicplayer.macro.pause",
            (mp, v) -> mp.togglePause()
        ),
        new Macro(
            PlayerKeyBindings.SEEK_BACK,
            "simplemusicplayer.macro.seek_back",
            (mp, v) -> seekBy(mp, -10f)
        ),
        new Macro(
            PlayerKeyBindings.SEEK_FORWARD,
            "simplemusicplayer.macro.seek_forward",
            (mp, v) -> seekBy(mp, +10f)
        ),
        new Macro(
            PlayerKeyBindings.NEXT_TRACK,
            "simplemusicplayer.macro.next_track",
            MusicIcons.NEXT,
            (mp, v) -> mp.playNext()
        ),
        new Macro(
            PlayerKeyBindings.PREV_TRACK,
            "simplemusicplayer.macro.previous_track",
            MusicIcons.PREV,
            (mp, v) -> mp.playPrevious()
        ),
        new Macro(
            PlayerKeyBindings.MUTE,
            "simplemusicplayer.macro.mute",
            MusicIcons.VOLUME,
            (mp, v) -> {
                // With a volume button, the toggle goes through it. Without one, the player's mute
                // flag is flipped directly.
                if (v != null) v.triggerMuteToggle();
                else           MusicPlayer.toggleMute(!mp.isMuted());
            }
        ),
        new Macro(
            PlayerKeyBindings.SHUFFLE,
            "simplemusicplayer.macro.shuffle",
            MusicIcons.SHUFFLE,
            (mp, v) -> mp.toggleShuffle()
        ),
        new Macro(
            PlayerKeyBindings.REPEAT,
            "simplemusicplayer.macro.repeat",
            MusicIcons.REPEAT,
            (mp, v) -> mp.toggleRepeat()
        )
    );

    /**
     * Finds and executes the first macro whose mapping matches
     * {@code keyCode} / {@code scanCode}.
     *
     * @return {@code true} if a binding was found and executed
     */
    public static boolean handle(final int keyCode, final int scanCode,
                                  final MusicPlayer mp, final IconButton volBtn) {
        // First match wins. Two macros bound to one key would never both run.
        for (final Macro m : ALL) {
            if (m.mapping().matches(keyCode, scanCode)) {
                m.execute(mp, volBtn);
                return true;
            }
        }
        return false;
    }

    /**
     * Renders the key-bindings help strip anchored at ({@code startX}, {@code startY}).
     *
     * The strip shows each macro as:  [key label]  description
     */
    public static void renderHelp(final GuiGraphics g, final Font font,
                                   final int startX, final int startY,
                                   final int panelW) {
        final int PANEL_PAD  = 5;
        final int ROW_H      = 13;
        // Height is a 18 px title band, 13 px per row, and 5 px bottom padding. With 8 macros: 18
        // + 104 + 5 = 127.
        final int h          = 18 + ALL.size() * ROW_H + PANEL_PAD;

        // Panel chrome
        g.fill(startX, startY,         startX + panelW, startY + h, 0xF2111111);
        // A 1 px accent line on top and 1 px grey lines on the other three sides, drawn over the
        // background fill.
        g.fill(startX, startY,         startX + panelW, startY + 1, 0xFF5588FF);
        g.fill(startX, startY + h - 1, startX + panelW, startY + h, 0xFF333333);
        g.fill(startX, startY,         startX + 1,      startY + h, 0xFF333333);
        g.fill(startX + panelW - 1, startY, startX + panelW, startY + h, 0xFF333333);

        // Title
        g.drawString(font, I18n.get("simplemusicplayer.gui.help.title"),
            startX + PANEL_PAD, startY + PANEL_PAD, 0xFF88AAFF);

        // Rows
        final int ICOSZ = 10;
        for (int i = 0; i < ALL.size(); i++) {
            final Macro m   = ALL.get(i);
            // The first row sits one ROW_H below the title: startY + 5 + 13.
            final int   iy  = startY + PANEL_PAD + ROW_H + i * ROW_H;

            // Key label in a small dark pill
            final String keyLabel = PlayerKeyBindings.label(m.mapping());
            final int   kw = font.width(keyLabel);
            // 3 px padding on each side of the label, matching the +3 text offset.
            final int   bw = kw + 6;
            g.fill(startX + PANEL_PAD, iy,
                   startX + PANEL_PAD + bw, iy + ROW_H - 2, 0xFF1E3A5F);
            g.fill(startX + PANEL_PAD, iy,
                   startX + PANEL_PAD + bw, iy + 1, 0xFF5588FF);
            g.drawString(font, keyLabel, startX + PANEL_PAD + 3, iy + 2, 0xFFCCDDFF);

            // Description — draw icon if present
            int descX = startX + PANEL_PAD + bw + 5;
            if (m.icon() != null) {
                // The tint must be reset to white after the blit, or every later draw is tinted
                // too.
                RenderSystem.setShaderColor(0.55f, 0.67f, 1f, 1f);
                g.blit(m.icon(), descX, iy + 1, 0f, 0f, ICOSZ, ICOSZ, ICOSZ, ICOSZ);
                RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
                descX += ICOSZ + 3;
            }
            g.drawString(font, I18n.get(m.description()), descX, iy + 2, 0xAABBBB);
        }
    }

    /**
     * Converts seconds to a fraction of the duration. On a 200 s track, +10 s adds 0.05, clamped
     * to [0, 1]. !(dur > 0f) also rejects NaN.
     */
    private static void seekBy(final MusicPlayer mp, final float delta) {
        final float dur = mp.getDurationSeconds();
        if (!(dur > 0f)) return;
        mp.seek(Math.max(0f, Math.min(1f, mp.getPositionFraction() + delta / dur)));
    }

    private PlayerMacros() {}
}
