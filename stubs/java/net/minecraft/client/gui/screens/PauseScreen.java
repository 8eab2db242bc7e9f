// Stand-in for Minecraft 1.21.1's class of this name (only what the mod calls); not the real thing.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** The in-world menu that Escape opens: Back to Game, and Save and Quit to Title. */
public class PauseScreen extends Screen {
    public PauseScreen() {
        super(Component.literal("Game Menu"));
    }

    @Override
    protected void init() {
        int x = width / 2 - 102;
        addRenderableWidget(Button.builder(Component.literal("Back to Game"), b -> minecraft.setScreen(null))
                .bounds(x, height / 4 + 8, 204, 20).build());
        // Only clears the level and opens the title screen, where the real button disconnects from
        // the world first.
        addRenderableWidget(Button.builder(Component.literal("Save and Quit to Title"), b -> {
            minecraft.level = null;
            minecraft.setScreen(new TitleScreen());
        }).bounds(x, height / 4 + 104, 204, 20).build());
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        g.drawCenteredString(font, title, width / 2, 40, 0xFFFFFFFF);
    }

    @Override
    public void onClose() {
        super.onClose();
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean isPauseScreen() {
        return true;
    }
}
