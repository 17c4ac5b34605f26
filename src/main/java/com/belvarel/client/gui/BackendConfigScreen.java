/*
 * Builds and runs a settings form for the chat backend. Each layout pass reads either the saved
 * configuration or a pending draft, creates one widget per value on a fixed 300-pixel grid, and
 * records labels that the draw pass paints beside them. Buttons go through ProfileStore to switch,
 * create or delete named profiles, through ConfigApplier to validate and apply the form, and
 * through BackendTester for asynchronous connection tests and model-list fetches, whose results
 * come back as status text. The draft and pendingSlot fields carry a model pick across the trip to
 * the selection screen and back.
 */
package com.belvarel.client.gui;

import com.belvarel.BelvaRel;
import com.belvarel.config.ConfigApplier;
import com.belvarel.config.ProfileStore;
import com.belvarel.stats.UsageStats;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/**
 * 后端设置界面：顶部为配置档切换 / 新建 / 删除，其下依次是 API 地址、API 密钥、
 * 默认 / 个性化定时任务 / 聊天三个模型槽位、temperature / 超时 / 重试、
 * 关闭思考与本地降级开关、本地降级地址，底部为测试 / 保存 / 取消。
 *
 * 模型槽位的"拉取"会调 GET {baseUrl}/models 下载模型列表弹窗选择；
 * "测试连接"按默认模型发一次最小请求验证连通性，不保存。
 */
public class BackendConfigScreen extends Screen {

    /**
     * Vertical pitch of one form row: 20-pixel widgets plus a 2-pixel gap. Ten rows, from the
     * profile switcher down to the bottom buttons, place the buttons at top + 198.
     */
    private static final int ROW = 22;

    private static final int LABEL_W = 72;
    private static final int FIELD_W = 180;
    private static final int BTN_W = 44;
    /**
     * Total form width, and left is centred on it. For example, a 427-pixel screen gives left =
     * (427 - 300) / 2 = 63, while anything narrower than 316 pixels clamps left to 8.
     */
    private static final int CONTENT_W = LABEL_W + FIELD_W + 4 + BTN_W; // 300

    /**
     * Screen shown again when this one is closed.
     */
    private final Screen parent;
    /**
     * Labels collected during layout and painted on every draw. They are cleared at the start of
     * each layout pass, so rebuilds don't duplicate them.
     */
    private final List<LabelEntry> labels = new ArrayList<>();

    /**
     * Top-left origin of the form, recomputed on each layout pass and reused by the draw pass to
     * place the status lines.
     */
    private int left;
    private int top;

    // 当前激活的配置档（顶部切换器）
    private CycleButton<String> profileButton;
    private Button newProfileButton;
    private Button deleteProfileButton;

    // 核心
    private EditBox apiUrlBox;
    private EditBox apiKeyBox;
    private Button showKeyButton;
    // 按用途分槽位：默认 / 个性化定时任务 / 聊天；每行一个拉取按钮
    private EditBox modelBox;
    private Button fetchModelButton;
    private EditBox modelPersonalityBox;
    private Button fetchPersonalityButton;
    private EditBox modelChatBox;
    private Button fetchChatButton;

    // 服务
    private EditBox temperatureBox;
    private EditBox timeoutBox;
    private EditBox retriesBox;

    // 高级
    private Checkbox thinkingCheck;
    private Checkbox fallbackCheck;
    private EditBox fallbackUrlBox;

    // 按钮
    private Button testButton;
    private Button saveButton;
    private Button cancelButton;

    /**
     * False on construction, so the key starts masked.
     */
    private boolean keyVisible;

    /**
     * Last status message and its RGB colour: red for errors, green for success, grey while
     * waiting.
     */
    private Component status;
    private int statusColor = 0xAAAAAA;

    /** 打开"选择模型"弹窗前暂存的草稿（从当前输入框构造） */
    private ConfigApplier.Values draft;
    /** 本次模型弹窗要写回哪个槽位 */
    private ModelSlot pendingSlot;

    /** 聊天 / 个性化 / 默认三个模型槽位，分别对应独立 EditBox 与"拉取"按钮 */
    private enum ModelSlot { DEFAULT, PERSONALITY, CHAT }

    /**
     * A translated label and the pixel position where the draw pass paints it.
     */
    private record LabelEntry(Component text, int x, int y) {}

    /**
     * Starts with the ready message; no widgets are created here, only by the layout method.
     */
    public BackendConfigScreen(Screen parent) {
        super(Component.m_237115_("belvarel.config.title"));
        this.parent = parent;
        this.status = Component.m_237115_("belvarel.config.status.ready");
    }

    /**
     * Lays out every widget from top to bottom, advancing y by ROW per row. Form values come from
     * draft while a model pick is pending, and otherwise from the saved configuration.
     */
    @Override
    protected void m_7856_() {
        labels.clear();
        left = Math.max(8, (this.f_96543_ - CONTENT_W) / 2);
        // Centres the form on a 242-pixel block that ends below the usage-stats line at top + 233.
        // It never starts above y = 24, so the title at y = 14 stays clear.
        top = Math.max(24, (this.f_96544_ - 242) / 2);

        ConfigApplier.Values base = draft != null ? draft : fromConfig();
        BelvaRel.LOGGER.info("[BelvaRel] 后端设置界面：{}", UsageStats.line().getString());
        int fieldX = left + LABEL_W;
        int btnX = fieldX + FIELD_W + 4;
        int y = top;

        // 配置档切换器（置于顶部；新建/删除命名预设）
        var store = ProfileStore.get();
        // Lists every stored profile name, starts on the active one, and shows each name as
        // literal text. Choosing a value calls onSwitchProfile.
        this.profileButton = this.m_142416_(CycleButton.<String>m_168894_(v -> net.minecraft.network.chat.Component.m_237113_(v))
                .m_168948_(store.activeName())
                .m_232502_(store.names())
                .m_168936_(fieldX, y, 108, 20, Component.m_237115_("belvarel.config.profile"),
                        (btn, val) -> this.onSwitchProfile(val)));
        // New and delete sit 112 and 166 pixels right of fieldX, beside the 108-pixel cycle
        // button.
        this.newProfileButton = this.m_142416_(Button.m_253074_(
                Component.m_237115_("belvarel.config.profile.new"), b -> this.onNewProfile())
                .m_252987_(fieldX + 112, y, 50, 20).m_253136_());
        this.deleteProfileButton = this.m_142416_(Button.m_253074_(
                Component.m_237115_("belvarel.config.profile.delete"), b -> this.onDeleteProfile())
                .m_252987_(fieldX + 166, y, 50, 20).m_253136_());
        y += ROW;

        // Full-width field of 180 + 4 + 44 = 228 pixels, reaching the right edge of the form
        // because this row has no button.
        this.apiUrlBox = textField(fieldX, y, FIELD_W + 4 + BTN_W, base.apiUrl(), 512);
        label("belvarel.config.apiUrl", left, y);
        y += ROW;

        // Narrowed to 132 pixels so the show/hide button fits at btnX on the same row.
        this.apiKeyBox = textField(fieldX, y, FIELD_W - BTN_W - 4, base.apiKey(), 512);
        label("belvarel.config.apiKey", left, y);
        this.showKeyButton = this.m_142416_(Button.m_253074_(
                        Component.m_237115_("belvarel.config.show"), b -> this.toggleKeyVisibility())
                .m_252987_(btnX, y, BTN_W, 20).m_253136_());
        // Has to run after apiKeyBox exists, since it installs the masking formatter on that box.
        applyKeyMask();
        y += ROW;

        // 三个模型槽位：默认 / 个性化定时任务 / 聊天，每行一个"拉取"按钮
        this.modelBox = textField(fieldX, y, FIELD_W - BTN_W - 4, base.model(), 256);
        label("belvarel.config.model", left, y);
        this.fetchModelButton = fetchButton(btnX, y, ModelSlot.DEFAULT);
        y += ROW;

        this.modelPersonalityBox = textField(fieldX, y, FIELD_W - BTN_W - 4, base.modelPersonality(), 256);
        label("belvarel.config.modelPersonality", left, y);
        this.fetchPersonalityButton = fetchButton(btnX, y, ModelSlot.PERSONALITY);
        y += ROW;

        this.modelChatBox = textField(fieldX, y, FIELD_W - BTN_W - 4, base.modelChat(), 256);
        label("belvarel.config.modelChat", left, y);
        this.fetchChatButton = fetchButton(btnX, y, ModelSlot.CHAT);
        y += ROW;

        // The three numeric fields share one row at 100-pixel steps, with each label placed 34
        // pixels left of its 46-pixel box.
        this.temperatureBox = numberField(fieldX, y, 46, base.temperature());
        label("belvarel.config.temperature", fieldX - 34, y);
        this.timeoutBox = numberField(fieldX + 100, y, 46, base.timeout());
        label("belvarel.config.timeout", fieldX + 66, y);
        this.retriesBox = numberField(fieldX + 200, y, 46, base.retries());
        label("belvarel.config.retries", fieldX + 166, y);
        y += ROW;

        this.thinkingCheck = this.m_142416_(new Checkbox(
                left, y, 150, 20, Component.m_237115_("belvarel.config.disableThinking"),
                base.disableThinking()));
        // Initially ticked exactly when a fallback URL is stored. This matches currentValues,
        // which stores an empty URL whenever this box is unticked, so the state survives a save
        // and reopen.
        this.fallbackCheck = this.m_142416_(new Checkbox(
                left + 158, y, 130, 20, Component.m_237115_("belvarel.config.localFallback"),
                !base.localFallbackUrl().isBlank()));
        y += ROW;

        this.fallbackUrlBox = textField(fieldX, y, FIELD_W + 4 + BTN_W, base.localFallbackUrl(), 512);
        label("belvarel.config.localFallbackUrl", left, y);
        y += ROW;

        // 底部：测试 / 保存 / 取消
        int bw = 76;
        // Bottom row of three 76-pixel buttons spaced 8 pixels apart, at left, left + 84 and left
        // + 168.
        this.testButton = this.m_142416_(Button.m_253074_(
                        Component.m_237115_("belvarel.config.test"), b -> this.onTest())
                .m_252987_(left, y, bw, 20).m_253136_());
        this.saveButton = this.m_142416_(Button.m_253074_(
                        Component.m_237115_("belvarel.config.save"), b -> this.onSave())
                .m_252987_(left + bw + 8, y, bw, 20).m_253136_());
        this.cancelButton = this.m_142416_(Button.m_253074_(
                        Component.m_237115_("belvarel.config.cancel"), b -> this.m_7379_())
                .m_252987_(left + (bw + 8) * 2, y, bw, 20).m_253136_());
    }

    /**
     * Creates a 20-pixel-high text box with the given character limit and registers it with the
     * screen before returning it. A null value becomes an empty box.
     */
    private EditBox textField(int x, int y, int w, String value, int maxLength) {
        EditBox box = new EditBox(this.f_96547_, x, y, w, 20, Component.m_237119_());
        box.m_94199_(maxLength);
        box.m_94144_(value == null ? "" : value);
        return this.m_142416_(box);
    }

    /**
     * Numeric box limited to six characters. The filter accepts digits with at most one dot, so
     * "0.7", "30" and "" pass while "-1" or "1e3" are rejected as they are typed.
     */
    private EditBox numberField(int x, int y, int w, String value) {
        EditBox box = new EditBox(this.f_96547_, x, y, w, 20, Component.m_237119_());
        box.m_94199_(6);
        box.m_94153_(s -> s.matches("\\d*(\\.\\d*)?"));
        box.m_94144_(value);
        return this.m_142416_(box);
    }

    /**
     * The click passes slot to onFetch, which tells the later model pick which box to fill.
     */
    private Button fetchButton(int x, int y, ModelSlot slot) {
        return this.m_142416_(Button.m_253074_(
                        Component.m_237115_("belvarel.config.fetch"), b -> this.onFetch(slot))
                .m_252987_(x, y, BTN_W, 20).m_253136_());
    }

    /**
     * Stored 6 pixels below the row top, so the text sits roughly centred against the 20-pixel
     * widget.
     */
    private void label(String key, int x, int y) {
        labels.add(new LabelEntry(Component.m_237115_(key), x, y + 6));
    }

    /**
     * Flips visibility, swaps the button caption between show and hide, and reinstalls the
     * formatter.
     */
    private void toggleKeyVisibility() {
        this.keyVisible = !this.keyVisible;
        this.showKeyButton.m_93666_(Component.m_237115_(
                keyVisible ? "belvarel.config.hide" : "belvarel.config.show"));
        applyKeyMask();
    }

    /**
     * When hidden, the box draws one bullet per character, so "abcd" appears as four bullets. Only
     * the drawn text changes; currentValues still reads the typed key.
     */
    private void applyKeyMask() {
        this.apiKeyBox.m_94149_((text, cursor) -> keyVisible
                ? FormattedCharSequence.m_13714_(text, Style.f_131099_)
                : FormattedCharSequence.m_13714_("•".repeat(text.length()), Style.f_131099_));
    }

    // ---------------- 交互逻辑 ----------------

    private ConfigApplier.Values currentValues() {
        // Snapshots every widget into a Values record in this order: URL, key, three models,
        // temperature, timeout, retries, thinking flag and fallback URL. The numeric fields stay
        // as raw strings.
        return new ConfigApplier.Values(
                apiUrlBox.m_94155_(),
                apiKeyBox.m_94155_(),
                modelBox.m_94155_(),
                modelPersonalityBox.m_94155_(),
                modelChatBox.m_94155_(),
                temperatureBox.m_94155_(),
                timeoutBox.m_94155_(),
                retriesBox.m_94155_(),
                thinkingCheck.m_93840_(),
                // 未勾选本地降级时降级地址传空串
                fallbackCheck.m_93840_() ? fallbackUrlBox.m_94155_() : "");
    }

    /**
     * Validates first and stops, showing the returned error key in red. Only a null result lets
     * the values be applied and then copied into the active profile.
     */
    private void onSave() {
        ConfigApplier.Values values = currentValues();
        String error = ConfigApplier.validate(values);
        if (error != null) {
            setStatus(Component.m_237115_(error), 0xFF5555);
            return;
        }
        ConfigApplier.apply(values);
        // 写回当前配置档（保持与命名配置同步）
        ProfileStore.get().updateActive(values);
        setStatus(Component.m_237115_("belvarel.config.status.saved"), 0x55FF55);
    }

    /** 读取当前配置作为界面初始值 */
    private static ConfigApplier.Values fromConfig() {
        // Returns ConfigApplier's current values unchanged; used whenever no draft is pending.
        return ConfigApplier.current();
    }

    /** 切换配置档，成功后按新配置档重建界面 */
    private void onSwitchProfile(String name) {
        // Ignores null and re-selection of the already active name, and stops silently if the
        // store refuses the switch.
        if (name == null || name.equals(ProfileStore.get().activeName())) return;
        if (!ProfileStore.get().switchTo(name)) return;
        // 草稿作废，按新配置档重建输入框
        this.draft = null;
        setStatus(Component.m_237110_("belvarel.config.status.switched", name), 0x55FF55);
        // 重建组件以刷新所有输入框
        this.f_96541_.execute(this::m_232761_);
    }

    /** 新建配置档：用当前表单内容作为新配置档的初始值，并立即应用 */
    private void onNewProfile() {
        // Captured before the prompt opens, so the new profile receives the form as it was when
        // the button was pressed.
        ConfigApplier.Values snapshot = currentValues();
        this.f_96541_.m_91152_(new TextPromptScreen(this,
                "belvarel.config.profile.newPrompt", "", name -> {
                    // A taken name only sets an error status; nothing is created and the screen is
                    // not rebuilt.
                    if (ProfileStore.get().exists(name)) {
                        setStatus(Component.m_237110_("belvarel.config.profile.nameTaken", name), 0xFF5555);
                        return;
                    }
                    ProfileStore.get().create(name, snapshot);
                    // Applies whatever ProfileStore reports as active after create, then drops the
                    // draft so the rebuild shows the stored values.
                    ConfigApplier.apply(ProfileStore.get().activeValues());
                    this.draft = null;
                    setStatus(Component.m_237110_("belvarel.config.status.switched", name), 0x55FF55);
                    this.f_96541_.execute(this::m_232761_);
                }));
    }

    /** 删除当前配置档（确认后），并应用删除后处于激活状态的配置档 */
    private void onDeleteProfile() {
        // Captured now so that the confirmation text and the deletion refer to the same profile.
        final String name = ProfileStore.get().activeName();
        // Refuses to delete the only remaining profile before any dialog opens.
        if (ProfileStore.get().size() <= 1) {
            setStatus(Component.m_237115_("belvarel.config.profile.deleteLast"), 0xFF5555);
            return;
        }
        this.f_96541_.m_91152_(new ConfirmScreen(yes -> {
            // Either answer first returns to this screen; the store is touched only on yes.
            this.f_96541_.m_91152_(this);
            if (!yes) return;
            if (ProfileStore.get().delete(name)) {
                ConfigApplier.apply(ProfileStore.get().activeValues());
                this.draft = null;
                setStatus(Component.m_237110_("belvarel.config.status.switched",
                        ProfileStore.get().activeName()), 0x55FF55);
                this.f_96541_.execute(this::m_232761_);
            } else {
                setStatus(Component.m_237115_("belvarel.config.profile.deleteLast"), 0xFF5555);
            }
        }, Component.m_237115_("belvarel.config.profile.deleteConfirmTitle"),
                Component.m_237110_("belvarel.config.profile.deleteConfirm", name),
                Component.m_237115_("belvarel.config.confirm"),
                Component.m_237115_("belvarel.config.cancel")));
    }

    /** 把所选模型写入对应槽位，产出新草稿 */
    private static ConfigApplier.Values withModelPick(ConfigApplier.Values v, ModelSlot slot, String picked) {
        // Copies every field of v and replaces only the slot's model with picked. For example,
        // CHAT puts picked in the fifth position and keeps the default and personality models.
        return switch (slot) {
            case DEFAULT -> new ConfigApplier.Values(v.apiUrl(), v.apiKey(), picked, v.modelPersonality(),
                    v.modelChat(), v.temperature(), v.timeout(), v.retries(), v.disableThinking(),
                    v.localFallbackUrl());
            case PERSONALITY -> new ConfigApplier.Values(v.apiUrl(), v.apiKey(), v.model(), picked,
                    v.modelChat(), v.temperature(), v.timeout(), v.retries(), v.disableThinking(),
                    v.localFallbackUrl());
            case CHAT -> new ConfigApplier.Values(v.apiUrl(), v.apiKey(), v.model(), v.modelPersonality(),
                    picked, v.temperature(), v.timeout(), v.retries(), v.disableThinking(),
                    v.localFallbackUrl());
        };
    }

    /**
     * Trims, then parses; any failure returns fallback, including a null string, an empty box or a
     * decimal. So " 45 " gives 45, while "12.5" gives the fallback.
     */
    private static int parseInt(String raw, int fallback) {
        try {
            return Integer.parseInt(raw.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Tests the unsaved form values. The URL and default model must be non-blank and are trimmed,
     * the key is passed as typed, and a timeout that doesn't parse falls back to 30 seconds. The
     * status shows testing until BackendTester calls back on the client thread with a green or red
     * message.
     */
    private void onTest() {
        String apiUrl = apiUrlBox.m_94155_();
        if (apiUrl == null || apiUrl.trim().isEmpty()) {
            setStatus(Component.m_237115_("belvarel.config.error.apiUrl.empty"), 0xFF5555);
            return;
        }
        String model = modelBox.m_94155_();
        if (model == null || model.trim().isEmpty()) {
            setStatus(Component.m_237115_("belvarel.config.error.model.empty"), 0xFF5555);
            return;
        }
        setStatus(Component.m_237115_("belvarel.config.status.testing"), 0xAAAAAA);
        BackendTester.test(apiUrl.trim(), apiKeyBox.m_94155_(), model.trim(),
                parseInt(timeoutBox.m_94155_(), 30),
                result -> setStatus(result.message(), result.ok() ? 0x55FF55 : 0xFF5555));
    }

    /**
     * Saves the current form as draft and remembers the slot before the request starts. On success
     * a ModelSelectScreen opens with the ids, and a pick rewrites only that slot of the draft,
     * which the next layout pass loads into the boxes.
     */
    private void onFetch(ModelSlot slot) {
        String apiUrl = apiUrlBox.m_94155_();
        if (apiUrl == null || apiUrl.trim().isEmpty()) {
            setStatus(Component.m_237115_("belvarel.config.error.apiUrl.empty"), 0xFF5555);
            return;
        }
        setStatus(Component.m_237115_("belvarel.config.status.fetching"), 0xAAAAAA);
        this.draft = currentValues();
        this.pendingSlot = slot;
        BackendTester.fetchModels(apiUrl.trim(), apiKeyBox.m_94155_(),
                parseInt(timeoutBox.m_94155_(), 30), result -> {
                    if (!result.ok()) {
                        setStatus(result.message(), 0xFF5555);
                        return;
                    }
                    setStatus(result.message(), 0x55FF55);
                    this.f_96541_.m_91152_(new ModelSelectScreen(this, result.models(),
                            picked -> this.draft = withModelPick(this.draft, this.pendingSlot, picked)));
                });
    }

    /**
     * Only stores text and colour; the draw method reads them on its next run.
     */
    private void setStatus(Component text, int color) {
        this.status = text;
        this.statusColor = color;
    }

    /**
     * Enables save only while ConfigApplier.validate accepts the current form, re-checked each
     * time this method runs. The null check covers runs before layout has created the button.
     */
    @Override
    public void m_86600_() {
        super.m_86600_();
        if (saveButton != null) {
            saveButton.f_93623_ = ConfigApplier.validate(currentValues()) == null;
        }
    }

    /**
     * Paints the background, then the widgets, then the title centred at y = 14 and the collected
     * labels. Below the form go the status at top + 222, four pixels under the buttons that end at
     * top + 218, and the usage statistics 11 pixels lower.
     */
    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(guiGraphics);
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);

        guiGraphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 14, 0xFFFFFF);

        // 字段标签
        for (LabelEntry entry : labels) {
            guiGraphics.m_280614_(this.f_96547_, entry.text(), entry.x(), entry.y(), 0xE0E0E0, false);
        }

        // 底部状态 + 使用统计
        int statusY = top + 220 + 2;
        guiGraphics.m_280614_(this.f_96547_, status, left, statusY, statusColor, false);
        guiGraphics.m_280614_(this.f_96547_, UsageStats.line(), left, statusY + 11, 0xA8A8A8, false);
    }

    /**
     * Returns to the parent screen without saving, so unsaved form edits are dropped.
     */
    @Override
    public void m_7379_() {
        this.f_96541_.m_91152_(parent);
    }
}
