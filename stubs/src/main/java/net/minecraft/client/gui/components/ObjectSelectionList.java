// Stand-in for Minecraft 1.20.1 (net.minecraft.client), not Minecraft itself: a scrolling list of clickable entries.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public abstract class ObjectSelectionList<E extends ObjectSelectionList.Entry<E>> implements Renderable, GuiEventListener {
    private static final int ROW_WIDTH = 220;
    private final int width, y0, y1, itemHeight;
    private final List<E> entries = new ArrayList<>();
    private double scroll;

    public ObjectSelectionList(Minecraft mc, int width, int height, int y0, int y1, int itemHeight) {
        this.width = width;
        this.y0 = y0;
        this.y1 = y1;
        this.itemHeight = itemHeight;
    }

    /** addEntry */
    protected int m_7085_(E entry) {
        entries.add(entry);
        return entries.size() - 1;
    }

    /** children */
    public List<E> m_6702_() {
        return Collections.unmodifiableList(entries);
    }

    /** setScrollAmount, clamped to the list. */
    public void m_93410_(double amount) {
        double max = Math.max(0, entries.size() * itemHeight - (y1 - y0 - 4));
        scroll = Math.max(0, Math.min(max, amount));
    }

    /** The console's click on row i: scrolls it into view, then clicks its middle. */
    public boolean clickRow(int i) {
        // Not a Minecraft method: it scrolls so row i's bottom meets the list's bottom (itemHeight
        // 20, y0 32, y1 232: row 12 asks 260 - 196 = 64), then clicks the row's centre.
        m_93410_((i + 1) * itemHeight - (y1 - y0 - 4));
        return m_6375_(rowLeft() + ROW_WIDTH / 2.0, rowTop(i) + itemHeight / 2.0, 0);
    }

    /** Top edge of row i on screen (4 px padding, minus the scroll). */
    private int rowTop(int i) {
        return y0 + 4 + i * itemHeight - (int) scroll;
    }

    private int rowLeft() {
        return width / 2 - ROW_WIDTH / 2 + 2;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (mouseY < y0 || mouseY >= y1) {
            return false;
        }
        int i = (int) Math.floor((mouseY - y0 - 4 + scroll) / itemHeight);
        if (i < 0 || i >= entries.size() || mouseX < rowLeft() || mouseX >= rowLeft() + ROW_WIDTH) {
            return false;
        }
        return entries.get(i).m_6375_(mouseX, mouseY, button);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        for (int i = 0; i < entries.size(); i++) {
            int top = rowTop(i);
            // Rows only partly inside the list are skipped whole; Minecraft draws them, cut off at
            // the list's edges.
            if (top < y0 || top + itemHeight > y1) {
                continue; // scrolled out of view
            }
            boolean over = mouseY >= top && mouseY < top + itemHeight
                    && mouseX >= rowLeft() && mouseX < rowLeft() + ROW_WIDTH;
            entries.get(i).m_6311_(g, i, top, rowLeft(), ROW_WIDTH - 4, itemHeight - 4, mouseX, mouseY,
                    over, partialTick);
        }
    }

    public abstract static class Entry<E extends Entry<E>> implements GuiEventListener {
        /** render */
        public abstract void m_6311_(GuiGraphics g, int index, int top, int left, int width, int height,
                int mouseX, int mouseY, boolean isMouseOver, float partialTick);

        /** getNarration */
        public abstract Component m_142172_();
    }
}
