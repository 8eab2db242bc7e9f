// Stand-in for Minecraft 1.21.1's class of this name (only what the mod calls); not the real thing.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import standin.StandinClient;

/** The main menu: Singleplayer, Mods (the mod's config screen) and Quit in a centred 200 px column. */
public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.literal("Title Screen"));
    }

    @Override
    protected void init() {
        int x = width / 2 - 100;
        int y = height / 4 + 48;
        // Enters a new level at once, where the real button opens the world list.
        addRenderableWidget(Button.builder(Component.literal("Singleplayer"), b -> {
            minecraft.level = new ClientLevel();
            minecraft.setScreen(null);
        }).bounds(x, y, 200, 20).build());
        // Opens the configuration screen straight away, where the real Mods button opens the mod
        // list.
        addRenderableWidget(Button.builder(Component.translatable("fml.menu.mods"), b -> {
            IConfigScreenFactory factory = StandinClient.configScreenFactory();
            if (factory != null) {
                minecraft.setScreen(factory.createScreen(StandinClient.modContainer(), this));
            }
        }).bounds(x, y + 24, 200, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Quit Game"), b -> minecraft.stop())
                .bounds(x, y + 60, 200, 20).build());
    }

    /** A plain backdrop and the title in place of the panorama and logo. */
    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, width, height, 0xFF1E2A3A);
        g.pose().pushPose();
        g.pose().translate(width / 2f, 30f, 0f);
        g.pose().scale(3f, 3f, 1f);
        g.drawCenteredString(font, "MINECRAFT", 0, 0, 0xFFFFFFFF);
        g.pose().popPose();
        g.drawString(font, "Stand-in client", 2, height - 10, 0xFFAAAAAA);
    }
}
