// Stand-in for NeoForge 21.1's class of this name (only what the mod calls); not the real thing.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.nio.file.Path;

import net.neoforged.neoforge.common.ModConfigSpec;

/** A mod's config of one type, backed by a toml file that the spec corrects and saves on load. */
public class ModConfig {
    private final ModConfigSpec spec;
    private final CommentedFileConfig data;

    public ModConfig(ModConfigSpec spec, Path file) {
        this.spec = spec;
        this.data = CommentedFileConfig.builder(file).sync().preserveInsertionOrder().build();
        // The file is read here in the constructor; NeoForge loads it through its config tracker.
        data.load();
        spec.acceptConfig(data);
    }

    public ModConfigSpec getSpec() {
        return spec;
    }

    public enum Type {
        COMMON, CLIENT, SERVER, STARTUP
    }
}
