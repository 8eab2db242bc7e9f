/*
 * A vanilla Button that draws a texture instead of a label, in two forms. The single-icon form
 * keeps Button's click handling and press callback. The volume form splits its area into a square
 * icon zone that toggles mute and a slider whose click or drag sets MusicPlayer's volume.
 * applySliderX keeps the local muted flag in step with that volume. sliderDragging links
 * mouseClicked, mouseDragged and mouseReleased, and also brightens the fill while the slider is
 * held.
 */
package com.lansafen.simplemusicplayer;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

public class IconButton extends Button {

    /**
     * Not final, so setIcon can swap the texture while the button is shown.
     */
    private ResourceLocation       icon;
    /**
     * Drawn instead of icon while the volume form is muted; null in the single-icon form.
     */
    private final ResourceLocation iconOff;
    /**
     * Side length of the square texture; used as the UV size for blit and as the upper bound on
     * the drawn icon size.
     */
    private final int              texSize;
    private final boolean          hasSlider;

    private boolean muted;
    private float   volume;
    private boolean sliderDragging = false;

    /** Single-icon button (play/pause, shuffle, loop, etc.). */
    public IconButton(int x, int y, int w, int h,
                      ResourceLocation icon, int texSize, OnPress onPress) {
        super(x, y, w, h, Component.empty(), onPress, DEFAULT_NARRATION);
        this.icon    = icon;
        this.iconOff = null;
        this.texSize = texSize;
        this.hasSlider = false;
    }

    /** Volume button: icon area (left) + horizontal slider (right). */
    public IconButton(int x, int y, int w, int h,
                      ResourceLocation iconOn, ResourceLocation iconOff,
                      int texSize, boolean initialUnmuted, OnPress onPress) {
        super(x, y, w, h, Component.empty(), onPress, DEFAULT_NARRATION);
        this.icon      = iconOn;
        this.iconOff   = iconOff;
        this.texSize   = texSize;
        this.hasSlider = true;
        this.muted     = !initialUnmuted;
        this.volume    = MusicPlayer.getInstance().getVolume();
    }

    public void setIcon(ResourceLocation tex) { this.icon = tex; }

    /** Programmatically toggle the mute state. */
    public void triggerMuteToggle() {
        // Does nothing in the single-icon form; otherwise it flips mute just as a click on the
        // icon zone does, including the click sound.
        if (!hasSlider) return;
        muted = !muted;
        MusicPlayer.toggleMute(muted);
        playDownSound(Minecraft.getInstance().getSoundManager());
    }

    /** Suppress focus outline — hover highlight is all we want. */
    @Override
    public boolean isFocused() { return false; }

    // ── Slider geometry (volume variant) ────────────────────────────────────
    private int iconW() { return this.height; } // square icon zone
    /**
     * Example: x = 0, width 80, height 16 gives an icon zone of 0–15, a slider from 18 to 77, a
     * bar width of 59 and a centre line at y + 8.
     */
    private int sliderLeft()  { return this.getX() + iconW() + 2; }
    private int sliderRight() { return this.getX() + this.width - 3; }
    /**
     * Kept at least 1 so applySliderX never divides by zero on a very narrow button.
     */
    private int sliderBarW()  { return Math.max(1, sliderRight() - sliderLeft()); }
    private int sliderMidY()  { return this.getY() + this.height / 2; }

    private boolean isOverIcon(double mx, double my) {
        return mx >= this.getX() && mx < this.getX() + iconW()
            && my >= this.getY() && my < this.getY() + this.height;
    }

    private boolean isOverSlider(double mx, double my) {
        return mx >= sliderLeft() && mx <= sliderRight()
            && my >= this.getY() && my < this.getY() + this.height;
    }

    // ── Input ────────────────────────────────────────────────────────────────

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!this.isActive() || !this.visible || button != 0) return false;
        if (!this.isMouseOver(mouseX, mouseY)) return false;

        if (hasSlider) {
            if (isOverIcon(mouseX, mouseY)) {
                muted = !muted;
                MusicPlayer.toggleMute(muted);
                playDownSound(Minecraft.getInstance().getSoundManager());
            } else if (isOverSlider(mouseX, mouseY)) {
                sliderDragging = true;
                applySliderX(mouseX);
            }
            // In the volume form any left click inside the bounds is consumed, including one on
            // the 2-pixel gap between icon and slider, and super.mouseClicked is never reached.
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (hasSlider && sliderDragging) {
            applySliderX(mouseX);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        sliderDragging = false;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    private void applySliderX(double mouseX) {
        // Maps the x offset across the bar to 0..1 and clamps it, so dragging past either end pins
        // the volume. With the geometry above, mouseX 47.5 gives (47.5 - 18) / 59 = 0.5.
        volume = (float) Math.max(0, Math.min(1, (mouseX - sliderLeft()) / (double) sliderBarW()));
        MusicPlayer.getInstance().setVolume(volume);
        // Drag to 0 = silence; drag above 0 = audible.
        boolean shouldMute = volume == 0.0F;
        // toggleMute is called only when the muted state actually changes, not on every drag step.
        if (shouldMute != muted) {
            muted = shouldMute;
            MusicPlayer.toggleMute(muted);
        }
    }

    // ── Render ───────────────────────────────────────────────────────────────

    @Override
    public void renderWidget(@NotNull GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderWidget(g, mouseX, mouseY, partialTick);

        RenderSystem.setShaderColor(1f, 1f, 1f, this.alpha);

        // Icon
        ResourceLocation tex = (hasSlider && muted && iconOff != null) ? iconOff : icon;
        int areaW = hasSlider ? iconW() : this.width;
        // The icon is drawn at texSize but never larger than its area, and the scissor clips
        // anything outside the zone.
        int s = Math.min(texSize, Math.min(areaW, this.height));
        int iconX = this.getX() + (areaW - s) / 2;
        int iconY = this.getY() + (this.height - s) / 2;
        g.enableScissor(this.getX(), this.getY(), this.getX() + areaW, this.getY() + this.height);
        g.blit(tex, iconX, iconY, 0f, 0f, s, s, texSize, texSize);
        g.disableScissor();

        // Volume slider bar
        if (hasSlider) {
            int sx     = sliderLeft();
            int sw     = sliderBarW();
            int cy     = sliderMidY();
            // The filled width truncates, e.g. 59 * 0.5 gives 29 pixels. The knob sits at that
            // offset, so at volume 0 it still shows at the left end of the track.
            int filled = (int) (sw * volume);

            g.fill(sx, cy - 2, sx + sw,     cy + 2, 0xFF333333); // track
            if (filled > 0)
                g.fill(sx, cy - 2, sx + filled, cy + 2, sliderDragging ? 0xFFCCCCCC : 0xFFAAAAAA); // fill
            int kx = sx + filled;
            g.fill(kx - 1, cy - 3, kx + 2, cy + 3, 0xFFFFFFFF); // knob
        }
    }
}
