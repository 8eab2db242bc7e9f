/*
 * Adds a 20-pixel icon button to the title screen that opens MusicSelectionScreen. After the title
 * screen's init runs, it finds the y of the row holding the Mods button and places the icon just
 * left of the centred button column on that row. The icon draws one of two textures depending on
 * hover state. Clicking passes the title screen itself to the new screen.
 */
package com.lansafen.simplemusicplayer.mixins;

import com.lansafen.simplemusicplayer.MusicSelectionScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(TitleScreen.class)
public abstract class TitleScreenMixin extends Screen {

    private static final ResourceLocation ICON = ResourceLocation.fromNamespaceAndPath(
            "simplemusicplayer", "textures/gui/music_button.png");
    private static final ResourceLocation ICON_HOVERED = ResourceLocation.fromNamespaceAndPath(
            "simplemusicplayer", "textures/gui/music_button_highlighted.png");

    protected TitleScreenMixin() {
        super(Component.empty());
    }

    /**
     * Injected at TAIL so every button added in init already exists when children() is searched.
     * If no Mods button is found, the lowest widget 190 to 210 pixels wide is used, and if there
     * is none, height/4 + 96.
     */
    @Inject(method = "init", at = @At("TAIL"))
    private void simplemusicplayer$addMusicButton(CallbackInfo ci) {
        // Use the row of the "Mods" button; otherwise the lowest row of ~200px wide widgets.
        int modsY = this.children().stream()
                .filter(w -> w instanceof Button b && b.getMessage().getContents()
                        instanceof TranslatableContents tc && tc.getKey().equals("fml.menu.mods"))
                .mapToInt(w -> ((Button) w).getY()).findFirst()
                .orElseGet(() -> this.children().stream()
                        .filter(w -> w instanceof net.minecraft.client.gui.components.AbstractWidget wg
                                && wg.getWidth() >= 190 && wg.getWidth() <= 210)
                        .mapToInt(w -> ((net.minecraft.client.gui.components.AbstractWidget) w).getY())
                        .max().orElse(this.height / 4 + 96));

        // 20px icon with a 4px gap to the left of the centered 200px button column.
        int bx = this.width / 2 - 124;
        // For a width of 427, bx is 213 - 124 = 89, so the icon spans 89 to 109 and leaves 4
        // pixels before the column starting at 113.
        this.addRenderableWidget(new net.minecraft.client.gui.components.AbstractWidget(bx, modsY, 20, 20, Component.literal("Music Player")) {
            @Override
            public void renderWidget(@NotNull GuiGraphics g, int mx, int my, float partial) {
                ResourceLocation tex = this.isHovered() ? ICON_HOVERED : ICON;
                // Draws the whole 20x20 texture at full size, with no scaling or atlas offset.
                g.blit(tex, this.getX(), this.getY(), 0, 0, 20, 20, 20, 20);
            }

            // Left empty, so this widget adds nothing to narration.
            @Override
            public void updateWidgetNarration(@NotNull NarrationElementOutput narration) {
            }

            @Override
            public void onClick(double mx, double my) {
                Minecraft.getInstance().setScreen(new MusicSelectionScreen(TitleScreenMixin.this));
            }
        });
    }
}
