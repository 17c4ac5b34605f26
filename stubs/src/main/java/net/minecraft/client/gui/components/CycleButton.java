// Stand-in for Minecraft 1.20.1 (net.minecraft.client), not Minecraft itself: a button stepping through values.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import net.minecraft.network.chat.Component;

public class CycleButton<T> extends AbstractWidget {
    public interface OnValueChange<T> {
        void m_168965_(CycleButton<T> button, T value);
    }

    private final Component caption;
    private final List<T> values;
    private final Function<T, Component> toText;
    private final OnValueChange<T> onChange;
    private int index;

    private CycleButton(int x, int y, int w, int h, Component caption, List<T> values, int index,
            Function<T, Component> toText, OnValueChange<T> onChange) {
        super(x, y, w, h, caption);
        this.caption = caption;
        this.values = values;
        this.index = index;
        this.toText = toText;
        this.onChange = onChange;
        updateMessage();
    }

    /** builder */
    public static <T> Builder<T> m_168894_(Function<T, Component> toText) {
        return new Builder<>(toText);
    }

    /** getValue */
    public T m_168883_() {
        return values.isEmpty() ? null : values.get(index);
    }

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        // With no values a click does nothing and getValue gives null; Minecraft's builder throws
        // rather than create such a button.
        if (values.isEmpty()) {
            return;
        }
        // Always steps forward, so with 3 values index 2 wraps to 0; Minecraft steps back when
        // Shift is held.
        index = (index + 1) % values.size();
        updateMessage();
        onChange.m_168965_(this, m_168883_());
    }

    private void updateMessage() {
        T v = m_168883_();
        m_93666_(Component.m_237113_(caption.getString() + ": ")
                .m_7220_(v == null ? Component.m_237119_() : toText.apply(v)));
    }

    public static class Builder<T> {
        private final Function<T, Component> toText;
        private final List<T> values = new ArrayList<>();
        private T initial;

        Builder(Function<T, Component> toText) {
            this.toText = toText;
        }

        /** withInitialValue */
        public Builder<T> m_168948_(T value) {
            this.initial = value;
            return this;
        }

        /** withValues */
        public Builder<T> m_232502_(Collection<T> values) {
            this.values.clear();
            this.values.addAll(values);
            return this;
        }

        /** create */
        public CycleButton<T> m_168936_(int x, int y, int w, int h, Component caption, OnValueChange<T> onChange) {
            int i = Math.max(0, values.indexOf(initial));
            return new CycleButton<>(x, y, w, h, caption, List.copyOf(values), i, toText, onChange);
        }
    }
}
