// Stand-in for NeoForge 21.1's class of this name (only what the mod calls); not the real thing.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.nio.file.Path;

import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.common.ModConfigSpec;

/** A mod's config of one type, backed by a toml file that the spec corrects and saves on load. */
public class ModConfig {
    private final Type type;
    private final ModConfigSpec spec;
    private final ModContainer container;
    private final CommentedFileConfig data;

    public ModConfig(Type type, ModConfigSpec spec, ModContainer container, Path file) {
        this.type = type;
        this.spec = spec;
        this.container = container;
        this.data = CommentedFileConfig.builder(file).sync().preserveInsertionOrder().build();
        data.load();
        spec.acceptConfig(data);
    }

    public Type getType() {
        return type;
    }

    public ModConfigSpec getSpec() {
        return spec;
    }

    public ModContainer getModContainer() {
        return container;
    }

    public enum Type {
        COMMON, CLIENT, SERVER, STARTUP
    }
}
