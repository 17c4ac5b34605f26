/*
 * Shows a citizen's personality text in a window built from personality.xml, with a title, a body
 * and a close button. On opening, the title gets the citizen name and the body gets the text given
 * to the constructor. After that, refresh and refreshFailed change only the body. applyBody maps
 * null to the unsupported message, blank text to the generating message, and any other text to
 * itself. Every pane change is wrapped so that failures are logged and never thrown to the caller.
 */
package com.belvarel.client.gui;

import com.belvarel.BelvaRel;
import com.ldtteam.blockui.Pane;
import com.ldtteam.blockui.controls.Button;
import com.ldtteam.blockui.controls.Text;
import com.ldtteam.blockui.views.BOWindow;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * 性格信息窗。
 *
 * <p>打开时写入构造时给定的性格文本；之后可经 {@link #refresh(String)} 或
 * {@link #refreshFailed(Component)} 更新正文。</p>
 */
public class PersonalityWindow extends BOWindow
{
    /** 居民名，窗口标题引用。 */
    private final String citizenName;
    /** 性格档案；null 表示不支持。 */
    private final String personality;

    /**
     * 客户端由 xml 建窗。
     *
     * @param citizenName 居民名
     * @param personality 性格档案；null 表示不支持
     */
    public PersonalityWindow(final String citizenName, final String personality)
    {
        super(new ResourceLocation("belvarel", "gui/personality.xml"));
        this.citizenName = citizenName;
        // Used only when the window opens; refresh does not change it, so onOpened always shows
        // the constructor value.
        this.personality = personality;
    }

    @Override
    public void onOpened()
    {
        super.onOpened();
        try
        {
            final Text title = asText(findPaneByID("title"));
            if (title != null)
            {
                title.setText(Component.m_237110_("belvarel.personality.title", citizenName));
            }
            // applyBody runs inside the same try as the title, so a failure here also skips wiring
            // the close button.
            applyBody(this.personality);

            final Pane closePane = findPaneByID("closeBtn");
            if (closePane instanceof Button b)
            {
                b.setHandler(button -> close());
            }
        }
        catch (final Throwable t)
        {
            BelvaRel.LOGGER.warn("[BelvaRel] 渲染性格窗失败: {}", t.toString());
        }
    }

    /**
     * 刷新正文区。
     *
     * @param text 性格档案；null 或空白时显示生成中
     */
    public void refresh(final String text)
    {
        try
        {
            // Null and blank both become an empty string, so refresh always shows "generating" and
            // never the unsupported text.
            applyBody(text == null || text.isBlank()
                ? ""
                : text);
        }
        catch (final Throwable t)
        {
            BelvaRel.LOGGER.warn("[BelvaRel] 刷新性格窗失败: {}", t.toString());
        }
    }

    /**
     * 失败时在正文区显示文案化原因。
     *
     * @param reason 已本地化的原因
     */
    public void refreshFailed(final Component reason)
    {
        try
        {
            // A missing or non-Text body pane means nothing is shown and nothing is logged.
            final Text body = asText(findPaneByID("body"));
            if (body == null)
            {
                return;
            }
            body.setTextWrap(true);
            // The reason is placed into the failure text as its argument.
            body.setText(Component.m_237110_("belvarel.personality.failed", (Object) reason));
        }
        catch (final Throwable t)
        {
            BelvaRel.LOGGER.warn("[BelvaRel] 刷新性格窗失败提示时出错: {}", t.toString());
        }
    }

    /**
     * 把性格文本写进 body Text：null 显示不支持，空白显示生成中，其余原样显示。
     *
     * @param text 性格档案；null = 不支持
     */
    private void applyBody(final String text)
    {
        final Text body = asText(findPaneByID("body"));
        if (body == null)
        {
            return;
        }
        body.setTextWrap(true);
        // Null is checked before isBlank, which would throw on null.
        if (text == null)
        {
            body.setText(Component.m_237115_("belvarel.personality.unsupported"));
        }
        else if (text.isBlank())
        {
            // 尚在生成中。
            body.setText(Component.m_237115_("belvarel.personality.generating"));
        }
        else
        {
            body.setText(Component.m_237113_(text));
        }
    }

    /**
     * 类型化向下转：{@code Pane} → {@link Text}（用于 title / body）。
     *
     * @param pane 来自 {@link #findPaneByID(String)} 的泛型 Pane
     * @return 非空 Text；非 Text 实例返回 null
     */
    private static Text asText(final Pane pane)
    {
        return pane instanceof Text text ? text : null;
    }
}
