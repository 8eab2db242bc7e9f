// Part of the stand-in client (does the host's part: loads the mod, posts the events, runs the screens); not Minecraft or NeoForge code.
package standin;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Stream;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.event.sound.SoundEngineLoadEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

import org.lwjgl.openal.AL;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.ALCCapabilities;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import standin.mixin.MixinLoader;

/**
 * The stand-in client: loads the mod the way NeoForge does and runs it. The same static entry
 * points drive the AWT window ({@link #main}) and headless tests. All of them must be called on
 * one thread (the client thread); coordinates are GUI coordinates (640x360 for the 1280x720
 * frame at GUI scale 2).
 * <ul>
 * <li>{@link #boot(Path, String...)}: game directory, mixins, mod construction and its
 *     {@code @EventBusSubscriber} classes, configs, key mappings (+ options.txt rebinds), sound
 *     engine, title screen. Call it before PauseScreen or TitleScreen is loaded.</li>
 * <li>{@link #tick()}: one client tick (queued {@code Minecraft.execute} tasks, the screen's
 *     tick, ClientTickEvent.Post).</li>
 * <li>{@link #render()}: one frame as a 1280x720 image (RenderGuiEvent.Post in a world, the
 *     screen, ScreenEvent.Render.Post).</li>
 * <li>Input: {@link #mouseMove}, {@link #mousePress}, {@link #mouseDrag}, {@link #mouseRelease},
 *     {@link #scroll}, {@link #keyPress}, {@link #keyRepeat}, {@link #keyRelease}, {@link #type}
 *     (GLFW key codes; F3+T reloads the sound engine).</li>
 * <li>{@link #enterWorld()}, {@link #reloadSoundEngine()}, {@link #shutdown()}; the buses, the
 *     mod container and the registered key mappings through their getters.</li>
 * </ul>
 */
public final class StandinClient {
    public static final int WIDTH = 1280;
    public static final int HEIGHT = 720;
    public static final int GUI_SCALE = 2;

    private static final Logger LOGGER = LoggerFactory.getLogger("standin");
    private static final String MOD_DESC = "Lnet/neoforged/fml/common/Mod;";
    private static final String SUBSCRIBER_DESC = "Lnet/neoforged/fml/common/EventBusSubscriber;";
    private static final int KEY_F3 = 292;
    private static final int KEY_T = 84;
    private static final int KEY_ESCAPE = 256;

    private static IEventBus modBus;
    private static IEventBus gameBus;
    private static ModContainer container;
    private static List<KeyMapping> keyMappings = List.of();
    private static long alDevice;
    private static long alContext;
    private static double mouseX;
    private static double mouseY;
    private static boolean f3Down;

    private StandinClient() {
    }

    /** Steps 1-6 of the host's start. args are the launcher's arguments (unused here). */
    public static void boot(Path gameDir, String... args) throws Exception {
        Path dir = gameDir.toAbsolutePath().normalize();
        FMLPaths.setGameDir(dir);
        Files.createDirectories(FMLPaths.CONFIGDIR.get());

        // 1. The mod's description and its mixins, applied before any screen class loads.
        URL modsToml = StandinClient.class.getClassLoader().getResource("META-INF/neoforge.mods.toml");
        if (modsToml == null) {
            throw new IllegalStateException("META-INF/neoforge.mods.toml is not on the classpath");
        }
        Config toml;
        try (InputStream in = modsToml.openStream()) {
            toml = new TomlParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        String modId = toml.<List<Config>>get("mods").get(0).get("modId");
        List<Config> mixins = toml.getOrElse("mixins", List.of());
        MixinLoader.apply(mixins.stream().map(m -> m.<String>get("config")).toArray(String[]::new));

        new Minecraft(dir.toFile(), new Window(WIDTH, HEIGHT, GUI_SCALE));

        // 2. The buses; like NeoForge's, the game bus refuses listeners of mod-bus events.
        modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        gameBus = BusBuilder.builder().classChecker(type -> {
            if (IModBusEvent.class.isAssignableFrom(type)) {
                throw new IllegalArgumentException("The game bus does not accept listeners of the mod-bus event "
                        + type.getName() + "; register it on the mod bus");
            }
        }).build();
        container = new ModContainer(modId, modBus);
        String modClass = null;
        List<ClassNode> subscribers = new ArrayList<>();
        for (ClassNode node : scanClasses(modsToml.toURI())) {
            AnnotationNode mod = annotation(node, MOD_DESC);
            if (mod != null && modId.equals(value(mod, "value", ""))) {
                modClass = node.name.replace('/', '.');
            }
            if (annotation(node, SUBSCRIBER_DESC) != null) {
                subscribers.add(node);
            }
        }
        if (modClass == null) {
            throw new IllegalStateException("No @Mod(\"" + modId + "\") class found");
        }
        // Only this constructor shape is tried; NeoForge also injects Dist or FMLModContainer in
        // any order, or calls a no-argument constructor.
        Class.forName(modClass).getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, container);
        for (ClassNode node : subscribers) {
            AnnotationNode sub = annotation(node, SUBSCRIBER_DESC);
            String subModId = value(sub, "modid", "");
            List<String[]> dists = value(sub, "value", List.<String[]>of(new String[] { "", "CLIENT" }));
            boolean client = dists.stream().anyMatch(d -> d[1].equals("CLIENT"));
            if (!client || !(subModId.isEmpty() || subModId.equals(modId))) {
                continue;
            }
            boolean onModBus = value(sub, "bus", new String[] { "", "GAME" })[1].equals("MOD");
            Class<?> cls = Class.forName(node.name.replace('/', '.'));
            (onModBus ? modBus : gameBus).register(cls);
            LOGGER.info("Registered {} on the {} bus", cls.getName(), onModBus ? "mod" : "game");
        }

        // 3. Configs.
        container.loadConfigs();

        // 4. Key mappings, with the rebinds of options.txt.
        keyMappings = modBus.post(new RegisterKeyMappingsEvent()).getMappings();
        Minecraft.getInstance().options.loadKeys(keyMappings);

        // 5. Sound engine.
        openSoundEngine();
        modBus.post(new SoundEngineLoadEvent());

        // 6. Title screen (setScreen(null) with no world shows it).
        Minecraft.getInstance().setScreen(null);
    }

    /** The classes next to META-INF/neoforge.mods.toml (a directory or a jar), read with ASM, not loaded. */
    private static List<ClassNode> scanClasses(URI modsToml) throws Exception {
        if ("jar".equals(modsToml.getScheme())) {
            try {
                FileSystems.newFileSystem(modsToml, Map.of());
            } catch (FileSystemAlreadyExistsException ignored) {
                // already open
            }
        }
        Path root = Path.of(modsToml).getParent().getParent();
        List<ClassNode> nodes = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                ClassNode node = new ClassNode();
                new ClassReader(Files.readAllBytes(p)).accept(node,
                        ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                nodes.add(node);
            }
        }
        return nodes;
    }

    private static AnnotationNode annotation(ClassNode node, String desc) {
        if (node.visibleAnnotations == null) {
            return null;
        }
        return node.visibleAnnotations.stream().filter(a -> a.desc.equals(desc)).findFirst().orElse(null);
    }

    @SuppressWarnings("unchecked")
    private static <T> T value(AnnotationNode a, String name, T fallback) {
        for (int i = 0; a.values != null && i < a.values.size(); i += 2) {
            if (a.values.get(i).equals(name)) {
                return (T) a.values.get(i + 1);
            }
        }
        return fallback;
    }

    private static void openSoundEngine() {
        alDevice = ALC10.alcOpenDevice((ByteBuffer) null);
        if (alDevice == 0) {
            throw new IllegalStateException("No OpenAL device (set ALSOFT_DRIVERS=null without a sound card)");
        }
        ALCCapabilities caps = ALC.createCapabilities(alDevice);
        alContext = ALC10.alcCreateContext(alDevice, (IntBuffer) null);
        ALC10.alcMakeContextCurrent(alContext);
        AL.createCapabilities(caps);
    }

    private static void closeSoundEngine() {
        if (alDevice == 0) {
            return;
        }
        ALC10.alcMakeContextCurrent(0);
        ALC10.alcDestroyContext(alContext);
        ALC10.alcCloseDevice(alDevice);
        alContext = 0;
        alDevice = 0;
    }

    /** F3+T: closes the context and device, opens new ones, posts SoundEngineLoadEvent on the mod bus. */
    public static void reloadSoundEngine() {
        closeSoundEngine();
        openSoundEngine();
        modBus.post(new SoundEngineLoadEvent());
    }

    /** One client tick (1/20 s). */
    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        mc.runTasks();
        if (mc.screen != null) {
            mc.screen.tick();
        }
        // ClientTickEvent.Pre is never posted here, though NeoForge posts it before each tick.
        gameBus.post(new ClientTickEvent.Post());
    }

    /** One frame, WIDTH x HEIGHT pixels. */
    public static BufferedImage render() {
        Minecraft mc = Minecraft.getInstance();
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_ARGB);
        Graphics g2 = image.getGraphics();
        // A world is shown as plain sky; outside one the background is black.
        g2.setColor(mc.level != null ? new java.awt.Color(0x7BA4D9) : java.awt.Color.BLACK);
        g2.fillRect(0, 0, WIDTH, HEIGHT);
        g2.dispose();
        GuiGraphics g = new GuiGraphics(image, GUI_SCALE);
        int mx = (int) mouseX;
        int my = (int) mouseY;
        if (mc.level != null) {
            // RenderGuiEvent.Pre, which NeoForge posts first and which can cancel the HUD, is
            // never posted here.
            gameBus.post(new RenderGuiEvent.Post(g));
        }
        Screen screen = mc.screen;
        if (screen != null) {
            screen.renderWithTooltip(g, mx, my, 0f);
            // ScreenEvent.Render.Pre is never posted here, unlike NeoForge, which posts it before
            // the screen draws.
            gameBus.post(new ScreenEvent.Render.Post(screen, g));
        }
        return image;
    }

    public static void mouseMove(double x, double y) {
        mouseX = x;
        mouseY = y;
    }

    public static void mousePress(double x, double y, int button) {
        mouseMove(x, y);
        Screen screen = Minecraft.getInstance().screen;
        if (screen == null) {
            if (Minecraft.getInstance().level != null) {
                // No InputEvent.MouseButton events are posted here; NeoForge posts Pre and Post
                // for each press and release.
                keyMappings.stream().filter(km -> km.matchesMouse(button)).forEach(KeyMapping::click);
            }
            return;
        }
        if (!cancelled(new ScreenEvent.MouseButtonPressed.Pre(screen, x, y, button))) {
            // ScreenEvent.MouseButtonPressed.Post never follows here; NeoForge posts it after the
            // screen handles the click.
            screen.mouseClicked(x, y, button);
        }
    }

    public static void mouseDrag(double x, double y, int button, double dx, double dy) {
        mouseMove(x, y);
        Screen screen = Minecraft.getInstance().screen;
        if (screen != null && !cancelled(new ScreenEvent.MouseDragged.Pre(screen, x, y))) {
            // MouseDragged.Post is never posted here; NeoForge posts it after the screen.
            screen.mouseDragged(x, y, button, dx, dy);
        }
    }

    public static void mouseRelease(double x, double y, int button) {
        mouseMove(x, y);
        Screen screen = Minecraft.getInstance().screen;
        if (screen != null && !cancelled(new ScreenEvent.MouseButtonReleased.Pre(screen, x, y))) {
            // MouseButtonReleased.Post is never posted here, unlike NeoForge.
            screen.mouseReleased(x, y, button);
        }
    }

    /** Wheel; positive dy scrolls up. */
    public static void scroll(double x, double y, double dy) {
        mouseMove(x, y);
        Screen screen = Minecraft.getInstance().screen;
        if (screen != null) {
            // No ScreenEvent.MouseScrolled or InputEvent.MouseScrollingEvent is posted here, and
            // with no screen Minecraft would scroll the hotbar.
            screen.mouseScrolled(x, y, 0, dy);
        }
    }

    public static void keyPress(int key, int scan, int mods) {
        key(key, scan, InputConstants.PRESS, mods);
    }

    public static void keyRepeat(int key, int scan, int mods) {
        key(key, scan, InputConstants.REPEAT, mods);
    }

    public static void keyRelease(int key, int scan, int mods) {
        key(key, scan, InputConstants.RELEASE, mods);
    }

    private static void key(int key, int scan, int action, int mods) {
        Minecraft mc = Minecraft.getInstance();
        Screen screen = mc.screen;
        if (key == KEY_F3) {
            f3Down = action != InputConstants.RELEASE;
        }
        if (action == InputConstants.PRESS && key == KEY_T && f3Down) {
            // Minecraft's F3+T reloads all resource packs, restarting the sound engine as part of
            // that.
            reloadSoundEngine();
        } else if (screen != null) {
            if (action == InputConstants.RELEASE) {
                // ScreenEvent.KeyReleased.Pre is not posted here, so no listener can cancel a
                // release as under NeoForge.
                screen.keyReleased(key, scan, mods);
            } else if (!cancelled(new ScreenEvent.KeyPressed.Pre(screen, key, scan))) {
                // KeyPressed.Post is never posted here, unlike NeoForge.
                screen.keyPressed(key, scan, mods);
            }
        } else if (mc.level != null && action == InputConstants.PRESS) {
            if (key == KEY_ESCAPE) {
                mc.pauseGame();
            } else {
                keyMappings.stream().filter(km -> km.matches(key, scan)).forEach(KeyMapping::click);
            }
        }
        gameBus.post(new InputEvent.Key(key, scan, action, mods));
    }

    /** A typed character, given to the screen's charTyped. */
    public static void type(char c) {
        Screen screen = Minecraft.getInstance().screen;
        if (screen != null) {
            // ScreenEvent.CharacterTyped.Pre and Post are not posted, and the modifiers are always
            // 0, unlike GLFW input.
            screen.charTyped(c, 0);
        }
    }

    private static boolean cancelled(ICancellableEvent event) {
        gameBus.post((net.neoforged.bus.api.Event) event);
        return event.isCanceled();
    }

    /** Enters a (stand-in) world with no screen open, as Singleplayer does. */
    public static void enterWorld() {
        Minecraft mc = Minecraft.getInstance();
        mc.level = new ClientLevel();
        mc.setScreen(null);
    }

    /** Stops the client and closes the sound engine; the JVM's exit runs the mod's shutdown hooks. */
    public static void shutdown() {
        Minecraft.getInstance().stop();
        closeSoundEngine();
    }

    public static IEventBus modBus() {
        return modBus;
    }

    public static IEventBus gameBus() {
        return gameBus;
    }

    public static ModContainer modContainer() {
        return container;
    }

    /** The mod's config screen factory, or null if it registered none. */
    public static IConfigScreenFactory configScreenFactory() {
        return container == null ? null : container.getCustomExtension(IConfigScreenFactory.class).orElse(null);
    }

    /** The key mappings registered through RegisterKeyMappingsEvent. */
    public static List<KeyMapping> keyMappings() {
        return keyMappings;
    }

    /** Window mode: --gameDir DIR (default .), plus the launcher's arguments the mod reads itself. */
    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of(".");
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--gameDir")) {
                gameDir = Path.of(args[i + 1]);
            }
        }
        boot(gameDir, args);
        Queue<Runnable> input = new ConcurrentLinkedQueue<>();
        GameWindow frame = new GameWindow(input);
        SwingUtilities.invokeAndWait(frame::open);
        long nextTick = System.nanoTime();
        while (Minecraft.getInstance().isRunning()) {
            Runnable r;
            while ((r = input.poll()) != null) {
                r.run();
            }
            while (System.nanoTime() >= nextTick) {
                tick();
                nextTick += 50_000_000L;
            }
            frame.show(render());
            Thread.sleep(15);
        }
        shutdown();
        System.exit(0);
    }

    /** The window: shows frames, turns AWT input into client input on the client thread. */
    private static final class GameWindow extends JPanel {
        private final Queue<Runnable> input;
        private final Set<Integer> down = new HashSet<>();
        private volatile BufferedImage image;
        private double lastX;
        private double lastY;

        GameWindow(Queue<Runnable> input) {
            this.input = input;
            setPreferredSize(new Dimension(StandinClient.WIDTH, StandinClient.HEIGHT));
            setFocusable(true);
            setFocusTraversalKeysEnabled(false);
        }

        void open() {
            JFrame window = new JFrame("Minecraft 1.21.1 (stand-in)");
            window.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            window.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    Minecraft.getInstance().stop();
                }
            });
            MouseAdapter mouse = new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    double x = gx(e.getX()), y = gx(e.getY());
                    int b = button(e);
                    lastX = x;
                    lastY = y;
                    input.add(() -> StandinClient.mousePress(x, y, b));
                }

                @Override
                public void mouseReleased(MouseEvent e) {
                    double x = gx(e.getX()), y = gx(e.getY());
                    int b = button(e);
                    input.add(() -> StandinClient.mouseRelease(x, y, b));
                }

                @Override
                public void mouseDragged(MouseEvent e) {
                    double x = gx(e.getX()), y = gx(e.getY());
                    double dx = x - lastX, dy = y - lastY;
                    lastX = x;
                    lastY = y;
                    int b = SwingUtilities.isRightMouseButton(e) ? 1 : SwingUtilities.isMiddleMouseButton(e) ? 2 : 0;
                    input.add(() -> StandinClient.mouseDrag(x, y, b, dx, dy));
                }

                @Override
                public void mouseMoved(MouseEvent e) {
                    double x = gx(e.getX()), y = gx(e.getY());
                    input.add(() -> StandinClient.mouseMove(x, y));
                }

                @Override
                public void mouseWheelMoved(MouseWheelEvent e) {
                    double x = gx(e.getX()), y = gx(e.getY()), d = -e.getPreciseWheelRotation();
                    input.add(() -> StandinClient.scroll(x, y, d));
                }
            };
            addMouseListener(mouse);
            addMouseMotionListener(mouse);
            addMouseWheelListener(mouse);
            addKeyListener(new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent e) {
                    int key = glfwKey(e.getKeyCode()), mods = mods(e);
                    boolean repeat = !down.add(key);
                    // The scan code is always 0 here, unlike GLFW, which reports the physical
                    // key's scan code.
                    input.add(() -> StandinClient.key(key, 0, repeat ? InputConstants.REPEAT : InputConstants.PRESS, mods));
                }

                @Override
                public void keyReleased(KeyEvent e) {
                    int key = glfwKey(e.getKeyCode()), mods = mods(e);
                    down.remove(key);
                    input.add(() -> StandinClient.keyRelease(key, 0, mods));
                }

                @Override
                public void keyTyped(KeyEvent e) {
                    char c = e.getKeyChar();
                    if (c >= 32 && c != 127 && c != KeyEvent.CHAR_UNDEFINED) {
                        input.add(() -> StandinClient.type(c));
                    }
                }
            });
            window.setResizable(false);
            window.add(this);
            window.pack();
            window.setLocationRelativeTo(null);
            window.setVisible(true);
            requestFocusInWindow();
        }

        void show(BufferedImage frame) {
            image = frame;
            repaint();
        }

        @Override
        protected void paintComponent(Graphics g) {
            if (image != null) {
                g.drawImage(image, 0, 0, null);
            }
        }

        private static double gx(int px) {
            return px / (double) GUI_SCALE;
        }

        private static int button(MouseEvent e) {
            return switch (e.getButton()) {
                case MouseEvent.BUTTON3 -> 1;
                case MouseEvent.BUTTON2 -> 2;
                default -> 0;
            };
        }

        private static int mods(KeyEvent e) {
            // GLFW's Super, Caps Lock and Num Lock bits are never set here.
            return (e.isShiftDown() ? 1 : 0) | (e.isControlDown() ? 2 : 0) | (e.isAltDown() ? 4 : 0);
        }

        /** AWT key code to GLFW key code (letters, digits and space are the same in both). */
        private static int glfwKey(int vk) {
            if (vk >= KeyEvent.VK_F1 && vk <= KeyEvent.VK_F12) {
                return 290 + vk - KeyEvent.VK_F1;
            }
            return switch (vk) {
                case KeyEvent.VK_ESCAPE -> 256;
                case KeyEvent.VK_ENTER -> 257;
                case KeyEvent.VK_TAB -> 258;
                case KeyEvent.VK_BACK_SPACE -> 259;
                case KeyEvent.VK_INSERT -> 260;
                case KeyEvent.VK_DELETE -> 261;
                case KeyEvent.VK_RIGHT -> 262;
                case KeyEvent.VK_LEFT -> 263;
                case KeyEvent.VK_DOWN -> 264;
                case KeyEvent.VK_UP -> 265;
                case KeyEvent.VK_PAGE_UP -> 266;
                case KeyEvent.VK_PAGE_DOWN -> 267;
                case KeyEvent.VK_HOME -> 268;
                case KeyEvent.VK_END -> 269;
                case KeyEvent.VK_SHIFT -> 340;
                case KeyEvent.VK_CONTROL -> 341;
                case KeyEvent.VK_ALT -> 342;
                case KeyEvent.VK_BACK_QUOTE, KeyEvent.VK_DEAD_GRAVE -> 96;
                case KeyEvent.VK_QUOTE -> 39;
                case KeyEvent.VK_UNDEFINED -> -1;
                default -> vk;
            };
        }
    }
}
