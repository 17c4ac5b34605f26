/*
 * Adds a dialog entry to MineColonies citizen windows on the client and fills that dialog with a
 * colonist personality. At the end of each client tick, onClientTick checks the shown screen and
 * calls tryInject. A per-screen attempts counter bounds how many ticks this runs. The counter
 * resets whenever the screen object changes and is pushed to MAX_ATTEMPTS on success or on any
 * reason to stop. The two injected buttons share one handler, openDialog, which reads an existing
 * personality from the integrated server's AiStateStore. When none exists, openDialog asks the
 * server thread to generate one, and the result returns to the client thread through mc.execute.
 */
package com.belvarel.client;

import com.belvarel.BelvaRel;
import com.belvarel.action.ActionGateway;
import com.belvarel.client.gui.DialogWindow;
import com.belvarel.config.BelvaRelConfig;
import com.belvarel.snapshot.ColonistSnapshot;
import com.belvarel.state.AiState;
import com.belvarel.state.AiStateStore;
import com.ldtteam.blockui.BOScreen;
import com.ldtteam.blockui.controls.ButtonImage;
import com.ldtteam.blockui.controls.Text;
import com.ldtteam.blockui.views.BOWindow;
import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;

import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.TickEvent;

/**
 * 在 MineColonies 殖民者信息窗口注入「对话」入口。
 *
 * <p>在窗口里动态追加两个 ButtonImage（Tab 背景 + 图标），点击都打开 DialogWindow。
 * 仅施加于 {@code minecolonies:gui/citizen/*.xml} 中列出的窗口。
 * 性格已有则直接显示，没有则按需生成。
 */
public final class CitizenWindowHooks
{
    /** 允许注入的殖民者窗口（gui/citizen/*.xml）。 */
    private static final Set<String> CITIZEN_XMLS = Set.of(
        "gui/citizen/main.xml",
        "gui/citizen/job.xml",
        "gui/citizen/family.xml",
        "gui/citizen/happiness.xml",
        "gui/citizen/requests.xml");

    /** Tab 背景控件 id（同时用于判断是否已注入）。 */
    private static final String TAB_ID = "belvarel_dialog_tab";
    /** Tab 上的图标控件 id。 */
    private static final String ICON_ID = "belvarel_dialog_icon";

    /** Tab 背景与图标所用纹理。 */
    private static final ResourceLocation TAB_TEXTURE = new ResourceLocation("minecolonies",
        "textures/gui/modules/tab_left_side1.png");
    private static final ResourceLocation ICON_TEXTURE = new ResourceLocation("minecolonies",
        "textures/gui/modules/requests.png");

    /**
     * Most ticks tryInject may run for one screen instance; every stop condition reuses it by
     * setting attempts to this value, so nothing more happens until a different screen object
     * appears.
     */
    private static final int MAX_ATTEMPTS = 60;
    /** 一次打开内 name 读不到时，在此轮数之前不回退到 lastName。 */
    private static final int NAME_WAIT_TICKS = 20;
    /** 最近一次成功读到的市民名（读不到时回退用）。 */
    private static String lastName = null;
    /**
     * Compared by reference, so reopening a window as a new screen object restarts the counter
     * even if it shows the same citizen.
     */
    private static Screen lastScreen = null;
    private static int attempts = 0;

    private CitizenWindowHooks()
    {
    }

    public static void onClientTick(final TickEvent.ClientTickEvent event)
    {
        if (event.phase != TickEvent.Phase.END)
        {
            return;
        }
        final Screen current = Minecraft.m_91087_().f_91080_;
        // A change of screen, including to or from null, starts a fresh budget of attempts.
        if (current != lastScreen)
        {
            lastScreen = current;
            attempts = 0;
        }
        if (attempts >= MAX_ATTEMPTS)
        {
            return;
        }
        if (!(current instanceof BOScreen boScreen))
        {
            // 非 BlockUI 屏直接封顶，免去屏开期间的每帧空转。
            attempts = MAX_ATTEMPTS;
            return;
        }
        // Incremented before tryInject, so resolveCitizenName sees 1 on the first try; with
        // NAME_WAIT_TICKS at 20 a blank name yields null for attempts 1 to 19 and may fall back to
        // lastName at 20.
        attempts++;
        try
        {
            tryInject(boScreen);
        }
        catch (final Throwable t)
        {
            // 注入失败不能拖累市民窗口本身。
            BelvaRel.LOGGER.warn("[BelvaRel] 注入性格入口失败: {}", t.toString());
            // Capping here stops a failing injection from being retried and logged on every tick.
            attempts = MAX_ATTEMPTS;
        }
    }

    private static void tryInject(final BOScreen boScreen)
    {
        // 配置中关闭了对话功能：不注入。
        if (!BelvaRelConfig.INSTANCE.dialogEnabled.get())
        {
            attempts = MAX_ATTEMPTS;
            return;
        }
        final BOWindow window = boScreen.getWindow();
        if (window == null || !isCitizenWindow(window))
        {
            attempts = MAX_ATTEMPTS;
            return;
        }
        // If a pane with TAB_ID already exists, this window has already been injected, so a second
        // pair of buttons is never added.
        if (window.findPaneByID(TAB_ID) != null)
        {
            attempts = MAX_ATTEMPTS;
            return;
        }
        // 优先读窗口内 name 区，读不到才回退记忆 lastName。
        final String citizenName = resolveCitizenName(window);
        // If the name stays blank and lastName is still null, this keeps returning until attempts
        // reaches 60, and then no entry is added for this screen.
        if (citizenName == null || citizenName.isBlank())
        {
            // 名字尚未加载，下一帧再试。
            return;
        }
        // The name is captured once at injection, so both buttons open the dialog for this name
        // whatever the window shows later.
        final Runnable open = () -> openDialog(citizenName);
        // 两个注入控件（Tab 背景 + 图标），都打开对话窗。
        window.addChild(makeTab(TAB_ID, TAB_TEXTURE, 0, 196, 32, 26, open));        // x=0, y=196
        // The icon at x 5 to 25 and y 199 to 219 lies inside the tab's bounds; it is added second
        // and carries the same handler, so a click on either opens the dialog.
        window.addChild(makeTab(ICON_ID, ICON_TEXTURE, 5, 199, 20, 20, open));      // x=5, y=199
        BelvaRel.LOGGER.info("[BelvaRel] 已在殖民者窗口注入对话入口：{}（y=196）", citizenName);
        attempts = MAX_ATTEMPTS;
    }

    /** 构造一个 ButtonImage 控件，点击时执行 action。 */
    private static ButtonImage makeTab(final String id, final ResourceLocation tex, final int x, final int y,
        final int w, final int h, final Runnable action)
    {
        final ButtonImage tab = new ButtonImage();
        tab.setID(id);
        tab.setPosition(x, y);
        tab.setSize(w, h);
        tab.setImage(tex, false);
        // The clicked button and its data are ignored; only the shared action runs.
        tab.setHandler(b -> action.run());
        return tab;
    }

    /** 仅 minecolonies 的殖民者信息窗口（CITIZEN_XMLS）返回 true。 */
    private static boolean isCitizenWindow(final BOWindow window)
    {
        final ResourceLocation xml = window.getXmlResourceLocation();
        // Both the namespace and the path must match, so a window from another namespace using the
        // same path is rejected.
        return xml != null
            && "minecolonies".equals(xml.m_135827_())
            && CITIZEN_XMLS.contains(xml.m_135815_());
    }

    /**
     * 取当前市民名：读窗口内「name」Text。
     * 读不到时，在 {@link #NAME_WAIT_TICKS} 轮之前返回 null 等下一帧，之后回退到 lastName。
     */
    private static String resolveCitizenName(final BOWindow window)
    {
        // When there is no Text pane with id name, the wait is skipped and lastName is returned at
        // once, which may be null or a name from an earlier window.
        if (window.findPaneByID("name") instanceof Text nameText)
        {
            final String name = nameText.getTextAsString();
            if (name != null && !name.isBlank())
            {
                lastName = name;
                return name;
            }
            if (attempts < NAME_WAIT_TICKS)
            {
                return null; // 此帧未加载，下一帧再试，先不沿用旧名
            }
        }
        // The fallback may belong to a previously viewed citizen, since lastName is only
        // overwritten by a successful read.
        return lastName; // 记忆回退
    }

    /**
     * 打开对话窗并填入性格；已有性格则直接显示，空串表示尚无性格，此时按需生成。
     */
    private static void openDialog(final String citizenName)
    {
        try
        {
            final DialogWindow window = new DialogWindow(citizenName);
            window.open();
            // The window is opened before the lookup, so it exists even if the lookup then throws
            // into the catch below.
            final String p = lookupPersonality(citizenName);
            window.setPersonality(p);
            // Null means there is no integrated server, so generation is never requested; only the
            // empty string from lookupPersonality triggers it.
            if (p != null && p.isBlank()) // 无现成性格（空串）→ 按需生成
            {
                // Both callbacks are bound to this window instance, so a late result goes to the
                // dialog that asked for it.
                requestGeneration(citizenName, window::setPersonality, window::personalityFailed);
            }
        }
        catch (final Throwable t)
        {
            BelvaRel.LOGGER.warn("[BelvaRel] 打开对话窗失败: {}", t.toString());
        }
    }

    /** 按名查已有性格：返回性格文本，"" = 尚无需生成，null = 无单人服务端。 */
    private static String lookupPersonality(final String citizenName)
    {
        final Minecraft mc = Minecraft.m_91087_();
        final IntegratedServer server = mc.m_91092_();
        if (server == null) { return null; }
        final ServerLevel level = server.m_129783_();
        if (level == null) { return null; }
        // 两个市民可能同名：此时取首个命中者的性格并记录警告。
        String found = null;
        boolean duplicate = false;
        // Only states whose name matches and that already hold a personality count; the loop stops
        // at the second such match and keeps the first.
        for (final AiState st : AiStateStore.get(level).all())
        {
            if (!citizenName.equals(st.name()) || !st.hasPersonality()) { continue; }
            if (found != null) { duplicate = true; break; }
            found = st.personality();
        }
        if (duplicate)
        {
            BelvaRel.LOGGER.warn("[BelvaRel] 存在同名殖民者「{}」，性格显示可能不准", citizenName);
        }
        // A name with no stored personality returns the empty string, which is the signal for
        // openDialog to request generation.
        return found == null ? "" : found;
    }

    /**
     * 异步按需生成：在服务端线程查找市民并生成性格，
     * 完成后经客户端主线程 mc.execute 把文本或失败原因回填给对话窗。
     */
    private static void requestGeneration(final String citizenName, final Consumer<String> onReady,
        final Consumer<Component> onFailed)
    {
        final Minecraft mc = Minecraft.m_91087_();
        final IntegratedServer server = mc.m_91092_();
        // Returns without calling either callback, so the dialog keeps whatever it was given.
        if (server == null) { return; }
        // Citizen lookup, state access and generation start all run on the server thread, not the
        // render thread.
        server.execute(() -> {
            try
            {
                final ServerLevel level = server.m_129783_();
                // The first citizen with an equal name across all colonies wins; a name not on any
                // roster yields null.
                final ICitizenData target = findCitizenByName(level, citizenName);
                if (target == null)
                {
                    BelvaRel.LOGGER.warn("[BelvaRel] 找不到殖民者「{}」，无法生成性格（访客不在殖民地名册内）",
                        citizenName);
                    deliverFailure(mc, onFailed, Component.m_237115_("belvarel.personality.notCitizen"));
                    return;
                }
                // getOrCreate means a state is recorded for this citizen even if generation later
                // fails.
                final AiState state = AiStateStore.get(level).getOrCreate(target.getUUID(), target.getName());
                if (state.hasPersonality()) // 已生成 → 直接回填
                {
                    deliverToClient(mc, onReady, state.personality());
                    return;
                }
                // Generation proceeds when a backend is configured or debug echo mode is on; only
                // when both are false does it stop here.
                if (!BelvaRelConfig.INSTANCE.backendConfigured() && !BelvaRelConfig.INSTANCE.debugEchoMode.get())
                {
                    BelvaRel.LOGGER.warn("[BelvaRel] 后端未配置，无法为 {} 生成性格", citizenName);
                    deliverFailure(mc, onFailed, Component.m_237115_("belvarel.personality.noBackend"));
                    return;
                }
                final IColony colony = target.getColony();
                // Concatenation binds tighter than the conditional, so the whole
                // name-plus-buildings string is the non-null branch and a null colony gives an
                // empty context.
                final String ctx = colony == null ? "" : colony.getName()
                    + "；已建成建筑：" + ActionGateway.buildingNamesForPrompt(colony);
                BelvaRel.LOGGER.info("[BelvaRel] 按需为 {} 生成性格…", citizenName);
                // The text is read back from state after the future completes rather than from the
                // future's value, and a null or blank result counts as failure.
                BelvaRel.personality().ensurePersonality(level, state, ColonistSnapshot.of(target), ctx)
                    .thenRun(() -> {
                        final String text = state.personality();
                        if (text != null && !text.isBlank()) { deliverToClient(mc, onReady, text); }
                        else { deliverFailure(mc, onFailed, Component.m_237115_("belvarel.personality.genFailed")); }
                    });
            }
            catch (final Throwable t)
            {
                BelvaRel.LOGGER.warn("[BelvaRel] 按需生成性格失败: {}", t.toString());
                deliverFailure(mc, onFailed, Component.m_237115_("belvarel.personality.genFailed"));
            }
        });
    }

    /** 在客户端主线程回填生成失败原因。 */
    private static void deliverFailure(final Minecraft mc, final Consumer<Component> onFailed, final Component reason)
    {
        // Failure reasons are applied on the client thread, and errors in the callback are logged
        // instead of propagating.
        mc.execute(() -> {
            try { onFailed.accept(reason); }
            catch (final Throwable t) { BelvaRel.LOGGER.warn("[BelvaRel] 回填性格失败提示时出错: {}", t.toString()); }
        });
    }

    /** 跨所有殖民地按名字找市民。 */
    private static ICitizenData findCitizenByName(final ServerLevel level, final String name)
    {
        for (final IColony colony : IColonyManager.getInstance().getColonies(level))
        {
            for (final ICitizenData citizen : colony.getCitizenManager().getCitizens())
            {
                // Exact, case-sensitive equality; the first hit ends both loops.
                if (name.equals(citizen.getName())) { return citizen; }
            }
        }
        return null;
    }

    private static void deliverToClient(final Minecraft mc, final Consumer<String> onReady, final String text)
    {
        // Mirrors deliverFailure for the success text, running the callback on the client thread
        // and catching any error it throws.
        mc.execute(() -> {
            try { onReady.accept(text); }
            catch (final Throwable t) { BelvaRel.LOGGER.warn("[BelvaRel] 回填性格失败: {}", t.toString()); }
        });
    }
}
