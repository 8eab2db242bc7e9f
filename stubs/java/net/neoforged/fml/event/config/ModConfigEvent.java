// Stand-in for NeoForge 21.1's class of this name (only what the mod calls); not the real thing.
package net.neoforged.fml.event.config;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;

/** Posted on the mod bus around a config's life. */
public abstract class ModConfigEvent extends Event implements IModBusEvent {
    private final ModConfig config;

    protected ModConfigEvent(ModConfig config) {
        this.config = config;
    }

    public ModConfig getConfig() {
        return config;
    }

    /** The config file has been read (and corrected) for the first time. */
    public static class Loading extends ModConfigEvent {
        /**
         * Only Loading exists here; NeoForge also posts Reloading and Unloading.
         */
        public Loading(ModConfig config) {
            super(config);
        }
    }
}
