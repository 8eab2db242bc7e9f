// Stand-in for Minecraft 1.21.1's class of this name (only what the mod calls); not the real thing.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;

/** The client: the open screen, the world, shared services and the client thread's task queue. */
public class Minecraft {
    private static Minecraft instance;

    public Screen screen;
    public ClientLevel level;
    public final Font font;
    public final Options options;
    public final File gameDirectory;

    private final Window window;
    private final TextureManager textureManager = new TextureManager();
    private final SoundManager soundManager = new SoundManager();
    private final MusicManager musicManager = new MusicManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile boolean running = true;

    public Minecraft(File gameDirectory, Window window) {
        this.gameDirectory = gameDirectory;
        this.window = window;
        this.options = new Options(gameDirectory);
        this.font = new Font();
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /**
     * Replaces the open screen: the old one is removed, the new one initialised at the GUI size.
     * With no world, null shows the title screen.
     */
    public void setScreen(Screen next) {
        if (screen != null) {
            screen.removed();
        }
        // Only the title screen stands in for null here; the game also opens the death screen when
        // the player is dead.
        if (next == null && level == null) {
            next = new TitleScreen();
        }
        screen = next;
        if (next != null) {
            next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    /** Opens the pause menu (Escape in a world with no screen). */
    public void pauseGame() {
        setScreen(new PauseScreen());
    }

    public Window getWindow() {
        return window;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public MusicManager getMusicManager() {
        return musicManager;
    }

    /** Queues a task for the client thread; it runs at the next tick. */
    public void execute(Runnable task) {
        // Always queued here; the game runs the task at once when called on the client thread
        // outside a running task.
        tasks.add(task);
    }

    /** Runs the queued tasks (client thread). */
    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }

    /** Asks the client to quit. */
    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }
}
