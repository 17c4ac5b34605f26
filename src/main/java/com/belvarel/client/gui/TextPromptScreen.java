/*
 * A single-line text prompt: a title, a 200-wide edit box prefilled with the initial text, and
 * confirm and cancel buttons. Confirm trims the box text and calls onConfirm only when something
 * is left. Every exit, including confirm, goes back to the parent screen through the close method.
 * The box is rebuilt on each init from initial.
 */
package com.belvarel.client.gui;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * 通用单行文本输入框：标题 + 一行 {@link EditBox} + 确定 / 取消。
 *
 * <p>回调 {@code onConfirm} 仅在确定且文本非空时触发；取消或留空直接回到父屏。</p>
 */
public class TextPromptScreen extends Screen
{
    /** 输入框宽度。 */
    private static final int W = 200;

    /** 父屏（确定后回退）；取消按钮同样回到父屏。 */
    private final Screen parent;
    /** 确定回调。 */
    private final Consumer<String> onConfirm;
    /** 输入框初始文本。 */
    private final String initial;
    /** 输入框本体，确定时读取值。 */
    private EditBox box;

    /**
     * @param parent 父屏
     * @param titleKey 标题 i18n 键
     * @param initial 初始文本（可空）
     * @param onConfirm 确定回调（文本非空才触发）
     */
    public TextPromptScreen(final Screen parent, final String titleKey, final String initial,
        final Consumer<String> onConfirm)
    {
        super(Component.m_237115_(titleKey));
        this.parent = parent;
        // Null is replaced by an empty string, so the box always gets a non-null starting value.
        this.initial = initial == null ? "" : initial;
        this.onConfirm = onConfirm;
    }

    @Override
    protected void m_7856_()
    {
        // The box is centred horizontally: x = width / 2 - 100. Its top sits 20 pixels above the
        // vertical centre.
        final int x = f_96543_ / 2 - W / 2;
        final int y = f_96544_ / 2 - 20;
        this.box = new EditBox(f_96547_, x, y, W, 20, Component.m_237119_());
        this.box.m_94199_(64);
        this.box.m_94144_(this.initial);
        m_142416_(box);
        m_264313_(box);
        // The buttons sit 28 pixels below the box top. Confirm starts at centre - 84 and cancel at
        // centre + 4, each 80 wide, leaving an 8-pixel gap.
        final int by = y + 28;
        m_142416_(Button.m_253074_(Component.m_237115_("belvarel.config.confirm"), b -> confirm())
            .m_252987_(f_96543_ / 2 - 84, by, 80, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("belvarel.config.cancel"), b -> m_7379_())
            .m_252987_(f_96543_ / 2 + 4, by, 80, 20).m_253136_());
    }

    /** 确定：文本非空才触发回调；空文本视为取消。 */
    private void confirm()
    {
        // Text of only spaces trims to empty and so acts like cancel.
        final String value = this.box.m_94155_() == null ? "" : this.box.m_94155_().trim();
        if (!value.isEmpty())
        {
            this.onConfirm.accept(value);
        }
        // Runs whether or not the callback fired, so any screen the callback opens is replaced by
        // the parent.
        m_7379_();
    }

    @Override
    public void m_88315_(final GuiGraphics g, final int mouseX, final int mouseY, final float partialTick)
    {
        m_280273_(g);
        super.m_88315_(g, mouseX, mouseY, partialTick);
        // The title is centred 34 pixels above the middle, which is 14 pixels above the box top.
        g.m_280653_(f_96547_, this.f_96539_, f_96543_ / 2, f_96544_ / 2 - 34, 0xFFFFFF);
    }

    @Override
    public void m_7379_()
    {
        f_96541_.m_91152_(this.parent);
    }
}
