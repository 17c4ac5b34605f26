package com.belvarel.memory;

import com.belvarel.BelvaRel;
import com.belvarel.ai.AIClient;
import com.belvarel.config.BelvaRelConfig;
import com.belvarel.state.AiState;
import com.belvarel.state.AiStateStore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

/**
 * Compresses old conversation turns into a rolling per-colonist summary so
 * context is retained without unbounded prompt growth.
 *
 * <p>One compress task per colonist at a time, guarded by the in-flight set.
 */
public final class HistoryCompressor {

    private static final int COMPRESS_BATCH = 6; // minimum number of excess turns before compressing

    private static final int SUMMARY_MAX_CHARS = 150;

    private static final String SUMMARY_SYSTEM = """
            你是对话摘要器。把给定的旧对话压缩成一段中文摘要。
            要求：
            1. 不超过 150 字。
            2. 保留：人物关系变化、承诺、冲突、重要事件、对某人的态度。
            3. 丢弃：寒暄、重复内容、无关细节。
            4. 以该殖民者的第一人称视角记录（如「我答应过玩家…」）。
            5. 直接输出摘要正文，不要任何前缀或解释。
            """;

    private final AIClient ai;

    /** UUIDs of colonists currently being compressed — prevents double-compress. */
    private final Set<UUID> inFlight = new HashSet<>();

    public HistoryCompressor(AIClient ai) {
        this.ai = ai;
    }

    /**
     * If the colonist's history exceeds the keep window (keep * 2) by at least
     * {@link #COMPRESS_BATCH} turns, folds all turns over the window into the
     * rolling summary and drops them from history.
     */
    public void maybeCompress(ServerLevel level, AiState state) {
        BelvaRelConfig cfg = BelvaRelConfig.INSTANCE;
        if (!cfg.historySummaryEnabled.get()) return;
        if (inFlight.contains(state.uuid())) return;

        int keep = Math.max(0, cfg.historyKeepTurns.get()) * 2;
        // Only compress when we exceed the keep window by COMPRESS_BATCH+.
        int excess = state.history().size() - keep;
        if (excess < COMPRESS_BATCH) return;

        // Compress whatever is over the keep window.
        List<AiState.Turn> old = new ArrayList<>(state.history().subList(0, excess));
        String prevSummary = state.historySummary();

        String model = pickModel(cfg);
        inFlight.add(state.uuid());

        ai.chat(buildMessages(prevSummary, old, state.name()), model, 200, 0.3,
                cfg.disableThinking.get())
                .thenAccept(result -> level.m_7654_().execute(() -> {
                    try {
                        if (result.ok()) {
                            state.setHistorySummary(clamp(result.content()));
                        }
                        // Always drop the turns we just attempted to compress,
                        // even on failure, otherwise a bad API call loops forever.
                        int n = Math.min(excess, state.history().size());
                        if (n > 0) state.history().subList(0, n).clear();
                        AiStateStore.get(level).touch();
                    } catch (Exception e) {
                        BelvaRel.LOGGER.warn("[BelvaRel] 压缩历史时出错: {}", e.getMessage());
                    } finally {
                        inFlight.remove(state.uuid());
                    }
                }));
    }

    private static String pickModel(BelvaRelConfig cfg) {
        String chatModel = cfg.modelChat.get();
        if (chatModel != null && !chatModel.isBlank()) return chatModel;
        String personalityModel = cfg.modelPersonality.get();
        if (personalityModel != null && !personalityModel.isBlank()) return personalityModel;
        return cfg.model.get();
    }

    private static List<AIClient.Msg> buildMessages(String prevSummary, List<AiState.Turn> old, String colonistName) {
        StringBuilder sb = new StringBuilder(512);
        if (prevSummary != null && !prevSummary.isBlank()) {
            sb.append("【已有摘要】").append(prevSummary).append('\n');
        }
        sb.append("【待压缩对话】\n");
        for (AiState.Turn turn : old) {
            sb.append("player".equals(turn.role()) ? "玩家"
                    : (turn.speaker() != null && !turn.speaker().isBlank() ? turn.speaker() : colonistName))
              .append("：").append(turn.text()).append('\n');
        }
        List<AIClient.Msg> msgs = new ArrayList<>(2);
        msgs.add(new AIClient.Msg("system", SUMMARY_SYSTEM));
        msgs.add(new AIClient.Msg("user", sb.toString()));
        return msgs;
    }

    private static String clamp(String s) {
        String t = s == null ? "" : s.strip();
        return t.length() <= SUMMARY_MAX_CHARS ? t : t.substring(0, SUMMARY_MAX_CHARS);
    }
}
