/*
 * Builds the system-plus-user message pairs sent to the chat model for personality cards, player
 * chat, unprompted greetings and citizen-to-citizen chat. systemPrefix builds the fixed part from
 * configuration alone: role, scene, numbered speaking rules chosen by resolvedRulesName, the JSON
 * reply format and, for player chat only, the whitelisted action types. context, appendRoster,
 * appendPersona and appendSpeakers then add the per-request world, colony, events, characters and
 * history to one StringBuilder. The allowed-speaker line comes near the end and gives the names
 * that the reply format requires speaker to use.
 */
package com.belvarel.ai;

import com.belvarel.config.BelvaRelConfig;
import com.belvarel.snapshot.ColonistSnapshot;
import com.belvarel.state.AiState;
import com.belvarel.state.AiStateStore;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 拼装各类对话的提示词。
 *
 * 每条请求都是「静态前缀 + 本次内容」两段：system 消息只随配置变化（角色、说话规则、回复格式），
 * 同一类请求每次都一样，便于端点做前缀缓存；user 消息才放世界、殖民地、人物、历史等本次内容。
 */
public final class PromptBuilder {

    /** 一位参与对话的殖民者：状态快照 + 持久化的 AI 状态。 */
    public record Persona(ColonistSnapshot snapshot, AiState state) {
    }

    /** 完整说话规则（11 条）。 */
    private static final String[] FULL_RULES = {
            "说人话：像村里人平常聊天那样口语化，不要写成文章。",
            "不许说格言、鸡汤、大道理，不要排比和比喻堆砌。",
            "每句话都要有实在内容：具体的事、具体的东西、具体的人。",
            "别重复自己：不要复述最近对话里说过的话，也不要换个说法再说一遍。",
            "简短：一次一两句，每句不超过 40 个字。",
            "只说自己知道的事：依据状态、殖民地情况和近期大事说话，不编造不存在的人和建筑。",
            "符合身份：职业、心情、忙闲、是否犯困都要体现在语气里。",
            "不替玩家说话，也不描述玩家的动作或想法。",
            "不要旁白和动作描写（如 *笑了笑*），不要表情符号。",
            "正面回应别人的话；不知道就直说不知道。",
            "不提自己是 AI、模型或游戏角色。",
    };

    /** lite 档保留的 6 条核心规则在 FULL_RULES 中的下标。 */
    private static final int[] LITE_RULES = {0, 1, 2, 3, 4, 7};

    /** 行动类型 → 给模型看的说明（与配置注释一致）。 */
    private static final Map<String, String> ACTION_DESCRIPTIONS = Map.of(
            "send_message", "低声对玩家说一句（note 写要说的话）",
            "fetch_resource", "从殖民地仓库取物资交给玩家（target 写物品名，count 写数量）",
            "request_repair", "请求维修建筑（target 写建筑名）",
            "request_upgrade", "请求升级建筑（target 写建筑名）",
            "assign_job", "把闲散人手安排到有空缺的岗位（target 写建筑或职业，可省略）");

    private PromptBuilder() {
    }

    // ------------------------------------------------------------------
    // 对外入口
    // ------------------------------------------------------------------

    /** 性格卡：为这位殖民者写一段简短的性格描述（调用方最多保留 200 字）。 */
    public static List<AIClient.Msg> personalityMessages(ColonistSnapshot snapshot, String colonyContext) {
        // The 120-character limit given to the model sits under the 200-character cap the caller
        // keeps.
        String system = "你是 MineColonies 殖民地的人物设定作者，为一位殖民者写一张性格卡。\n"
                + "要求：不超过 120 字；写性格、说话习惯、一个小爱好或心事；贴合他的职业与处境；"
                + "直接输出正文，不要标题、不要解释。\n"
                + languageLine();
        // A null colony context leaves only the 【殖民地】 label on that line.
        String user = "【殖民地】" + nullToEmpty(colonyContext) + "\n"
                + "【殖民者】" + snapshot.toPromptLine();
        return List.of(new AIClient.Msg("system", system), new AIClient.Msg("user", user));
    }

    /** 玩家发言：这些殖民者接话。partnerName 非空时，正在和玩家说话的那位先接。 */
    public static List<AIClient.Msg> playerChatMessages(List<Persona> personas, String playerName, String text,
                                                        String colonyContext, String worldContext,
                                                        int historyMaxTurns, String rosterMode, List<String> roster,
                                                        List<AiStateStore.ColonyEvent> events, long now,
                                                        String partnerName) {
        // withActions is true only here, because ActionGateway acts on replies addressed to the
        // player.
        String system = systemPrefix("玩家在殖民地里开口说话，由附近的殖民者接话。"
                + "每位可发言的人最多说一句，不想接话的可以不说；被点名的人一定要回应。", true);
        StringBuilder sb = context(worldContext, colonyContext, events, now);
        // rosterMode off, in any case, drops the names, but appendRoster still writes the fixed 同乡
        // instruction.
        appendRoster(sb, "off".equalsIgnoreCase(nullToEmpty(rosterMode)) ? List.of() : roster);
        for (Persona p : personas) {
            appendPersona(sb, p, historyMaxTurns);
        }
        // names returns a fresh ArrayList, so the partner can be removed and reinserted at the
        // front.
        List<String> names = names(personas);
        // If partnerName is not among the personas, remove returns false and neither the order nor
        // the extra line changes.
        if (partnerName != null && names.remove(partnerName)) {
            names.add(0, partnerName);
            sb.append(partnerName).append(" 正在和玩家说话，由 ").append(partnerName).append(" 先接话。\n");
        }
        appendSpeakers(sb, names);
        // The player's words come last, after every persona and the speaker list.
        sb.append("【玩家发言】 ").append(playerName).append("：").append(text).append('\n');
        return List.of(new AIClient.Msg("system", system), new AIClient.Msg("user", sb.toString()));
    }

    /** 主动搭话：这位空闲的殖民者主动找玩家开口（调用方最多显示 2 句）。 */
    public static List<AIClient.Msg> initiateMessages(Persona persona, String colonyContext, String worldContext,
                                                      List<String> roster, List<AiStateStore.ColonyEvent> events,
                                                      long now) {
        String system = systemPrefix("一位空闲的殖民者看到玩家，主动上前搭话。"
                + "说一两句开场白：可以聊近期大事、自己手头的事或心情，也可以请玩家帮个小忙。", false);
        StringBuilder sb = context(worldContext, colonyContext, events, now);
        appendRoster(sb, roster);
        // The history depth comes from config here, whereas player chat takes it as a parameter.
        appendPersona(sb, persona, BelvaRelConfig.INSTANCE.effectiveHistoryMaxTurns());
        appendSpeakers(sb, names(List.of(persona)));
        return List.of(new AIClient.Msg("system", system), new AIClient.Msg("user", sb.toString()));
    }

    /** 殖民者闲聊：两人来回聊 turns 轮，玩家只是旁听。 */
    public static List<AIClient.Msg> npcChatMessages(List<Persona> personas, String colonyContext,
                                                     String worldContext, int turns, List<String> roster,
                                                     List<AiStateStore.ColonyEvent> events, long now) {
        String system = systemPrefix("两位殖民者闲下来，彼此闲聊；玩家只是路过旁听，不要对玩家说话。"
                + "两人轮流说，每人每次一句。", false);
        StringBuilder sb = context(worldContext, colonyContext, events, now);
        appendRoster(sb, roster);
        for (Persona p : personas) {
            appendPersona(sb, p, BelvaRelConfig.INSTANCE.effectiveHistoryMaxTurns());
        }
        // For example, turns 3 asks for 3 rounds, which is 6 lines.
        sb.append("本段闲聊共 ").append(turns).append(" 个来回（").append(turns * 2).append(" 句）。\n");
        appendSpeakers(sb, names(personas));
        return List.of(new AIClient.Msg("system", system), new AIClient.Msg("user", sb.toString()));
    }

    /** 当前生效的说话规则：full / lite；auto 时本机回环端点用 lite，其余用 full。 */
    public static String resolvedRulesName() {
        BelvaRelConfig cfg = BelvaRelConfig.INSTANCE;
        // Any other value, including empty or null, behaves as auto.
        String mode = nullToEmpty(cfg.writingRules.get()).trim().toLowerCase(Locale.ROOT);
        if ("full".equals(mode) || "lite".equals(mode)) {
            return mode;
        }
        return isLoopback(cfg.apiUrl.get()) ? "lite" : "full";
    }

    // ------------------------------------------------------------------
    // 静态前缀
    // ------------------------------------------------------------------

    /** 角色 + 场景 + 说话规则 + 回复格式（+ 行动说明，只给玩家对话）：只随配置变化，同类请求每次相同。 */
    private static String systemPrefix(String scene, boolean withActions) {
        StringBuilder sb = new StringBuilder(1024);
        sb.append("你在扮演 MineColonies 殖民地里的殖民者，替他们写台词。\n");
        sb.append("【场景】").append(scene).append('\n');
        sb.append("【说话规则】\n");
        int n = 1;
        // The mode is resolved on every call, so a config change applies to the next prompt.
        // Numbering restarts at 1, so lite shows rules 1 to 6 rather than the array indices 0, 1,
        // 2, 3, 4 and 7.
        if ("lite".equals(resolvedRulesName())) {
            for (int i : LITE_RULES) {
                sb.append(n++).append(". ").append(FULL_RULES[i]).append('\n');
            }
        } else {
            for (String rule : FULL_RULES) {
                sb.append(n++).append(". ").append(rule).append('\n');
            }
        }
        sb.append("【回复格式】只输出一个 JSON 数组，不要任何其他文字：\n");
        sb.append("[{\"speaker\": \"说话人名字\", \"line\": \"台词\"}]\n");
        sb.append("每个元素是一句台词，speaker 必须是「可发言的人」中的一位。\n");
        if (withActions) {
            appendActions(sb);
        }
        sb.append(languageLine());
        return sb.toString();
    }

    /** 行动说明：仅在 actionsEnabled 开启时出现，只列白名单里的类型。 */
    private static void appendActions(StringBuilder sb) {
        BelvaRelConfig cfg = BelvaRelConfig.INSTANCE;
        // When actions are switched off or the whitelist is empty, the section is left out
        // entirely, so the model is never told about actions.
        if (!cfg.actionsEnabled.get() || cfg.actionTypes.get().isEmpty()) {
            return;
        }
        sb.append("【行动】说话人答应马上去做某件事时，可在那条台词里加 ")
          .append("\"action\": {\"type\": 类型, \"target\": 目标, \"count\": 数量, \"note\": 备注}。")
          .append("没有要做的事就不要加。可用类型（只能用这些）：\n");
        for (String type : cfg.actionTypes.get()) {
            // Entries are trimmed and lower-cased to match ACTION_DESCRIPTIONS keys. A type with
            // no description is listed bare, e.g. "- dig".
            String t = type.trim().toLowerCase(Locale.ROOT);
            String desc = ACTION_DESCRIPTIONS.get(t);
            sb.append("- ").append(t).append(desc == null ? "" : "：" + desc).append('\n');
        }
    }

    private static String languageLine() {
        String lang = nullToEmpty(BelvaRelConfig.INSTANCE.language.get()).trim();
        String name = switch (lang.toLowerCase(Locale.ROOT)) {
            // An empty language falls back to Simplified Chinese. Unrecognised codes are inserted
            // into the line exactly as configured.
            case "zh_cn", "" -> "简体中文";
            case "zh_tw" -> "繁體中文";
            case "en_us" -> "English";
            default -> lang;
        };
        return "【语言】所有台词使用" + name + "。\n";
    }

    // ------------------------------------------------------------------
    // 本次内容
    // ------------------------------------------------------------------

    /** 世界、殖民地与近期大事。 */
    private static StringBuilder context(String worldContext, String colonyContext,
                                         List<AiStateStore.ColonyEvent> events, long now) {
        StringBuilder sb = new StringBuilder(2048);
        sb.append("【世界】").append(nullToEmpty(worldContext)).append('\n');
        sb.append("【殖民地】").append(nullToEmpty(colonyContext)).append('\n');
        if (events != null && !events.isEmpty()) {
            sb.append("【近期大事】\n");
            for (AiStateStore.ColonyEvent e : events) {
                // Elapsed ticks are floor-divided by TICKS_PER_DAY. Events dated after now are
                // clamped to 0 and read 今天, and an event one and a half days old reads 1 天前.
                long days = Math.max(0, now - e.gameTime()) / AiStateStore.TICKS_PER_DAY;
                sb.append("- ").append(days == 0 ? "今天" : days + " 天前").append("：").append(e.text()).append('\n');
            }
        }
        return sb;
    }

    /** 同乡名册：两档都带「不要否认同乡存在」的元指令，有名字时再列出名字。 */
    private static void appendRoster(StringBuilder sb, List<String> roster) {
        sb.append("【同乡】殖民地里还有许多居民，被问到别人时不要否认他们的存在；不熟就说不太熟。\n");
        // With a null or empty roster, only the instruction line is written.
        if (roster != null && !roster.isEmpty()) {
            sb.append("附近的熟人：").append(String.join("、", roster)).append('\n');
        }
    }

    /** 一位人物：名字、性格、状态、记忆摘要与最近几轮对话。 */
    private static void appendPersona(StringBuilder sb, Persona p, int historyMaxTurns) {
        ColonistSnapshot snap = p.snapshot();
        AiState state = p.state();
        sb.append("【人物：").append(snap.name()).append("】\n");
        if (state.hasPersonality()) {
            sb.append("性格：").append(state.personality()).append('\n');
        }
        sb.append("状态：").append(statusOf(snap)).append('\n');
        if (!state.historySummary().isBlank()) {
            sb.append("记忆摘要：").append(state.historySummary()).append('\n');
        }
        List<AiState.Turn> history = state.history();
        // Each turn is two history entries. With 10 entries and 3 turns, output starts at index 4
        // and shows 6 entries. Zero or negative turns leave from equal to size, so no 最近对话 header
        // is written.
        int from = Math.max(0, history.size() - Math.max(0, historyMaxTurns) * 2);
        if (from < history.size()) {
            sb.append("最近对话：\n");
            for (AiState.Turn t : history.subList(from, history.size())) {
                // Entries with role player print 玩家. Others use their stored speaker, or this
                // persona's name when that is null or blank.
                String who = "player".equals(t.role()) ? "玩家"
                        : (t.speaker() != null && !t.speaker().isBlank() ? t.speaker() : snap.name());
                sb.append("  ").append(who).append("：").append(t.text()).append('\n');
            }
        }
    }

    /** 按档位给出状态详细度：1 极简 / 2 标准 / 3 完整。 */
    private static String statusOf(ColonistSnapshot snap) {
        // Level 2 and any unexpected value fall to default, which adds the coordinates when a
        // position is known and 不在附近 when entityLoaded() is false.
        return switch (BelvaRelConfig.INSTANCE.effectiveStatusDetail()) {
            case 1 -> snap.toStatusLine();
            case 3 -> snap.toPromptLine();
            default -> snap.toStatusLine()
                    + (snap.position() == null ? "" : " · 位置 " + snap.position().m_123341_() + ","
                    + snap.position().m_123342_() + "," + snap.position().m_123343_())
                    + (snap.entityLoaded() ? "" : " · 不在附近");
        };
    }

    /** 「可发言的人：A、B。」一行，AIClient 的自测回声据此取名字。 */
    private static void appendSpeakers(StringBuilder sb, List<String> names) {
        sb.append("可发言的人：").append(String.join("、", names)).append("。\n");
    }

    private static List<String> names(List<Persona> personas) {
        List<String> out = new ArrayList<>(personas.size());
        for (Persona p : personas) {
            out.add(p.snapshot().name());
        }
        return out;
    }

    private static boolean isLoopback(String url) {
        try {
            // URI.create throws on malformed input, which the catch turns into false. A URL
            // without a host gives null, which matches neither name.
            String host = URI.create(nullToEmpty(url).trim()).getHost();
            return "localhost".equalsIgnoreCase(host) || "127.0.0.1".equals(host);
        } catch (Exception e) {
            return false;
        }
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }
}
