// Stand-in for Minecraft 1.20.1 (net.minecraft.client), not Minecraft itself: the game menu opened by Escape.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    /**
     * The flag is ignored and the menu is always built; Minecraft builds no buttons when it is
     * false.
     */
    public PauseScreen(boolean showPauseMenu) {
        super(Component.m_237115_("menu.game"));
    }

    /** Vanilla's rows (24 px apart); only "back to game" works here, the console quits with :quit. */
    @Override
    protected void m_7856_() {
        int x = f_96543_ / 2 - 102, y = f_96544_ / 4 + 8;
        m_142416_(Button.m_253074_(Component.m_237115_("menu.returnToGame"), b -> f_96541_.m_91152_(null))
                .m_252987_(x, y, 204, 20).m_253136_());
        Button options = m_142416_(Button.m_253074_(Component.m_237115_("menu.options"), b -> { })
                .m_252987_(x, y + 72, 98, 20).m_253136_());
        Button lan = m_142416_(Button.m_253074_(Component.m_237115_("menu.shareToLan"), b -> { })
                .m_252987_(x + 106, y + 72, 98, 20).m_253136_());
        Button quit = m_142416_(Button.m_253074_(Component.m_237115_("menu.returnToMenu"), b -> { })
                .m_252987_(x, y + 96, 204, 20).m_253136_());
        options.f_93623_ = lan.f_93623_ = quit.f_93623_ = false;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        g.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 40, 0xFFFFFF);
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }
}
