// Stand-in for BlockUI (com.ldtteam.blockui), not BlockUI itself: a text input field taking typed keys.
package com.ldtteam.blockui.controls;

import com.ldtteam.blockui.Pane;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

public class TextFieldVanilla extends Pane {
    private String text = "";
    private int maxLength = 32;
    private int textColor = 0xE0E0E0;
    private boolean background = true;

    public String getText() {
        return text;
    }

    /** Cut at the max length, as typing would be. */
    public void setText(String text) {
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
    }

    public void setMaxTextLength(int length) {
        maxLength = length;
        setText(text);
    }

    public void setBackgroundEnabled(boolean enabled) {
        background = enabled;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    /** Printable chars are inserted, Backspace (259) deletes; other keys are not handled here. */
    @Override
    public boolean onKeyTyped(char ch, int key) {
        if (key == 259) {
            text = text.isEmpty() ? text : text.substring(0, text.length() - 1);
            return true;
        }
        if (ch >= ' ' && ch != 127) {
            setText(text + ch);
            return true;
        }
        return false;
    }

    @Override
    public void draw(GuiGraphics g, int ox, int oy) {
        g.m_280056_(Minecraft.m_91087_().f_91062_, (background ? "[" : "") + text + (background ? "]" : ""),
                ox + x, oy + y, enabled ? textColor : 0x707070, false);
    }
}
