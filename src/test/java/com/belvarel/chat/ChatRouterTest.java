/*
 * Runs player chat end to end through TestGame: typed lines are routed to colonists, replies come
 * from the stub endpoint, and tests check the chat output and the stored AiState. All tests share
 * one game, so each starts by restoring the endpoint URL and waiting out earlier conversations and
 * cooldowns.
 */
package com.belvarel.chat;

import com.belvarel.TestGame;
import com.belvarel.config.BelvaRelConfig;
import com.belvarel.state.AiState;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** 玩家聊天：附近殖民者接话、点名、班底延续、冷却、首次见面生成性格、回复里的行动、后端失败与本地兜底。 */
class ChatRouterTest {
    private static TestGame game;
    private static final BelvaRelConfig CFG = BelvaRelConfig.INSTANCE;

    @BeforeAll
    static void start() {
        game = new TestGame().configured();
    }

    @BeforeEach
    void nextConversation() {
        CFG.apiUrl.set(game.llm.apiUrl());
        // 1300 ticks outlast both the conversation group and the reply cooldowns, so no test
        // inherits who spoke last.
        game.run(":wait 1300"); // 班底与冷却都已过期
    }

    @Test
    void nearbyColonistsAnswerLineByLineAndRemember() {
        game.run("大家早上好");
        String out = game.until("«");
        // until returns as soon as the first reply appears, so exactly one « shows that replies
        // arrive one at a time.
        assertEquals(1, out.split("«").length - 1, "一句一句地到");
        game.run(":wait 40");
        out = game.output();
        assertTrue(out.contains("«林晓风»") && out.contains("«林小雨»"), out); // 最近的两位
        assertFalse(out.contains("«苏婉清»") || out.contains("«赵大山»"), out); // 名额已满 / 睡着了
        AiState s = game.state("林晓风");
        assertTrue(s.hasPersonality(), "首次接话前生成性格");
        // The second-to-last history entry is the player's line and the last is the colonist's
        // reply.
        assertEquals("大家早上好", s.history().get(s.history().size() - 2).text());
        assertEquals("npc", s.history().get(s.history().size() - 1).role());
    }

    @Test
    void namedColonistAnswersAloneThenKeepsTheConversation() {
        game.run("王铁柱，地里怎么样");
        String out = game.until("«王铁柱»");
        game.run(":wait 40");
        // This follow-up names nobody but still goes only to 王铁柱, who stays in the conversation.
        game.run("那明天呢");
        out += game.until("«王铁柱»");
        game.run(":wait 40");
        assertFalse(out.contains("«林小雨»") || out.contains("«苏婉清»"), out);

        game.run(":wait 1300");
        game.run("/belvarel say \"林小雨\" 在玩什么"); // 刚说过话的人在冷却里，由下一位补上
        game.until("«林小雨»（低声）");
        game.run("大家好");
        // 林小雨 has just spoken and is in cooldown, so 苏婉清 answers the group greeting instead.
        out = game.until("«苏婉清»");
        assertFalse(out.contains("«林小雨»"), out);
    }

    @Test
    void replyActionIsCarriedOut() {
        game.run("林晓风，帮我 fetch_resource 橡木原木 3");
        game.until("从仓库取来 橡木原木 ×3");
        assertTrue(game.host.player().inventory.stream().anyMatch(s -> s.m_41613_() == 3));
    }

    @Test
    void deadEndpointIsExplainedOrFallsBackToTheLocalOne() {
        // Nothing listens on port 9, so the request fails and the message shows the URL.
        CFG.apiUrl.set("http://127.0.0.1:9/v1");
        game.run("林小雨，你好");
        game.until("无法连接 AI 端点（http://127.0.0.1:9/v1）");
        CFG.localFallbackUrl.set(game.llm.apiUrl());
        game.run("林小雨，你还好吗");
        game.until("«林小雨»");
        // Cleared so that later tests do not fall back to the stub without notice.
        CFG.localFallbackUrl.set("");
    }
}
