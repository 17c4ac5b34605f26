// Stand-in for Minecraft 1.20.1 (net.minecraft.client), not Minecraft itself: a one-line text field.
package net.minecraft.client.gui.components;

import java.util.function.BiFunction;
import java.util.function.Predicate;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private Predicate<String> filter = s -> s != null;
    private BiFunction<String, Integer, FormattedCharSequence> formatter =
            (s, cursor) -> FormattedCharSequence.m_13714_(s, Style.f_131099_);

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    /** getValue */
    public String m_94155_() {
        return value;
    }

    /** setValue: refused unless the filter accepts it; cut at the max length. */
    public void m_94144_(String text) {
        if (filter.test(text)) {
            value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        }
    }

    /** setMaxLength */
    public void m_94199_(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
        }
    }

    /** setFilter */
    public void m_94153_(Predicate<String> filter) {
        this.filter = filter;
    }

    /** setFormatter */
    public void m_94149_(BiFunction<String, Integer, FormattedCharSequence> formatter) {
        this.formatter = formatter;
    }

    /** Draws the formatter's output of the value, not the value itself. */
    @Override
    protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Draws the whole formatted value with no cursor or scrolling, and passes the value's
        // length as the formatter's position; Minecraft draws only the visible slice, passing its
        // scroll offset, with a cursor.
        String shown = formatter.apply(value, value.length()).text();
        g.m_280056_(font, shown, x + 4, y + (height - 8) / 2, f_93623_ ? 0xE0E0E0 : 0x707070, true);
    }
}
