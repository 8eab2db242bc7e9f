// Stand-in for Minecraft 1.21.1's client class of this name (only what the mod calls); not the real thing.
package net.minecraft.client.gui.components;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** A widget pressed by a left click, drawn as a grey box with its label centred. */
public abstract class AbstractButton extends AbstractWidget {

    public AbstractButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public abstract void onPress();

    @Override
    public void onClick(double mouseX, double mouseY) { onPress(); }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        RenderSystem.setShaderColor(1f, 1f, 1f, alpha);
        int x = getX(), y = getY(), a = Math.round(alpha * 255) << 24;
        int face = !active ? 0x343434 : isHoveredOrFocused() ? 0x8A8A8A : 0x606060;
        g.fill(x, y, x + width, y + height, a | 0x000000);
        g.fill(x + 1, y + 1, x + width - 1, y + height - 1, a | (active ? 0xA8A8A8 : 0x444444));
        g.fill(x + 2, y + 2, x + width - 1, y + height - 1, a | face);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        var font = Minecraft.getInstance().font;
        // A label wider than the button is clipped by this scissor, where the real button scrolls
        // an overlong label back and forth.
        g.enableScissor(x + 2, y, x + width - 2, y + height);
        g.drawCenteredString(font, getMessage(), x + width / 2, y + (height - 8) / 2, a | (active ? 0xFFFFFF : 0xA0A0A0));
        g.disableScissor();
    }
}
