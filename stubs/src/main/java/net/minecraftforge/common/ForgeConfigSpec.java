// Stand-in for Forge 1.20.1, not Forge itself: config spec: typed values with defaults/ranges/comments over a TOML file.
package net.minecraftforge.common;

import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.mojang.logging.LogUtils;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;

public class ForgeConfigSpec {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> sectionComments;
    private CommentedFileConfig config;

    private ForgeConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> sectionComments) {
        this.values = values;
        this.sectionComments = sectionComments;
        values.forEach(v -> v.spec = this);
    }

    /**
     * Binds the loaded file (null = unbound). As in Forge, a wrong-typed value goes back to its default,
     * an out-of-range number is clamped into its range, unknown keys go, comments are rewritten; then saved.
     */
    public void acceptConfig(CommentedFileConfig file) {
        config = file;
        if (file == null) {
            return;
        }
        Map<List<String>, Object> fixed = new LinkedHashMap<>();
        boolean changed = leaves(file) != values.size();
        for (ConfigValue<?> v : values) {
            Object raw = file.get(v.path);
            Object ok = v.correct.apply(raw);
            if (!Objects.equals(ok, raw)) {
                changed = true;
                if (raw != null) {
                    LOGGER.warn("Incorrect key {} was corrected from {} to {}", String.join(".", v.path), raw, ok);
                }
            }
            changed |= !Objects.equals(file.getComment(v.path), v.comment);
            fixed.put(v.path, ok);
        }
        for (Map.Entry<List<String>, String> e : sectionComments.entrySet()) {
            changed |= !Objects.equals(file.getComment(e.getKey()), e.getValue());
        }
        if (!changed) {
            return;
        }
        file.clear();
        fixed.forEach(file::set);
        sectionComments.forEach(file::setComment);
        values.forEach(v -> file.setComment(v.path, v.comment));
        file.save();
    }

    private static int leaves(UnmodifiableConfig c) {
        int n = 0;
        for (Object v : c.valueMap().values()) {
            n += v instanceof UnmodifiableConfig sub ? leaves(sub) : 1;
        }
        return n;
    }

    /** Writes the bound file. */
    public void save() {
        Objects.requireNonNull(config, "Cannot save config value without assigned Config object present").save();
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
        private final List<String> path = new ArrayList<>();
        private String comment;

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public Builder push(String name) {
            path.add(name);
            if (comment != null) {
                sectionComments.put(List.copyOf(path), comment);
                comment = null;
            }
            return this;
        }

        public Builder pop() {
            path.remove(path.size() - 1);
            return this;
        }

        private <V extends ConfigValue<?>> V add(V v) {
            values.add(v);
            comment = null;
            return v;
        }

        private List<String> path(String name) {
            List<String> p = new ArrayList<>(path);
            p.add(name);
            return List.copyOf(p);
        }

        /** A value of the default's class, else the default. */
        public <T> ConfigValue<T> define(String name, T def) {
            return add(new ConfigValue<>(path(name), def, comment,
                    o -> o != null && def.getClass().isInstance(o) ? o : def));
        }

        public BooleanValue define(String name, boolean def) {
            return add(new BooleanValue(path(name), def, comment));
        }

        public IntValue defineInRange(String name, int def, int min, int max) {
            return add(new IntValue(path(name), def, rangeComment(min, max), range(Integer.class, def, min, max)));
        }

        public DoubleValue defineInRange(String name, double def, double min, double max) {
            return add(new DoubleValue(path(name), def, rangeComment(min, max), range(Double.class, def, min, max)));
        }

        /** A list whose every element passes the validator, else the default. */
        public <T> ConfigValue<List<? extends T>> defineList(String name, List<? extends T> def,
                                                            Predicate<Object> elementValidator) {
            // One bad element resets the whole list here, unlike Forge, which drops bad elements
            // and puts the default in place of an empty list.
            return add(new ConfigValue<>(path(name), def, comment,
                    o -> o instanceof List<?> l && l.stream().allMatch(elementValidator) ? o : def));
        }

        private String rangeComment(Object min, Object max) {
            return (comment == null ? "" : comment + "\n") + "Range: " + min + " ~ " + max;
        }

        private static <N extends Comparable<N>> UnaryOperator<Object> range(Class<N> cls, N def, N min, N max) {
            return o -> {
                if (!cls.isInstance(o)) {
                    return def;
                }
                N n = cls.cast(o);
                return n.compareTo(min) < 0 ? min : n.compareTo(max) > 0 ? max : n;
            };
        }

        public <T> Pair<T, ForgeConfigSpec> configure(Function<Builder, T> consumer) {
            T o = consumer.apply(this);
            return Pair.of(o, build());
        }

        public ForgeConfigSpec build() {
            return new ForgeConfigSpec(List.copyOf(values), new LinkedHashMap<>(sectionComments));
        }
    }

    public static class ConfigValue<T> {
        private final List<String> path;
        private final T def;
        private final String comment;
        private final UnaryOperator<Object> correct;
        private ForgeConfigSpec spec;

        ConfigValue(List<String> path, T def, String comment, UnaryOperator<Object> correct) {
            this.path = path;
            this.def = def;
            this.comment = comment;
            this.correct = correct;
        }

        /** The file's value; the default while no file is loaded. */
        @SuppressWarnings("unchecked")
        public T get() {
            // Gives the default when the value was never built into a spec, unlike Forge, which
            // throws there.
            if (spec == null || spec.config == null) {
                return def;
            }
            // Reads the file on each call, unlike Forge, which caches the value until the config
            // is reloaded.
            return (T) spec.config.get(path);
        }

        /** Sets the value in the loaded config (autosaved to its file). */
        public void set(T value) {
            Objects.requireNonNull(spec == null ? null : spec.config,
                    "Cannot set config value without assigned Config object present").set(path, value);
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean def, String comment) {
            // Only a Boolean passes here, unlike Forge, which also accepts the strings true and
            // false in any case.
            super(path, def, comment, o -> o instanceof Boolean ? o : def);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, int def, String comment, UnaryOperator<Object> correct) {
            super(path, def, comment, correct);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, double def, String comment, UnaryOperator<Object> correct) {
            super(path, def, comment, correct);
        }
    }
}
