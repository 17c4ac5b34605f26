// Stand-in for BlockUI (com.ldtteam.blockui), not BlockUI itself: the vanilla screen showing a BlockUI window.
package com.ldtteam.blockui;

import com.ldtteam.blockui.views.BOWindow;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class BOScreen extends net.minecraft.client.gui.screens.Screen {
    private final BOWindow window;
    private boolean opened;

    public BOScreen(BOWindow window) {
        super(Component.m_237113_(String.valueOf(window.getXmlResourceLocation())));
        this.window = window;
    }

    public BOWindow getWindow() {
        return window;
    }

    @Override
    protected void m_7856_() {
        if (!opened) {
            opened = true;
            window.onOpened();
        }
    }

    @Override
    public void m_86600_() {
        window.onUpdate();
    }

    /** Keys go to the focused pane first, else to the window (Escape closes it). */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        Pane f = Pane.getFocus();
        char ch = keyCode == 257 || keyCode == 335 ? '\r' : 0;
        if (keyCode != 256 && f != null && f.isEnabled() && f.onKeyTyped(ch, keyCode)) {
            return true;
        }
        return window.onUnhandledKeyTyped(keyCode, scanCode);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        window.draw(g, (f_96543_ - window.getWidth()) / 2, (f_96544_ - window.getHeight()) / 2);
    }

    @Override
    public void m_7379_() {
        window.close();
    }

    @Override
    public void m_7861_() {
        Pane.clearFocus();
        window.onClosed();
    }
}
