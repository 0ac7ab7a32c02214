// Stand-in for NeoForge 21.1.
package net.neoforged.neoforge.common;

import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** Each value holds its default until set. */
public class ModConfigSpec {
    public static class Builder {
        public Builder comment(String... comment) { return this; }
        public ConfigValue<Boolean> define(String path, boolean defaultValue) { return new ConfigValue<>(defaultValue); }
        /**
         * Ignores min and max; nothing is range-checked here.
         */
        public ConfigValue<Double> defineInRange(String path, double defaultValue, double min, double max) { return new ConfigValue<>(defaultValue); }
        public ModConfigSpec build() { return new ModConfigSpec(); }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, List<? extends T> defaultValue,
            Supplier<T> newElementSupplier, Predicate<Object> elementValidator) {
            return new ConfigValue<>(defaultValue);
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private T value;

        ConfigValue(T defaultValue) { value = defaultValue; }

        /**
         * Gives the value even before a config loads; NeoForge throws then.
         */
        public T get() { return value; }
        public void set(T value) { this.value = value; }
    }
}
