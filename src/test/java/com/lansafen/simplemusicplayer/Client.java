/*
 * Test helper that runs the client through StandinClient the way a player would. boot creates a
 * temporary game folder in the static gameDir, which musicDir and the tests read from then on, so
 * boot must be called first. The input helpers send mouse and key events in GUI coordinates and
 * draw frames around them. The other methods make audio files, link external tools and serve files
 * over local HTTP for the tests.
 */
package com.lansafen.simplemusicplayer;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;

import standin.StandinClient;

/**
 * Drives the stand-in client the way a player does: one boot per test JVM (Surefire forks each
 * test class), ticks, frames, clicks and keys in GUI coordinates, and the files a player would
 * make.
 */
final class Client {

    /**
     * Set by boot and shared by every helper; null until boot has run.
     */
    static Path gameDir;

    private Client() {}

    /** A fresh game directory, prepared by setup before the client boots in it. */
    static void boot(Setup setup, String... args) throws Exception {
        gameDir = Files.createTempDirectory("smp-game");
        // The music folder exists before setup runs, so a setup can put tracks into it.
        Files.createDirectories(musicDir());
        if (setup != null) setup.prepare(gameDir);
        StandinClient.boot(gameDir, args);
        frame();
    }

    static void boot() throws Exception { boot(null); }

    interface Setup { void prepare(Path gameDir) throws Exception; }

    static Path musicDir() { return gameDir.resolve("simplemusicplayer"); }

    static Minecraft mc() { return Minecraft.getInstance(); }

    static Screen screen() { return mc().screen; }

    static void ticks(int n) {
        for (int i = 0; i < n; i++) StandinClient.tick();
    }

    /** Ticks (and draws, as the game does) until cond holds; false after ms. */
    static boolean waitFor(BooleanSupplier cond, long ms) throws InterruptedException {
        // cond is checked once more after the deadline, so a condition that became true during the
        // last 20 ms sleep still counts.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            StandinClient.tick();
            StandinClient.render();
            if (cond.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return cond.getAsBoolean();
    }

    static BufferedImage frame() { return StandinClient.render(); }

    static void click(double x, double y) {
        StandinClient.mouseMove(x, y);
        // A frame is drawn between moving and pressing so anything updated while rendering, such
        // as hover state, sees the pointer first; the frame after release shows the result.
        frame();
        StandinClient.mousePress(x, y, 0);
        StandinClient.mouseRelease(x, y, 0);
        frame();
    }

    static void click(AbstractWidget w) {
        // Clicks the widget's centre: a 200 by 20 button at (100, 50) is clicked at (200, 60).
        click(w.getX() + w.getWidth() / 2.0, w.getY() + w.getHeight() / 2.0);
    }

    /** The first widget of the current screen whose label reads text. */
    static AbstractWidget widget(String text) {
        for (GuiEventListener c : screen().children()) {
            // Labels are compared as whole strings, so a toggle has to be named with its current
            // suffix.
            if (c instanceof AbstractWidget w && w.getMessage().getString().equals(text)) return w;
        }
        throw new AssertionError("no widget \"" + text + "\" on " + screen());
    }

    static void key(int glfwKey) {
        // Sends no scancode and no modifiers.
        StandinClient.keyPress(glfwKey, 0, 0);
        StandinClient.keyRelease(glfwKey, 0, 0);
    }

    static void type(String text) {
        // Each character goes in as a typed-character event, with no key press around it.
        for (char c : text.toCharArray()) StandinClient.type(c);
    }

    /** A sine tone as Ogg Vorbis, made with ffmpeg. */
    static File ogg(Path dir, String stem, double seconds) throws Exception {
        File out = dir.resolve(stem + ".ogg").toFile();
        // -y lets ffmpeg overwrite an existing file of the same name, and a non-zero exit fails
        // the test through run.
        run("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i",
                "sine=frequency=440:duration=" + seconds, "-c:a", "libvorbis", out.getPath());
        return out;
    }

    /** A 16-bit stereo WAV of a square wave, written by javax.sound. */
    static File wav(Path dir, String stem, double seconds) throws Exception {
        // 44100 Hz, 16-bit, two channels, signed and little-endian, so each frame takes 4 bytes.
        AudioFormat fmt = new AudioFormat(44100, 16, 2, true, false);
        // The frame count is truncated to a whole number: 1.5 s gives 66150 frames, or 264600
        // bytes.
        byte[] pcm = new byte[(int) (seconds * 44100) * 4];
        for (int i = 0; i < pcm.length; i += 4) {
            // The sign flips every 50 frames, a period of 100 frames, which is 441 Hz at 44100 Hz.
            short s = (short) ((i / 4) % 100 < 50 ? 8000 : -8000);
            // Low byte first for little-endian, with the same sample written to both channels.
            pcm[i] = pcm[i + 2] = (byte) s;
            pcm[i + 1] = pcm[i + 3] = (byte) (s >> 8);
        }
        File out = dir.resolve(stem + ".wav").toFile();
        // The length passed is in frames, the byte count divided by 4.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), fmt, pcm.length / 4),
                AudioFileFormat.Type.WAVE, out);
        return out;
    }

    /** Debian's yt-dlp, ffmpeg and ffprobe linked into the mod's tools folder. */
    static void linkTools() throws Exception {
        Path tools = Files.createDirectories(musicDir().resolve("tools"));
        for (String t : new String[] {"yt-dlp", "ffmpeg", "ffprobe"}) {
            // An existing link is removed first, because creating a symbolic link over an existing
            // path fails.
            Files.deleteIfExists(tools.resolve(t));
            Files.createSymbolicLink(tools.resolve(t), Path.of("/usr/bin", t));
        }
    }

    /** Serves the files of root on 127.0.0.1; 404 for a missing one. */
    static HttpServer serve(Path root) throws Exception {
        // Port 0 lets the system choose a free port, and url reads the real one back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // The leading slash is dropped so the request path resolves under root.
            Path f = root.resolve(ex.getRequestURI().getPath().substring(1));
            byte[] body = Files.isRegularFile(f) ? Files.readAllBytes(f) : null;
            // A length of -1 sends the 404 with no body.
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    static void run(String... cmd) throws Exception {
        // The child process prints to the test's console, and a non-zero exit fails with the
        // command in the message.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new AssertionError("failed: " + String.join(" ", cmd));
    }
}
