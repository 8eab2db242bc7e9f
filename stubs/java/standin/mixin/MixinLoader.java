// Part of the stand-in client (applies the mod's mixins as the mod loader would); not NeoForge code.
package standin.mixin;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.bytebuddy.agent.ByteBuddyAgent;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InnerClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.Config;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Applies mixin configs to the classes loaded afterwards, with the real Mixin library: a
 * {@link ClassFileTransformer} on the running JVM hands every loaded class to Mixin.
 * Must run before any target class (or anything that loads one) is loaded.
 */
public final class MixinLoader {

    /** Classes never handed to Mixin: the JDK's, Mixin's own and the libraries it runs on. */
    private static final String[] SKIP = {
        "java/", "javax/", "jdk/", "sun/", "com/sun/", "org/spongepowered/", "org/objectweb/asm/",
        "net/bytebuddy/", "com/google/", "standin/mixin/"
    };

    private static IMixinTransformer transformer;
    /** Classes Mixin generates (a mixin's anonymous classes copied for each target), once each. */
    private static final Set<String> generated = ConcurrentHashMap.newKeySet();
    private static Method defineClass;

    private MixinLoader() { }

    /** Applies the named mixin configs (resources of the context class loader). Runs once. */
    public static synchronized void apply(String... mixinConfigNames) {
        // Only the first call takes effect, so configs named in any later call are never added; a
        // mod loader instead gathers every mod's configs before the game's classes load.
        if (transformer != null) return;
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl != null) StandinMixinService.loader = cl;
        Instrumentation inst = ByteBuddyAgent.install();
        try {
            // Classes Mixin generates are defined straight into the loader of their target
            inst.redefineModule(Object.class.getModule(), Set.of(), Map.of(),
                    Map.of("java.lang", Set.of(MixinLoader.class.getModule())), Set.of(), Map.of());
            defineClass = ClassLoader.class.getDeclaredMethod("defineClass",
                    String.class, byte[].class, int.class, int.class, ProtectionDomain.class);
            defineClass.setAccessible(true);

            MixinBootstrap.init();
            for (String name : mixinConfigNames) Mixins.addConfiguration(name);
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
            gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Mixin could not be started", e);
        }
        if (StandinMixinService.transformerFactory == null)
            throw new IllegalStateException("Mixin did not offer its transformer factory");
        transformer = StandinMixinService.transformerFactory.createTransformer();
        checkNoTargetLoaded(inst);
        inst.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined,
                                    ProtectionDomain domain, byte[] bytes) {
                boolean jdk = loader == null || loader == ClassLoader.getPlatformClassLoader();
                return jdk || name == null || redefined != null || skipped(name)
                        ? null : MixinLoader.transform(loader, name, domain, bytes);
            }
        });
    }

    /**
     * A target loaded before this point would silently stay without its mixins (for instance one
     * the verifier loaded while linking the class that calls apply), so that is an error.
     */
    private static void checkNoTargetLoaded(Instrumentation inst) {
        List<Config> configs = new ArrayList<>(Mixins.getConfigs());
        try (InputStream in = MixinLoader.class.getResourceAsStream("MixinLoader.class")) {
            // Transforming any class makes Mixin take up its configs, which gives their targets
            transformer.transformClassBytes(MixinLoader.class.getName(), MixinLoader.class.getName(), in.readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Set<String> targets = new HashSet<>();
        for (Config config : configs) targets.addAll(config.getConfig().getTargets());
        for (Class<?> c : inst.getAllLoadedClasses())
            if (targets.contains(c.getName()))
                throw new IllegalStateException(c.getName() + " was loaded before MixinLoader.apply, so its mixins cannot apply");
    }

    private static boolean skipped(String name) {
        for (String prefix : SKIP) if (name.startsWith(prefix)) return true;
        return generated.contains(name);
    }

    private static byte[] transform(ClassLoader loader, String name, ProtectionDomain domain, byte[] bytes) {
        try {
            byte[] out = transformer.transformClassBytes(name.replace('/', '.'), name.replace('/', '.'), bytes);
            if (out == null || out == bytes) return null;
            defineGenerated(loader, domain, out);
            return out;
        } catch (Throwable t) {
            // The JVM drops what a transformer throws and loads the class unchanged: say so loudly
            System.err.println("[Mixin] transforming " + name + " failed; it loads without its mixins");
            t.printStackTrace();
            // Returning null lets the class load without its mixins. Under a mod loader, a failed
            // mixin application stops that class from loading instead.
            return null;
        }
    }

    /**
     * A mixin's anonymous classes become new classes named after the target, which no class file
     * backs. Mixin makes them on request; they are defined here as soon as the target refers to them.
     */
    private static void defineGenerated(ClassLoader loader, ProtectionDomain domain, byte[] target)
            throws ReflectiveOperationException {
        ClassNode node = new ClassNode();
        new ClassReader(target).accept(node, ClassReader.SKIP_CODE);
        List<String> names = new ArrayList<>();
        for (InnerClassNode inner : node.innerClasses) names.add(inner.name);
        if (node.nestMembers != null) names.addAll(node.nestMembers);
        for (String inner : names) {
            if (generated.contains(inner) || loader.getResource(inner + ".class") != null) continue;
            byte[] b = transformer.generateClass(MixinEnvironment.getCurrentEnvironment(), inner.replace('/', '.'));
            if (b == null || !generated.add(inner)) continue;
            defineClass.invoke(loader, inner.replace('/', '.'), b, 0, b.length, domain);
        }
    }
}
