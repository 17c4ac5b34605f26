/*
 * Builds the mod's Forge configuration spec and the single object whose fields hold each config
 * value. The static initializer hands the private constructor to `Builder.configure`, which runs
 * it once and then builds the spec. The constructor defines every value inside five named sections
 * (`backend`, `trigger`, `npcChat`, `actions`, `general`) that are opened and closed in sequence.
 * Callers read values with `get()` on the public fields. The `effective*` methods combine the
 * `preset` string with those values: cheap caps them, quality raises them, and any other preset
 * string keeps the raw value or a middle default.
 */
package com.belvarel.config;

import java.util.List;
import java.util.Locale;

import net.minecraftforge.common.ForgeConfigSpec;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 配置项全集中在这里。
 *
 * 与 token 消耗直接相关的几项（见 effective*()）会按 preset 调整：
 * cheap 压低上限，quality 抬高下限，其余档位直接用手调值。
 */
public final class BelvaRelConfig {

    public static final BelvaRelConfig INSTANCE;
    public static final ForgeConfigSpec SPEC;

    // ===== 后端：OpenAI 兼容端点 =====
    public final ForgeConfigSpec.ConfigValue<String> apiUrl, apiKey, model, modelPersonality, modelChat;
    public final ForgeConfigSpec.DoubleValue temperature;
    /**
     * `maxTokens` (range 16–4096) is meant to be read through `effectiveMaxTokens()`, which the
     * preset may raise or lower.
     */
    public final ForgeConfigSpec.IntValue maxTokens, timeoutSeconds, maxRetries;
    public final ForgeConfigSpec.BooleanValue disableThinking;
    public final ForgeConfigSpec.ConfigValue<String> localFallbackUrl;
    // ===== 触发：玩家 ↔ 殖民者 =====
    public final ForgeConfigSpec.IntValue chatRadius, maxResponders, perColonistCooldownSec;
    /**
     * `historyMaxTurns` is meant to be read through `effectiveHistoryMaxTurns()`, so the preset
     * can override it.
     */
    public final ForgeConfigSpec.IntValue historyMaxTurns, historyKeepTurns, minPlayerMessageLength;
    public final ForgeConfigSpec.BooleanValue historySummaryEnabled;
    /**
     * `define` with a String default does not restrict the value, so `rosterMode` accepts any
     * text, not only `nearby` or `off`.
     */
    public final ForgeConfigSpec.ConfigValue<String> rosterMode;
    public final ForgeConfigSpec.IntValue rosterMaxNames;
    public final ForgeConfigSpec.DoubleValue playerLineDelaySec;
    public final ForgeConfigSpec.BooleanValue dialogEnabled;
    public final ForgeConfigSpec.IntValue dialogInputMaxChars;
    public final ForgeConfigSpec.BooleanValue eventsEnabled;
    public final ForgeConfigSpec.IntValue eventsMaxKept;
    public final ForgeConfigSpec.BooleanValue npcInitiateEnabled;
    public final ForgeConfigSpec.IntValue npcInitiateCooldownSec;
    public final ForgeConfigSpec.IntValue npcInitiateGlobalCooldownSec;
    // ===== 触发：NPC ↔ NPC =====
    public final ForgeConfigSpec.BooleanValue npcChatEnabled;
    public final ForgeConfigSpec.IntValue npcChatScanIntervalSec, npcChatHearRadius, npcChatPairRadius;
    public final ForgeConfigSpec.IntValue npcChatGlobalCooldownSec, npcChatPerColonistCooldownSec;
    public final ForgeConfigSpec.IntValue npcChatMaxConcurrent, npcChatTurns, npcChatLineDelaySec;
    public final ForgeConfigSpec.BooleanValue npcChatPreferRelatives;
    public final ForgeConfigSpec.IntValue npcChatQuietAfterPlayerSec;
    // ===== 行动 =====
    public final ForgeConfigSpec.BooleanValue actionsEnabled;
    /**
     * The list is typed as `? extends String` because `defineList` returns that wildcard type; the
     * element validator below checks only the element type.
     */
    public final ForgeConfigSpec.ConfigValue<List<? extends String>> actionTypes;
    public final ForgeConfigSpec.IntValue actionMaxPerHour;
    public final ForgeConfigSpec.BooleanValue actionRequireConfirm;
    // ===== 其他 =====
    public final ForgeConfigSpec.ConfigValue<String> language;
    public final ForgeConfigSpec.BooleanValue debugEchoMode, logTokens;
    public final ForgeConfigSpec.ConfigValue<String> writingRules;
    public final ForgeConfigSpec.ConfigValue<String> preset;

    static {
        // `configure` calls the constructor with the builder and builds the spec afterwards, so
        // every value must be defined before the constructor returns; both statics are assigned
        // here from the same pair, which ties `INSTANCE`'s values to `SPEC`.
        Pair<BelvaRelConfig, ForgeConfigSpec> p = new ForgeConfigSpec.Builder().configure(BelvaRelConfig::new);
        INSTANCE = p.getLeft();
        SPEC = p.getRight();
    }

    /**
     * Each `push` opens a section path and must be matched by a `pop` before the next section;
     * without it, the following keys would nest under the previous section's path.
     */
    private BelvaRelConfig(ForgeConfigSpec.Builder b) {
        b.comment("==== 后端：OpenAI 兼容端点 ====").push("backend");
        apiUrl = b.comment("接口基地址，需包含 /v1，例如 https://your-endpoint/v1")
                .define("apiUrl", "");
        apiKey = b.comment("API Key（留空表示无鉴权）").define("apiKey", "");
        model = b.comment("默认模型").define("model", "");
        modelPersonality = b.comment("性格生成用模型（留空则用 model）").define("modelPersonality", "");
        modelChat = b.comment("NPC 闲聊用模型（留空则用 model）"
                + "，用于分层省钱").define("modelChat", "");
        temperature = b.comment("采样温度").defineInRange("temperature", 0.8, 0.0, 2.0);
        maxTokens = b.comment("单次回复的目标 token 上限（正文额度）",
                        "实际请求会在它之上再加 900 的思考链预留：第三方端点常常不支持关闭思考，",
                        "而 max_tokens 是上限不是配额，多留不花钱；首轮被截断反倒要浪费一整个请求。")
                .defineInRange("maxTokens", 150, 16, 4096);
        timeoutSeconds = b.comment("单次请求超时（秒）").defineInRange("timeoutSeconds", 30, 5, 300);
        maxRetries = b.comment("失败重试次数").defineInRange("maxRetries", 2, 0, 5);
        disableThinking = b.comment("关闭 reasoning/thinking（若端点支持）",
                        "会一并发送 thinking / enable_thinking / reasoning_effort 三个字段。",
                        "端点若因此报 400（Ollama 对非思考模型就是这样），程序会自动去掉重发，无需手动关。")
                .define("disableThinking", true);
        localFallbackUrl = b.comment("本地兜底端点（如 Ollama，http://localhost:11434/v1）；留空则禁用")
                .define("localFallbackUrl", "");
        b.pop();

        b.comment("==== 触发：玩家 ↔ 殖民者 ====").push("trigger");
        chatRadius = b.comment("玩家发言被「听到」的半径（格）").defineInRange("chatRadius", 16, 1, 128);
        maxResponders = b.comment("一次发言最多几个殖民者接话").defineInRange("maxResponders", 2, 1, 8);
        perColonistCooldownSec = b.comment("单个殖民者接话冷却（秒）").defineInRange("perColonistCooldownSec", 60, 0, 86400);
        historyMaxTurns = b.comment("进提示词的对话轮数（直接影响 token，是 prompt 里最大的一项）").defineInRange("historyMaxTurns", 6, 0, 100);
        historyKeepTurns = b.comment("AiState 实际保留的对话轮数（只影响能回溯多久，不影响 token）").defineInRange("historyKeepTurns", 20, 0, 200);
        historySummaryEnabled = b.comment("把更早的历史压成摘要").define("historySummaryEnabled", true);
        minPlayerMessageLength = b.comment("玩家发言短于此长度不触发").defineInRange("minPlayerMessageLength", 2, 0, 100);
        rosterMode = b.comment("名册范围：nearby = 元指令 + 附近熟人名单（省 token）；off = 仅元指令",
                        "两档都包含「不要否认同乡存在」的元指令，改 off 不会让 NPC 否认同乡。",
                        "殖民地越大，全量名册越贵：250 人的存档实测约 +1800 token。")
                .define("rosterMode", "nearby");
        rosterMaxNames = b.comment("nearby 档最多列几个名字（0 = 只留元指令）").defineInRange("rosterMaxNames", 20, 0, 60);
        // This delay is a double, so fractional seconds such as the default 1.5 are allowed;
        // `npcChatLineDelaySec` is an int and takes only whole seconds.
        playerLineDelaySec = b.comment("玩家发言的多条回复逐句显示，相邻两句的间隔（秒）；0 = 一次全出",
                "比 NPC 闲聊短一些，否则等回复会觉得卡。").defineInRange("playerLineDelaySec", 1.5, 0.0, 30.0);
        dialogEnabled = b.comment("启用一对一对话窗口（在殖民者窗口里增加「对话」入口）").define("dialogEnabled", true);
        dialogInputMaxChars = b.comment("一对一窗口里单条发言的字数上限").defineInRange("dialogInputMaxChars", 200, 1, 1000);
        eventsEnabled = b.comment("让殖民者记得殖民地发生的大事（袭击、阵亡、建筑落成、居民增减），",
                        "并在对话与闲聊中自然提起。采集全部来自游戏状态，不额外消耗 token 调用。")
                .define("eventsEnabled", true);
        // The number of events the preset puts into prompts comes from `effectiveEventsShown()`,
        // which does not read this value.
        eventsMaxKept = b.comment("事件缓冲保留条数（殖民者只看到最近几条）").defineInRange("eventsMaxKept", 20, 1, 200);
        npcInitiateEnabled = b.comment("允许空闲殖民者主动找玩家搭话（总开关）",
                        "搭话后玩家一直不回，该殖民者会被记一次「被无视」，连续两次后冷却翻倍。")
                .define("npcInitiateEnabled", true);
        npcInitiateCooldownSec = b.comment("同一个殖民者两次主动搭话的最小间隔（秒）")
                .defineInRange("npcInitiateCooldownSec", 600, 30, 86400);
        npcInitiateGlobalCooldownSec = b.comment("全服两次主动搭话的最小间隔（秒），防止多人同时被搭话")
                .defineInRange("npcInitiateGlobalCooldownSec", 900, 30, 86400);
        b.pop();

        b.comment("==== NPC ↔ NPC 空闲闲聊 ====").push("npcChat");
        npcChatEnabled = b.comment("启用殖民者之间自主闲聊").define("npcChatEnabled", true);
        npcChatScanIntervalSec = b.comment("扫描间隔（秒）").defineInRange("npcChatScanIntervalSec", 30, 5, 3600);
        npcChatHearRadius = b.comment("触发门槛兼消息投递半径（格）；需有玩家在此范围内")
                .defineInRange("npcChatHearRadius", 48, 8, 128);
        npcChatPairRadius = b.comment("两名殖民者之间的最大间距（格）").defineInRange("npcChatPairRadius", 8, 1, 64);
        npcChatGlobalCooldownSec = b.comment("全服两段对话的最小间隔（秒）").defineInRange("npcChatGlobalCooldownSec", 120, 0, 86400);
        npcChatPerColonistCooldownSec = b.comment("单个殖民者参与闲聊的冷却（秒）").defineInRange("npcChatPerColonistCooldownSec", 300, 0, 86400);
        npcChatMaxConcurrent = b.comment("同时进行的闲聊段数上限").defineInRange("npcChatMaxConcurrent", 1, 1, 8);
        npcChatTurns = b.comment("一段闲聊的来回轮数").defineInRange("npcChatTurns", 2, 1, 6);
        npcChatLineDelaySec = b.comment("一段闲聊中相邻两句台词之间的间隔（秒），避免一次刷屏；0 = 全部立即显示")
                .defineInRange("npcChatLineDelaySec", 4, 0, 30);
        npcChatPreferRelatives = b.comment("优先让亲属/伴侣配对").define("npcChatPreferRelatives", true);
        npcChatQuietAfterPlayerSec = b.comment("玩家发言后多少秒内不开启新的殖民者闲聊（秒），0 = 不限制",
                        "玩家正在跟人说话时，聊天的殖民者会插进同一个聊天框，玩家分不清哪句是回自己的。")
                .defineInRange("npcChatQuietAfterPlayerSec", 20, 0, 600);
        b.pop();

        b.comment("==== 行动（一期只做安全档） ====").push("actions");
        actionsEnabled = b.comment("允许 NPC 依言行事（总开关）").define("actionsEnabled", true);
        actionTypes = b.comment("允许的行动类型白名单。可选：",
                        "  send_message     —— 低声对玩家说一句",
                        "  fetch_resource   —— 从殖民地仓库取物资交给玩家",
                        "  request_repair   —— 请求维修建筑（官方接口）",
                        "  request_upgrade  —— 请求升级建筑（官方接口，耗资源较多，默认不开）",
                        "  assign_job       —— 把闲散人手安排到有空缺的岗位")
                .defineList("actionTypes", List.of("send_message", "fetch_resource", "request_repair", "assign_job"),
                        o -> o instanceof String);
        actionMaxPerHour = b.comment("每小时行动次数上限（防 NPC 把城市拆了）").defineInRange("actionMaxPerHour", 5, 0, 1000);
        actionRequireConfirm = b.comment("执行前需要玩家确认").define("actionRequireConfirm", false);
        b.pop();

        b.comment("==== 其他 ====").push("general");
        language = b.comment("提示词与回复语言").define("language", "zh_cn");
        debugEchoMode = b.comment("自测模式：不调 LLM，直接回声，用于验证管线").define("debugEchoMode", false);
        logTokens = b.comment("记录每次请求的 token 用量").define("logTokens", true);
        writingRules = b.comment("说话规则的详细程度",
                        "auto = 按端点自动判断（本机端点用 lite，远端用 full），默认；",
                        "full = 完整约束（11 条），指令遵循能力强的大模型用；",
                        "lite = 只保留 6 条核心（禁格言 / 要有实在内容 / 别重复自己），",
                        "  8B 级小模型用这个——约束越多小模型越顾不过来，反而会把表达搞坏。",
                        "判断只看回环地址（localhost / 127.0.0.1）；局域网主机要自己指定。")
                .define("writingRules", "auto");
        // Any string is accepted; `presetName()` lowercases it, and `balanced`, `custom` or an
        // unknown value all take the default branch in the `effective*` methods.
        preset = b.comment("省 token 档位：cheap / balanced / quality / custom").define("preset", "balanced");
        b.pop();
    }

    // ---- 生效值：preset 为 cheap / quality 时调整手调项 ----

    private String presetName() {
        // `String.valueOf` turns a null into the text "null", which then falls to the default
        // branch; `Locale.ROOT` keeps lowercasing independent of the JVM locale, so "QUALITY"
        // always matches "quality".
        return String.valueOf(preset.get()).toLowerCase(Locale.ROOT);
    }

    public int effectiveMaxTokens() {
        // Cheap only caps and quality only raises the token budget.
        return switch (presetName()) {
            // With the default of 150, cheap gives `min(150, 80)` = 80, while a hand-set 50 stays
            // 50.
            case "cheap" -> Math.min(maxTokens.get(), 80);
            // With 150, quality gives `max(150, 300)` = 300, while a hand-set 500 stays 500.
            case "quality" -> Math.max(maxTokens.get(), 300);
            default -> maxTokens.get();
        };
    }

    public int effectiveHistoryMaxTurns() {
        return switch (presetName()) {
            // With the default of 6, cheap gives 5; a hand-set 0 stays 0 under cheap but becomes
            // 15 under quality.
            case "cheap" -> Math.min(historyMaxTurns.get(), 5);
            case "quality" -> Math.max(historyMaxTurns.get(), 15);
            default -> historyMaxTurns.get();
        };
    }

    /** 档位化的 status 详细度：1 极简 / 2 标准 / 3 完整。 */
    public int effectiveStatusDetail() {
        // These levels depend only on the preset; no hand-set value feeds into them.
        return switch (presetName()) {
            case "cheap" -> 1;
            case "quality" -> 3;
            default -> 2;
        };
    }

    /** 提示词里带出几条最近事件：便宜档 2 条，标准 4 条，高质量 6 条。 */
    public int effectiveEventsShown() {
        // The count is fixed per preset and ignores `eventsMaxKept`, so quality asks for 6 even
        // when `eventsMaxKept` is set lower.
        return switch (presetName()) {
            case "cheap" -> 2;
            case "quality" -> 6;
            default -> 4;
        };
    }

    /** 后端是否填好了接口地址与模型。 */
    public boolean backendConfigured() {
        // `isBlank` also treats whitespace-only text as unset; `apiKey` is not checked because an
        // empty key means no authentication.
        return !apiUrl.get().isBlank() && !model.get().isBlank();
    }
}
