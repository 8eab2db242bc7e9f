// Stand-in for NeoForge 21.1's class of this name (only what the mod calls); not the real thing.
package net.neoforged.fml;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.ModConfigSpec;

/** One loaded mod: its id, its bus, its configs and extension points. */
public class ModContainer {
    private final String modId;
    private final IEventBus modBus;
    private final Map<Class<?>, Object> extensionPoints = new HashMap<>();
    private final Map<ModConfig.Type, ModConfigSpec> configs = new LinkedHashMap<>();

    public ModContainer(String modId, IEventBus modBus) {
        this.modId = modId;
        this.modBus = modBus;
    }

    /** Records a config; it is loaded after the mod's construction (see {@link #loadConfigs}). */
    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
        configs.put(type, spec);
    }

    /**
     * Loads each registered config from config/&lt;modid&gt;-&lt;type&gt;.toml (defaults filled in
     * and saved) and posts ModConfigEvent.Loading on the mod bus.
     */
    public void loadConfigs() {
        configs.forEach((type, spec) -> {
            // Every type goes to config/ here; NeoForge keeps SERVER configs in each world's
            // serverconfig folder.
            Path file = FMLPaths.CONFIGDIR.get().resolve(modId + "-" + type.name().toLowerCase() + ".toml");
            modBus.post(new ModConfigEvent.Loading(new ModConfig(spec, file)));
        });
    }

    public <T> void registerExtensionPoint(Class<T> point, T extension) {
        extensionPoints.put(point, extension);
    }

    public <T> Optional<T> getCustomExtension(Class<T> point) {
        return Optional.ofNullable(point.cast(extensionPoints.get(point)));
    }
}
