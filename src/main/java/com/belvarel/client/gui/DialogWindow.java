/*
 * Runs a chat window for one colony citizen, found by name. Player input goes out as a `belvarel
 * say` command, and onChatReceived takes the whispered replies and adds them to the scrolling
 * history. The static OPEN reference links the window to that chat event handler: onOpened sets
 * it, and onClosed clears it only if it still points at this window. Every 20 ticks, refreshStatus
 * looks the citizen up on the integrated server thread and hands a status line and a far flag back
 * to the client thread, which enables or disables the input area through setBlocked. Each submit
 * starts a wait marked by waitStartTick and a placeholder row, which ends on a reply, a prefixed
 * notice, or after 600 ticks.
 */
package com.belvarel.client.gui;

import com.belvarel.BelvaRel;
import com.belvarel.config.BelvaRelConfig;
import com.belvarel.snapshot.ColonistSnapshot;
import com.ldtteam.blockui.Pane;
import com.ldtteam.blockui.controls.Button;
import com.ldtteam.blockui.controls.Text;
import com.ldtteam.blockui.controls.TextFieldVanilla;
import com.ldtteam.blockui.views.BOWindow;
import com.ldtteam.blockui.views.ScrollingContainer;
import com.ldtteam.blockui.views.ScrollingView;
import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.ClientChatReceivedEvent;

/**
 * 与市民对话的窗口。
 *
 * <p>对话历史以 {@code ScrollingContainer} 内的行（{@link Text}）追加，回车或发送按钮提交；
 * 提交后在滚动区追加一行「你：…」并进入等待。对象已不在或距离超出
 * {@link BelvaRelConfig#INSTANCE}.chatRadius 时禁用输入区，并在状态条 / 滚动区提示原因。</p>
 */
public class DialogWindow extends BOWindow
{
    /** 滚动容器内一行的宽度。 */
    private static final int ROW_WIDTH = 236;
    /** 滚动容器内一行的高度。 */
    private static final int ROW_HEIGHT = 26;
    /** 对话行文字颜色。 */
    private static final int ROW_TEXT_COLOR = 0x000000;
    /** 提示 / 等待行文字颜色。 */
    private static final int NOTE_TEXT_COLOR = 0x666666;
    /** 输入框文字颜色（白色）。 */
    private static final int INPUT_TEXT_COLOR = 0xFFFFFF;
    /** 输入框最大长度：1024 字；实际提交上限由配置决定。 */
    private static final int INPUT_SAFETY_MAX = 1024;
    /** 等待中占位标记。 */
    private static final String WAITING_MARK = "…";
    /** 等待回话的最长时长（ticks）。 */
    private static final int WAIT_TIMEOUT_TICKS = 600;
    /** 状态刷新间隔（ticks）。 */
    private static final int REFRESH_INTERVAL_TICKS = 20;
    /** 主通道 [BelvaRel] 通知前缀：等待回话时据此识别回退通知。 */
    private static final String NOTICE_PREFIX = "[BelvaRel] ";
    /** 当前打开的对话窗。 */
    private static DialogWindow OPEN;

    /** 对话对象定位键：市民名。 */
    private final String citizenName;

    /**
     * Created in onOpened, so it is null before that and if setup failed first; submit and the key
     * handler both check for null.
     */
    private DialogInput input;
    /**
     * Count of history rows added so far. The next row goes at y = rows * (ROW_HEIGHT + 2), so the
     * third row (rows = 2) lands at y = 56.
     */
    private int rows;
    /**
     * Client update ticks counted since opening; the wait timeout and the 20-tick status refresh
     * both read it.
     */
    private int ticks;
    /** 非 -1 表示正在等待 NPC 回话；值为发起提问时的 ticks。 */
    private int waitStartTick = -1;
    /** 等待期间追加到滚动区的占位 Text（收到回话或超时后清掉）。 */
    private Text waitingPane;
    /** 距离门已触发：输入区禁用。 */
    private boolean blocked;
    /** 对象已不在的提示已写入滚动区（避免重复）。 */
    private boolean goneReported;

    /** 主键盘 Enter 与数字键区 Enter（GLFW_KEY_KP_ENTER）的键码。 */
    private static final int ENTER_KEY = 257;
    private static final int ENTER_KEY_NUMPAD = 335;

    public DialogWindow(final String citizenName)
    {
        // Layout comes from belvarel:gui/dialog.xml, and the panes title, status, personality,
        // history, sendBtn and closeBtn are found in it by id.
        super(new ResourceLocation("belvarel", "gui/dialog.xml"));
        this.citizenName = citizenName;
    }

    @Override
    public void onOpened()
    {
        super.onOpened();
        // OPEN is set before the UI is built, so chat events reach this window even if the setup
        // below throws.
        OPEN = this;

        // A failure while wiring panes is logged and not rethrown, so the window may stay open
        // with only some of its parts built.
        try
        {
            final Text title = asText(findPaneByID("title"));
            if (title != null)
            {
                title.setText(Component.m_237110_("belvarel.dialog.status", citizenName));
            }

            // 输入框：动态添加到窗口根。
            input = new DialogInput(this);
            input.setID("input");
            input.setSize(242, 18);
            input.setPosition(20, 204);
            input.setMaxTextLength(INPUT_SAFETY_MAX);
            input.setBackgroundEnabled(true);
            input.setTextColor(INPUT_TEXT_COLOR);
            addChild(input);

            final Pane sendBtn = findPaneByID("sendBtn");
            if (sendBtn instanceof Button b)
            {
                // Reads the field when clicked; submit does its own stripping and checks.
                b.setHandler(button -> submit(input.getText()));
            }
            final Pane closeBtn = findPaneByID("closeBtn");
            if (closeBtn instanceof Button b)
            {
                b.setHandler(button -> close());
            }

            // The first status refresh runs at once instead of waiting for the first 20-tick
            // boundary.
            refreshStatus();
            BelvaRel.LOGGER.info("[BelvaRel] 对话窗已打开：{}", citizenName);
        }
        catch (final Throwable t)
        {
            BelvaRel.LOGGER.warn("[BelvaRel] 渲染对话窗失败: {}", t.toString());
        }
    }

    @Override
    public void onClosed()
    {
        // Clears the static slot only if no newer window has taken it; otherwise that newer window
        // would stop getting replies.
        if (OPEN == this)
        {
            OPEN = null;
        }
        super.onClosed();
    }

    @Override
    public void onUpdate()
    {
        super.onUpdate();
        ticks++;
        // The timeout test is strict. With waitStartTick = 100, the wait ends on tick 701, where
        // 701 - 100 = 601 > 600.
        if (waitStartTick >= 0 && ticks - waitStartTick > WAIT_TIMEOUT_TICKS)
        {
            // finishWaiting sets waitStartTick back to -1, so this branch and its timeout note run
            // only once per wait.
            finishWaiting();
            appendNote(Component.m_237115_("belvarel.dialog.timeout"));
        }
        // ticks is incremented before this test, so refreshes run on ticks 20, 40, 60 and so on.
        if (ticks % REFRESH_INTERVAL_TICKS == 0)
        {
            refreshStatus();
        }
    }

    @Override
    public boolean onUnhandledKeyTyped(final int keyCode, final int scanCode)
    {
        // Catches Enter when the input field did not take the key itself, for example when the
        // field has no focus.
        if (keyCode == ENTER_KEY || keyCode == ENTER_KEY_NUMPAD)
        {
            if (input != null)
            {
                submit(input.getText());
                // Returning true marks the key as handled; without an input field the key goes on
                // to the base window.
                return true;
            }
        }
        return super.onUnhandledKeyTyped(keyCode, scanCode);
    }

    /**
     * 提交输入框内容。空串忽略；距离门已触发时忽略；超过配置上限时红字提示并保留输入；
     * 否则追加玩家行、进入等待并派发命令。
     */
    private void submit(final String raw)
    {
        // Null counts as empty, and stripping means a message of only spaces is ignored.
        final String text = raw == null ? "" : raw.strip();
        if (text.isEmpty())
        {
            return;
        }
        // blocked is set when the citizen is out of range or gone; the text is then dropped
        // without any message and stays in the field.
        if (blocked)
        {
            return;
        }
        final Minecraft mc = Minecraft.m_91087_();
        // Without a local player there is nowhere to show errors and no connection to send the
        // command on.
        if (mc.f_91074_ == null)
        {
            return;
        }
        // 超出配置上限：红字提示，输入保留。
        final int max = BelvaRelConfig.INSTANCE.dialogInputMaxChars.get();
        // Length is counted in Java chars after stripping. With a limit of 200, a 201-char message
        // is rejected and left in the field to edit.
        if (text.length() > max)
        {
            mc.f_91074_.m_5661_(
                Component.m_237110_("belvarel.dialog.toolong", max)
                    .m_130940_(ChatFormatting.RED),
                false);
            return;
        }
        BelvaRel.LOGGER.info(
            "[BelvaRel] 对话窗收到输入（{} 字）：{}", text.length(), text);

        // 玩家行追加到滚动区。
        appendRow(Component.m_237110_("belvarel.dialog.you", text).getString(), ROW_TEXT_COLOR);
        // The field is emptied only after the player's line has been added, so rejected input
        // above is kept.
        if (input != null)
        {
            input.setText("");
        }
        // The wait is marked before the command goes out, and the placeholder sits directly under
        // the player's line.
        startWaiting();
        // The citizen name is wrapped in double quotes and the message text follows after a space,
        // unquoted.
        mc.f_91074_.f_108617_.m_246623_(
            "belvarel say \"" + citizenName + "\" " + text);
    }

    /** 是否正在等待回话。 */
    private boolean waiting()
    {
        return waitStartTick >= 0;
    }

    /** 发起提问——记录起始 tick + 滚动区追加占位 Text（等待）。 */
    private void startWaiting()
    {
        // A new question restarts the 600-tick timeout from the current tick.
        waitStartTick = ticks;
        if (waitingPane != null)
        {
            // 已在等待：占位挪到刚追加的玩家行下面，免得两行叠在一起。
            waitingPane.setPosition(0, rows * (ROW_HEIGHT + 2));
            historyContainer().computeContentHeight();
            return;
        }
        final Text row = new Text();
        row.setSize(ROW_WIDTH, ROW_HEIGHT);
        // The placeholder takes the next row slot but does not increment rows, so the next
        // appendRow lands in the same slot once the placeholder is removed.
        row.setPosition(0, rows * (ROW_HEIGHT + 2));
        row.setTextColor(NOTE_TEXT_COLOR);
        row.setText(Component.m_237113_(WAITING_MARK));
        final ScrollingContainer container = historyContainer();
        // Without a scrolling container, waitingPane stays null; the wait then has only its tick
        // marker, and finishWaiting just resets it.
        if (container != null)
        {
            container.addChild(row);
            container.computeContentHeight();
            waitingPane = row;
        }
    }

    /** 清掉等待 UI：删占位、复位 waitStartTick、不调用 {@link #setBlocked(boolean)}（保留距离门判断）。 */
    private void finishWaiting()
    {
        // The tick is reset before the null check, so the timeout stops even when no placeholder
        // was ever added.
        waitStartTick = -1;
        if (waitingPane == null)
        {
            return;
        }
        final ScrollingContainer container = historyContainer();
        if (container != null)
        {
            // Removing the placeholder leaves rows unchanged, because the placeholder never took a
            // row count.
            container.removeChild(waitingPane);
            container.computeContentHeight();
        }
        waitingPane = null;
    }

    /**
     * 监听客户端 {@code ClientChatReceivedEvent}：收到 {@code «名»（低声）…} 形态对白时，
     * 将其正文追加为对话行并取消原事件；等待回话期间若收到 {@code [BelvaRel] } 前缀的通知，
     * 落到对话行作为提示。仅在对话窗开启时生效。
     *
     * @param event Forge 客户端 chat 接收事件。
     */
    public static void onChatReceived(final ClientChatReceivedEvent event)
    {
        // Read once into a local; with no window open, chat messages pass through untouched.
        final DialogWindow window = OPEN;
        if (window == null)
        {
            return;
        }
        final String text = event.getMessage().getString();
        // Built on each call from the current name: the name between « and », followed by the
        // full-width whisper marker.
        final String whisperPrefix = "\u00AB" + window.citizenName + "\u00BB（低声）";
        // Whispers are taken even when no wait is running, so a reply that arrives after the
        // timeout still goes into the history.
        if (text.startsWith(whisperPrefix))
        {
            window.finishWaiting();
            // The whisper marker is replaced by a single space, so "«Name»（低声）hi" becomes the row
            // "«Name» hi".
            window.appendRow("\u00AB" + window.citizenName + "\u00BB "
                + text.substring(whisperPrefix.length()), ROW_TEXT_COLOR);
            // Cancelling the event keeps the line out of the normal chat, since it now appears in
            // the window.
            event.setCanceled(true);
            BelvaRel.LOGGER.info("[BelvaRel] 回话已接入对话窗：{}",
                window.citizenName);
            return;
        }
        // Notices are caught only during a wait; at any other time they stay in normal chat.
        if (window.waiting() && text.startsWith(NOTICE_PREFIX))
        {
            window.finishWaiting();
            window.appendNote(Component.m_237113_(
                text.substring(NOTICE_PREFIX.length())));
            event.setCanceled(true);
        }
    }

    /** 追加灰色提示行。 */
    private void appendNote(final Component text)
    {
        appendRow(text.getString(), NOTE_TEXT_COLOR);
    }

    /** 在集成服务端线程查询对象，再回到客户端线程应用状态。 */
    private void refreshStatus()
    {
        final Minecraft mc = Minecraft.m_91087_();
        final IntegratedServer server = mc.m_91092_();
        // Status needs the integrated server. With no integrated server, status never refreshes
        // and the input is never blocked.
        if (server == null)
        {
            return;
        }
        // The player position is read on the client thread before moving to the server thread.
        // Null turns off the distance check in isFar and in the nearest-match choice.
        final Vec3 playerPos = mc.f_91074_ == null ? null : mc.f_91074_.m_20182_();
        server.execute(() -> {
            try
            {
                final ServerLevel level = server.m_129783_();
                final ICitizenData citizen =
                    level == null ? null : findCitizenByName(level, citizenName, playerPos);
                if (citizen == null)
                {
                    final Component gone = Component.m_237115_("belvarel.dialog.gone");
                    // The result is applied through mc.execute, so the window's panes are changed
                    // only on the client thread.
                    mc.execute(() -> reportGone(gone));
                    return;
                }
                final ColonistSnapshot snap = ColonistSnapshot.of(citizen);
                final double radius = BelvaRelConfig.INSTANCE.chatRadius.get();
                final boolean far = isFar(citizen, playerPos, radius);
                // The radius in the far text is cast to int, so a radius of 16.5 is shown as 16.
                final String line = snap.toStatusLine()
                    + (far
                    ? " · " + Component.m_237110_("belvarel.dialog.far", (int) radius).getString()
                    : "");
                final Component status = Component.m_237113_(line);
                mc.execute(() -> applyStatus(status, far));
            }
            catch (final Throwable t)
            {
                BelvaRel.LOGGER.warn("[BelvaRel] 刷新对话窗状态失败: {}", t.toString());
            }
        });
    }

    /**
     * 对象已不在——禁用输入区；首次发现时写一行提示到滚动区。
     *
     * @param reason 已本地化的提示文本
     */
    private void reportGone(final Component reason)
    {
        // The note goes into the history once; the status line and the blocking are reapplied on
        // every refresh.
        if (!goneReported)
        {
            goneReported = true;
            appendNote(reason);
            BelvaRel.LOGGER.info("[BelvaRel] 对话窗对象已不在：{}", citizenName);
        }
        // A citizen that cannot be found always blocks input, in the same way as being out of
        // range.
        applyStatus(reason, true);
    }

    /**
     * 距离门判断：市民与玩家的距离是否超出配置半径。
     *
     * @param citizen 目标市民
     * @param playerPos 玩家位置（客户端线程读取）；null 表示无法判断，返回 false
     * @param radius 配置半径
     * @return 是否处于距离门外；市民位置未知时也视为距离门外
     */
    private static boolean isFar(final ICitizenData citizen, final Vec3 playerPos, final double radius)
    {
        if (playerPos == null)
        {
            // When the player position is unknown, the player is left able to type.
            return false;
        }
        final Vec3 pos = positionOf(citizen);
        // Squared distances are compared. With radius 16 the limit is 256, and a citizen 17 blocks
        // away gives 289 > 256, so far is true.
        return pos == null || pos.m_82557_(playerPos) > radius * radius;
    }

    /**
     * 客户端线程：状态行 + 输入区禁用 / 启用。
     *
     * @param text 状态行文字
     * @param far 是否处于距离门外
     */
    private void applyStatus(final Component text, final boolean far)
    {
        try
        {
            final Pane pane = findPaneByID("status");
            if (pane instanceof Text status)
            {
                status.setTextWrap(true);
                status.setText(text);
            }
        }
        catch (final Throwable t)
        {
            BelvaRel.LOGGER.warn("[BelvaRel] 刷新状态条失败: {}", t.toString());
        }
        // This runs outside the try, so blocking still changes if updating the status pane threw.
        setBlocked(far);
    }

    /**
     * 切换输入区可用性：距离门触发后禁用输入框 / 发送按钮并清除焦点；
     * 恢复后启用。仍在同一窗内，不开关窗口。
     *
     * @param value true → 禁用，false → 启用
     */
    private void setBlocked(final boolean value)
    {
        // Does nothing when the value has not changed, so the 20-tick refresh does not clear focus
        // again and again while blocked.
        if (value == blocked)
        {
            return;
        }
        blocked = value;
        if (input != null)
        {
            input.setEnabled(!value);
        }
        final Pane sendBtn = findPaneByID("sendBtn");
        if (sendBtn != null)
        {
            sendBtn.setEnabled(!value);
        }
        if (value)
        {
            // Clears focus when blocking, so the disabled field no longer holds keyboard focus.
            Pane.clearFocus();
        }
    }

    /**
     * 在 {@code level} 下遍历 colony 找名匹配的市民；多人持同名时取离玩家最近者。
     *
     * @param level 服务端 level
     * @param name 市民名
     * @param playerPos 玩家位置（客户端线程读取；null 表示无距离判断，取首个）
     */
    private static ICitizenData findCitizenByName(final ServerLevel level, final String name, final Vec3 playerPos)
    {
        ICitizenData best = null;
        double bestD2 = Double.MAX_VALUE;
        // Scans every colony in the level and every citizen in it; a name match must be exact and
        // case-sensitive.
        for (final IColony colony : IColonyManager.getInstance().getColonies(level))
        {
            for (final ICitizenData citizen : colony.getCitizenManager().getCitizens())
            {
                if (!name.equals(citizen.getName()))
                {
                    continue;
                }
                final double d2 = distanceSqr(citizen, playerPos);
                // With no player position every distance is MAX_VALUE, so only the first match
                // passes the best == null test and later matches lose the strict < comparison.
                if (best == null || d2 < bestD2)
                {
                    best = citizen;
                    bestD2 = d2;
                }
            }
        }
        return best;
    }

    /**
     * 到 {@code playerPos} 的距离平方；玩家位置缺省或坐标不可用时返回 {@link Double#MAX_VALUE}。
     *
     * @param citizen 目标市民
     * @param playerPos 玩家位置（null = 缺省）
     * @return 距离平方（单位：block²）
     */
    private static double distanceSqr(final ICitizenData citizen, final Vec3 playerPos)
    {
        final Vec3 pos = positionOf(citizen);
        // Either position missing gives MAX_VALUE, so a citizen with a known position wins over
        // one without.
        return pos == null || playerPos == null
            ? Double.MAX_VALUE
            : pos.m_82557_(playerPos);
    }

    /**
     * 市民位置；实体拿不到时回退到 {@code lastPosition} 方块中心。
     *
     * @param citizen 目标市民
     * @return 坐标；既无实体也无最后方块位置时为 null
     */
    private static Vec3 positionOf(final ICitizenData citizen)
    {
        final BlockPos last = citizen.getLastPosition();
        // The live entity's position is used first; lastPosition is read beforehand as the
        // fallback.
        return citizen.getEntity()
            .map(e -> e.m_20182_())
            .orElseGet(() -> last == null ? null : Vec3.m_82512_(last));
    }

    /**
     * 写入性格文本。{@code null} 显示 {@code personality.unsupported}；
     * 空串显示 {@code personality.generating}。
     *
     * @param personality 性格文本；null = 不支持
     */
    public void setPersonality(final String personality)
    {
        // Null maps to the unsupported text and blank to the generating text; anything else is
        // shown as it is.
        applyPersonality(personality == null
            ? Component.m_237115_("belvarel.personality.unsupported")
            : personality.isBlank()
                ? Component.m_237115_("belvarel.personality.generating")
                : Component.m_237113_(personality));
    }

    /**
     * 性格生成失败时显示文案化原因。
     *
     * @param reason 已本地化的原因文本
     */
    public void personalityFailed(final Component reason)
    {
        applyPersonality(Component.m_237110_("belvarel.personality.failed", reason));
    }

    private void applyPersonality(final Component text)
    {
        try
        {
            final Text pane = asText(findPaneByID("personality"));
            if (pane == null)
            {
                return;
            }
            pane.setTextWrap(true);
            pane.setText(text);
        }
        catch (final Throwable t)
        {
            BelvaRel.LOGGER.warn("[BelvaRel] 刷新性格栏失败: {}", t.toString());
        }
    }

    /**
     * 追加一行 Text 到会话滚动区底部。
     *
     * @param text 行文字（已格式化）
     * @param color 文字颜色
     */
    private void appendRow(final String text, final int color)
    {
        final ScrollingContainer container = historyContainer();
        if (container == null)
        {
            BelvaRel.LOGGER.warn("[BelvaRel] 对话区不是滚动容器，无法追加内容");
            return;
        }
        final Text row = new Text();
        row.setSize(ROW_WIDTH, ROW_HEIGHT);
        // Rows are 26 pixels high with a 2-pixel gap, so each slot is 28 pixels.
        row.setPosition(0, rows * (ROW_HEIGHT + 2));
        row.setTextWrap(true);
        row.setTextColor(color);
        row.setText(Component.m_237113_(text));
        container.addChild(row);
        // The content height is recomputed so the scroll range covers the new row.
        container.computeContentHeight();
        // Incremented only after the row is placed, so the count always names the next free slot.
        rows++;
    }

    /** 取会话区滚动容器；不是滚动视图时返回 null。 */
    private ScrollingContainer historyContainer()
    {
        final Pane pane = findPaneByID("history");
        // Returns the container inside the "history" scrolling view, or null for any other pane
        // type.
        return pane instanceof ScrollingView scroll ? scroll.getContainer() : null;
    }

    /**
     * 类型化向下转：{@code Pane} → {@link Text}（用于 title / status / personality）。
     *
     * @param pane 来自 {@link #findPaneByID(String)} 的泛型 Pane
     * @return 非空 Text；非 Text 实例返回 null
     */
    private static Text asText(final Pane pane)
    {
        return pane instanceof Text text ? text : null;
    }

    /**
     * 扩展 TextFieldVanilla：拦截主键盘 / 数字键区 Enter，直接走 {@link DialogWindow#submit}。
     */
    private static final class DialogInput extends TextFieldVanilla
    {
        /** 提交转发的目标窗口。 */
        private final DialogWindow owner;

        private DialogInput(final DialogWindow owner)
        {
            this.owner = owner;
        }

        @Override
        public boolean onKeyTyped(final char ch, final int keyCode)
        {
            // Either the carriage-return or newline character, or either Enter key code, submits;
            // such keys are never passed to the base field.
            if (ch == '\r' || ch == '\n'
                || keyCode == ENTER_KEY
                || keyCode == ENTER_KEY_NUMPAD)
            {
                // The owner's submit checks the text and clears the field when it is accepted.
                owner.submit(getText());
                return true;
            }
            return super.onKeyTyped(ch, keyCode);
        }
    }
}
