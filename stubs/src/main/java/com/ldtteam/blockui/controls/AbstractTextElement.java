// Stand-in for BlockUI (com.ldtteam.blockui), not BlockUI itself: a pane showing a text.
package com.ldtteam.blockui.controls;

import com.ldtteam.blockui.Pane;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractTextElement extends Pane {
    protected Component text = Component.m_237119_();
    protected int textColor = 0x000000;

    public void setText(Component text) {
        this.text = text;
    }

    public String getTextAsString() {
        return text.getString();
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    /**
     * Ignored here, so text always draws on one line; BlockUI wraps text when this is set.
     */
    public void setTextWrap(boolean wrap) {
    }

    @Override
    public void draw(GuiGraphics g, int ox, int oy) {
        String s = text.getString();
        if (!s.isEmpty()) {
            g.m_280056_(Minecraft.m_91087_().f_91062_, s, ox + x, oy + y, textColor, false);
        }
    }
}
