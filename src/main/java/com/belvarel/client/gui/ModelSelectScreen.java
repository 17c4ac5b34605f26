/*
 * Full-screen list for picking one model name. Clicking an entry with the left button passes its
 * name to onPick and then returns to the parent screen. Cancel, whether by button or by closing,
 * returns to the parent without calling onPick. The list is filled on each init from the models
 * list given at construction, in that list's order, and each entry draws its name, in yellow while
 * the mouse is over it.
 */
package com.belvarel.client.gui;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * 可滚动的模型选择框：列出给定的模型名，玩家点选后经回调 onPick 交给调用方。
 */
public class ModelSelectScreen extends Screen
{
    /** 父屏（点取消或选定后回退）。 */
    private final Screen parent;
    /** 列表项。 */
    private final List<String> models;
    /** 点选回调。 */
    private final Consumer<String> onPick;

    /**
     * @param parent 父屏
     * @param models 模型列表
     * @param onPick 点选回调
     */
    public ModelSelectScreen(final Screen parent, final List<String> models, final Consumer<String> onPick)
    {
        super(Component.m_237115_("belvarel.config.models.title"));
        this.parent = parent;
        this.models = models;
        this.onPick = onPick;
    }

    @Override
    protected void m_7856_()
    {
        // The list spans the full screen width with rows 20 pixels high, starting at y = 40 and
        // ending 48 pixels above the bottom, which leaves room for the cancel button.
        m_142416_(new ModelList(f_96541_, f_96543_, f_96544_, 40, f_96544_ - 48, 20, models));
        // Cancel is a 100x20 button centred horizontally, 36 pixels above the bottom edge.
        m_142416_(Button.m_253074_(Component.m_237115_("belvarel.config.cancel"), b -> m_7379_())
            .m_252987_(f_96543_ / 2 - 50, f_96544_ - 36, 100, 20)
            .m_253136_());
    }

    private void pick(final String model)
    {
        // onPick runs before the screen goes back, so if the callback opens a different screen,
        // the parent screen replaces it straight away.
        onPick.accept(model);
        m_7379_();
    }

    @Override
    public void m_88315_(final GuiGraphics g, final int mouseX, final int mouseY, final float partialTick)
    {
        // Background first, then the widgets, then the title, so the title is drawn on top,
        // centred at y = 16.
        m_280273_(g);
        super.m_88315_(g, mouseX, mouseY, partialTick);
        g.m_280653_(f_96547_, this.f_96539_, f_96543_ / 2, 16, 0xFFFFFF);
    }

    @Override
    public void m_7379_()
    {
        // Every exit goes through here and sets the parent screen.
        f_96541_.m_91152_(parent);
    }

    /** 模型列表：条目就是模型名，鼠标点选即选定并关闭。 */
    private final class ModelList extends ObjectSelectionList<ModelList.ModelEntry>
    {
        ModelList(final Minecraft mc, final int width, final int height, final int top, final int bottom,
            final int itemHeight, final List<String> models)
        {
            super(mc, width, height, top, bottom, itemHeight);
            for (final String model : models)
            {
                // One entry per model, in list order; duplicate names give duplicate entries.
                this.m_7085_(new ModelEntry(model));
            }
        }

        /** 单条模型项：渲染模型名 + 选定。 */
        final class ModelEntry extends net.minecraft.client.gui.components.ObjectSelectionList.Entry<ModelEntry>
        {
            private final String model;

            ModelEntry(final String model)
            {
                this.model = model;
            }

            @Override
            public void m_6311_(
                final GuiGraphics g, final int index, final int top, final int left, final int width,
                final int height, final int mouseX, final int mouseY, final boolean isMouseOver,
                final float partialTick)
            {
                // Text is indented 20 pixels and centred for 9-pixel glyphs: in a 20-pixel row the
                // offset is (20 - 9) / 2 = 5.
                g.m_280056_(ModelSelectScreen.this.f_96547_, model,
                    left + 20, top + (height - 9) / 2, isMouseOver ? 0xFFFF55 : 0xFFFFFF, false);
            }

            @Override
            public boolean m_6375_(final double mouseX, final double mouseY, final int button)
            {
                // Only the left button (0) selects; other buttons report the click as not handled.
                if (button != 0)
                {
                    return false;
                }
                pick(model);
                return true;
            }

            @Override
            public net.minecraft.network.chat.Component m_142172_()
            {
                // Supplies the bare model name as the entry's text.
                return net.minecraft.network.chat.Component.m_237113_(model);
            }
        }
    }
}
