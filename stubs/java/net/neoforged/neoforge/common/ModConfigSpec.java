// Stand-in for NeoForge 21.1's class of this name (only what the mod calls); not the real thing.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.FileConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** A list of typed config values with defaults and validators, bound to a loaded toml file. */
public class ModConfigSpec {
    private final List<ConfigValue<?>> values;
    private CommentedConfig config;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
        values.forEach(v -> v.spec = this);
    }

    /** Binds the loaded file: missing or invalid values get their defaults, comments are set, the file is saved. */
    public void acceptConfig(CommentedConfig loaded) {
        for (ConfigValue<?> v : values) {
            Object raw = loaded.get(v.path);
            // Keys that the spec does not define stay in the file; NeoForge's correction removes
            // them.
            if (raw == null || !v.validator.test(raw)) {
                loaded.set(v.path, v.stored(v.defaultValue));
            }
            if (v.comment != null) {
                loaded.setComment(v.path, v.comment);
            }
        }
        this.config = loaded;
        if (loaded instanceof FileConfig file) {
            // The file is saved on every load here; NeoForge writes it back only when a value had
            // to be corrected.
            file.save();
        }
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(path, defaultValue));
        }

        public <T> ConfigValue<T> define(String path, T defaultValue, Predicate<Object> validator) {
            return add(new ConfigValue<>(path, defaultValue, validator));
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue) {
            return add(new EnumValue<>(path, defaultValue));
        }

        private <C extends ConfigValue<?>> C add(C value) {
            value.comment = comment;
            comment = null;
            values.add(value);
            return value;
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(List.copyOf(values));
        }
    }

    public static class ConfigValue<T> {
        final String path;
        final T defaultValue;
        final Predicate<Object> validator;
        String comment;
        ModConfigSpec spec;

        ConfigValue(String path, T defaultValue, Predicate<Object> validator) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.validator = validator;
        }

        /** The current value; throws before the config has been loaded, as NeoForge does. */
        public T get() {
            if (spec == null || spec.config == null) {
                throw new IllegalStateException("Cannot get config value before config is loaded: " + path);
            }
            // The value is read from the config on each call; NeoForge caches it until the config
            // reloads.
            Object raw = spec.config.get(path);
            return raw == null ? defaultValue : convert(raw);
        }

        /** Changes the value in memory; the file is written when the config is saved. */
        public void set(T value) {
            if (spec == null || spec.config == null) {
                throw new IllegalStateException("Cannot set config value before config is loaded: " + path);
            }
            spec.config.set(path, stored(value));
        }

        @SuppressWarnings("unchecked")
        T convert(Object raw) {
            return (T) raw;
        }

        Object stored(Object value) {
            return value;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, boolean defaultValue) {
            super(path, defaultValue, o -> o instanceof Boolean);
        }
    }

    public static class EnumValue<V extends Enum<V>> extends ConfigValue<V> {
        EnumValue(String path, V defaultValue) {
            super(path, defaultValue, o -> defaultValue.getDeclaringClass().isInstance(o) || o instanceof String s && isConstant(defaultValue, s));
        }

        private static boolean isConstant(Enum<?> sample, String name) {
            for (Object c : sample.getDeclaringClass().getEnumConstants()) {
                // This is an exact, case-sensitive match; NeoForge's defineEnum accepts names in
                // any case by default.
                if (((Enum<?>) c).name().equals(name)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        V convert(Object raw) {
            return raw instanceof String s ? Enum.valueOf(defaultValue.getDeclaringClass(), s) : super.convert(raw);
        }

        @Override
        Object stored(Object value) {
            return ((Enum<?>) value).name();
        }
    }
}
