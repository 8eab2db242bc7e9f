/*
 * Entry point for the mod and all of its client-side event handling. The constructor first moves
 * an old config file to the client file name. It then registers the client config spec and the
 * config screen, and records the loaded ModConfig for this spec. One nested class listens on the
 * mod bus for key registration and sound engine reloads. The other listens on the game bus to tick
 * the player each frame, draw the quick HUD, toasts and download notices, route quick-HUD keys,
 * and pass screen mouse and key events to download toasts and pause panels before the screen sees
 * them.
 */
package com.lansafen.simplemusicplayer;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.logging.LogUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.event.sound.SoundEngineLoadEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

@Mod(SimpleMusicPlayer.MODID)
public class SimpleMusicPlayer {

    public static final String MODID = "simplemusicplayer";

    public SimpleMusicPlayer(IEventBus modEventBus, ModContainer modContainer) {
        // Runs before registerConfig, so the moved file is already in place when the client config
        // is registered.
        migrateLegacyCommonConfig();

        modContainer.registerConfig(ModConfig.Type.CLIENT, Config.SPEC);

        modContainer.registerExtensionPoint(IConfigScreenFactory.class,
                (mod, parent) -> new SimpleMusicPlayerConfigScreen(parent));

        // Stores the ModConfig only when it belongs to this mod's spec, and ignores other configs
        // loading on the same bus.
        modEventBus.addListener((ModConfigEvent.Loading event) -> {
            if (event.getConfig().getSpec() == Config.SPEC) {
                Config.activeModConfig = event.getConfig();
            }
        });
    }

    private static void migrateLegacyCommonConfig() {
        try {
            Path configDir = FMLPaths.CONFIGDIR.get();
            Path legacy = configDir.resolve("simplemusicplayer-common.toml");
            Path current = configDir.resolve("simplemusicplayer-client.toml");
            // The file is moved only when the old one exists and the new one does not, so an
            // existing client config is never overwritten. A failure logs a warning and startup
            // continues.
            if (Files.exists(legacy) && !Files.exists(current)) {
                Files.move(legacy, current);
            }
        }
        catch (Exception e) {
            LogUtils.getLogger().warn("Could not migrate legacy common config", e);
        }
    }

    /**
     * Mod-bus handlers, client side only.
     */
    @EventBusSubscriber(modid = SimpleMusicPlayer.MODID, bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static class ClientModEvents {

        @SubscribeEvent
        public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
            PlayerKeyBindings.registerAll(event);
        }

        @SubscribeEvent
        public static void onSoundEngineLoad(SoundEngineLoadEvent event) {
            MusicPlayer player = MusicPlayer.getInstance();
            // The file and position are captured before invalidate. Only a track that is playing
            // and not paused is resumed, and the pending seek is set before play so playback
            // continues at the saved fraction.
            File wasPlaying = player.isPlaying() && !player.isPaused() ? player.getCurrentFile() : null;
            float savedPosition = player.getPositionFraction();
            player.invalidate();
            if (wasPlaying != null) {
                player.setPendingSeek(savedPosition);
                player.play(wasPlaying);
            }
        }
    }

    /**
     * No bus is given, so these handlers use the game event bus, on the client only.
     */
    @EventBusSubscriber(modid = SimpleMusicPlayer.MODID, value = Dist.CLIENT)
    public static class ClientEvents {

        @SubscribeEvent
        public static void onClientTick(ClientTickEvent.Post event) {

            MusicPlayer player = MusicPlayer.getInstance();

            player.update();
            PlayerState.tick();

            Minecraft mc = Minecraft.getInstance();

            // Every queued press is drained. The selection screen opens only inside a world with
            // no screen open, and the remaining presses are dropped.
            while (PlayerKeyBindings.OPEN_PLAYER.consumeClick()) {
                if (mc.level != null && mc.screen == null) {
                    mc.setScreen(new MusicSelectionScreen(null));
                }
            }

            // Checked every tick, so vanilla music is stopped again if it starts while this player
            // is playing or loading.
            if (player.isPlaying() || player.isLoading()) {
                mc.getMusicManager().stopPlaying();
            }

            if (mc.level != null) {
                // Any open screen in a world freezes the track toast on every tick it stays open.
                if (mc.screen != null) {
                    TrackToast.freeze();
                }
            }
        }

        @SubscribeEvent
        public static void onRenderGui(RenderGuiEvent.Post event) {
            Minecraft mc = Minecraft.getInstance();
            int sw = mc.getWindow().getGuiScaledWidth();
            int sh = mc.getWindow().getGuiScaledHeight();
            // Here the download toast is drawn only when no screen is open; when a screen is open,
            // onScreenRender draws it instead, so it is drawn once per frame.
            if (mc.screen == null) {
                DownloadToast.render(event.getGuiGraphics(), sw, sh);
            }
            if (mc.level != null && mc.screen == null) {
                // While the quick panel is held it takes the place of the track toast.
                if (QuickControlHud.isHeld()) {
                    QuickControlHud.render(event.getGuiGraphics(), sw, sh);
                }
                else {
                    TrackToast.render(event.getGuiGraphics(), sw, sh);
                }
            }

        }

        @SubscribeEvent
        public static void onKey(InputEvent.Key event) {
            Minecraft mc = Minecraft.getInstance();
            int key  = event.getKey();
            int scan = event.getScanCode();
            int action = event.getAction();

            // In a world with no screen open, press and release of the trigger set and clear the
            // hold, and other keys pressed or repeated during the hold go to handleKey. Otherwise
            // only a trigger release is handled, so opening a screen during a hold does not leave
            // the panel stuck open.
            boolean isTrigger = PlayerKeyBindings.QUICK_HUD.matches(key, scan);

            if (mc.level != null && mc.screen == null) {
                if (isTrigger) {
                    if (action == InputConstants.PRESS) {
                        QuickControlHud.setHeld(true);
                    }
                    if (action == InputConstants.RELEASE) {
                        QuickControlHud.setHeld(false);
                    }
                    return;
                }
                if (QuickControlHud.isHeld()
                        && (action == InputConstants.PRESS
                        || action == InputConstants.REPEAT)) {
                    QuickControlHud.handleKey(key, scan);
                }
                return;
            }
            if (isTrigger && action == InputConstants.RELEASE) {
                QuickControlHud.setHeld(false);
            }
        }

        @SubscribeEvent
        public static void onScreenRender(ScreenEvent.Render.Post event) {
            Minecraft mc = Minecraft.getInstance();
            DownloadToast.render(event.getGuiGraphics(),
                    mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
        }

        @SubscribeEvent
        public static void onScreenMouseClick(ScreenEvent.MouseButtonPressed.Pre event) {
            // Only the left mouse button (0) is offered to the download toast. A click it handles
            // is cancelled so the screen never receives it.
            if (event.getButton() != 0) {
                return;
            }
            Minecraft mc = Minecraft.getInstance();
            if (DownloadToast.handleClick(event.getMouseX(), event.getMouseY(),
                    mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight())) {
                event.setCanceled(true);
            }
        }

        @SubscribeEvent
        public static void onPausePanelMousePressed(ScreenEvent.MouseButtonPressed.Pre event) {
            // Screens that implement PausePanelInput get each mouse and key event first; when the
            // panel returns true, the event is cancelled before the screen sees it.
            if (event.getScreen() instanceof PausePanelInput panel) {
                if (panel.smp$mouseClicked(event.getMouseX(), event.getMouseY(), event.getButton())) {
                    event.setCanceled(true);
                }
            }
        }

        @SubscribeEvent
        public static void onPausePanelMouseDragged(ScreenEvent.MouseDragged.Pre event) {
            if (event.getScreen() instanceof PausePanelInput panel) {
                if (panel.smp$mouseDragged(event.getMouseX(), event.getMouseY())) {
                    event.setCanceled(true);
                }
            }
        }

        @SubscribeEvent
        public static void onPausePanelMouseReleased(ScreenEvent.MouseButtonReleased.Pre event) {
            if (event.getScreen() instanceof PausePanelInput panel) {
                if (panel.smp$mouseReleased(event.getMouseX(), event.getMouseY())) {
                    event.setCanceled(true);
                }
            }
        }

        @SubscribeEvent
        public static void onPausePanelKeyPressed(ScreenEvent.KeyPressed.Pre event) {
            if (event.getScreen() instanceof PausePanelInput panel) {
                if (panel.smp$keyPressed(event.getKeyCode(), event.getScanCode())) {
                    event.setCanceled(true);
                }
            }
        }
    }
}
