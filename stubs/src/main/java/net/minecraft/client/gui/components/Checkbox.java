// Stand-in for Minecraft 1.20.1 (net.minecraft.client), not Minecraft itself: a check box toggled by a press.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class Checkbox extends AbstractWidget {
    private boolean selected;

    public Checkbox(int x, int y, int width, int height, Component message, boolean selected) {
        super(x, y, width, height, message);
        this.selected = selected;
    }

    /** selected */
    public boolean m_93840_() {
        return selected;
    }

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        selected = !selected;
    }

    @Override
    protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.m_280614_(font(), m_6035_(), x + 24, y + (height - 8) / 2, 0xE0E0E0, true);
        // Minecraft draws a box texture here; this stub records the text [x] or [ ] instead.
        g.m_280056_(font(), selected ? "[x]" : "[ ]", x, y + (height - 8) / 2, 0xFFFFFF, false);
    }
}
