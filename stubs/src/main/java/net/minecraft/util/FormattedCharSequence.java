// Stand-in for Minecraft 1.20.1 (net.minecraft), not Minecraft itself: styled text run, readable back via text().
package net.minecraft.util;

import net.minecraft.network.chat.Style;

public interface FormattedCharSequence {
    String text();

    /** forward */
    static FormattedCharSequence m_13714_(String text, Style style) {
        return () -> text;
    }
}
