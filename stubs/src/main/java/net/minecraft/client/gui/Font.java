// Stand-in for Minecraft 1.20.1 (net.minecraft.client), not Minecraft itself: text metrics (6 px a char).
package net.minecraft.client.gui;

public class Font {
    /** width */
    public int m_92895_(String text) {
        return text.codePointCount(0, text.length()) * 6;
    }
}
