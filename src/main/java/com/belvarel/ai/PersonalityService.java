/*
 * Generates a colonist's personality text on demand and stores it in that colonist's AiState,
 * leaving it unchanged once set. The request goes through the shared AIClient, and its result is
 * handled through level.m_7654_().execute, where successful text is trimmed and saved and the
 * store is touched. The inFlight set blocks duplicate requests per UUID while one is pending. The
 * returned future completes after that handling, not when the HTTP call ends.
 */
package com.belvarel.ai;

import com.belvarel.BelvaRel;
import com.belvarel.config.BelvaRelConfig;
import com.belvarel.snapshot.ColonistSnapshot;
import com.belvarel.state.AiState;
import com.belvarel.state.AiStateStore;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ServerLevel;

/**
 * 懒加载性格卡：确保小人拿到性格描述，之后一直用同一份。
 * 用 inFlight 防重复触发（开始生成 → 请求飞行中 → 回包写回）。
 * 写回状态时回到服务器主线程。
 */
public final class PersonalityService {
    private final AIClient ai;
    /**
     * A UUID is added just before the request is sent and removed only in the handler's finally
     * block.
     */
    private final Set<UUID> inFlight = new HashSet<>();

    public PersonalityService(AIClient ai) {
        this.ai = ai;
    }

    /** 确保有性格卡。已有或已在生成则直接完成。 */
    public CompletableFuture<Void> ensurePersonality(ServerLevel level, AiState state,
                                                     ColonistSnapshot snapshot, String colonyContext) {
        if (state.hasPersonality() || inFlight.contains(state.uuid())) {
            return CompletableFuture.completedFuture(null);
        }
        BelvaRelConfig cfg = BelvaRelConfig.INSTANCE;
        // Echo mode returns before the UUID is added, so nothing stays marked in flight.
        if (cfg.debugEchoMode.get()) {
            // 回声模式下不生成性格卡
            return CompletableFuture.completedFuture(null);
        }
        // A blank personality model falls back to the main model; requests use 300 tokens and
        // temperature 0.9.
        String model = cfg.modelPersonality.get().isBlank() ? cfg.model.get() : cfg.modelPersonality.get();
        inFlight.add(state.uuid());
        CompletableFuture<Void> done = new CompletableFuture<>();
        ai.chat(PromptBuilder.personalityMessages(snapshot, colonyContext), model, 300, 0.9,
                        cfg.disableThinking.get())
                .thenAccept(result -> level.m_7654_().execute(() -> {
                    try {
                        if (result.ok()) {
                            String text = clamp(result.content());
                            state.setPersonality(text, Integer.toHexString(text.hashCode()));
                            AiStateStore.get(level).touch();
                            BelvaRel.LOGGER.info("[BelvaRel] 已为 {} 生成性格（{} 字）", snapshot.name(), text.length());
                        } else {
                            BelvaRel.LOGGER.warn("[BelvaRel] 生成 {} 的性格失败: {}", snapshot.name(), result.error());
                        }
                    } catch (Exception e) {
                        BelvaRel.LOGGER.warn("[BelvaRel] 写回性格时出错: {}", e.getMessage());
                    } finally {
                        // Removing in finally also covers a failed write-back; otherwise that
                        // colonist would never be retried.
                        inFlight.remove(state.uuid());
                        done.complete(null);
                    }
                }));
        return done;
    }

    /**
     * Strips whitespace and keeps at most 200 characters; a 250-character reply keeps its first
     * 200, and null becomes empty.
     */
    private static String clamp(String s) {
        String t = s == null ? "" : s.strip();
        return t.length() <= 200 ? t : t.substring(0, 200);
    }
}
