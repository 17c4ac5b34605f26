/*
 * Talks to one NPC four times with one kept turn, polls its persona printout until a summary
 * appears, then turns summaries off and checks that a fifth talk leaves two history entries.
 */
package com.belvarel.memory;

import com.belvarel.TestGame;
import com.belvarel.config.BelvaRelConfig;
import com.belvarel.state.AiState;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** 保留窗口之外的旧对话：开摘要时压进摘要，关摘要时直接裁掉。 */
class HistoryCompressorTest {

    @Test
    void longConversationEndsWithASummaryOrIsTrimmedWhenSummariesAreOff() throws Exception {
        TestGame game = new TestGame().configured();
        BelvaRelConfig.INSTANCE.historyKeepTurns.set(1);
        for (int i = 1; i <= 4; i++) {
            game.run("王铁柱，第 " + i + " 件事");
            game.until("«王铁柱»");
            if (i == 1) { // 闲聊里别人说的话，按说话人记
                // Put first, this other speaker's line is the oldest, so the summary must quote it
                // together with its speaker.
                game.state("王铁柱").history().add(0, new AiState.Turn("npc", "陈月", "汤咸了", 0));
            }
        }
        String persona = "";
        // Up to 500 rounds, each a 5 ms sleep and a game wait, until a summary shows in the
        // persona text.
        for (int i = 0; i < 500 && !persona.contains("摘要"); i++) {
            Thread.sleep(5);
            game.run(":wait 1");
            persona = game.run("/belvarel persona 王铁柱");
        }
        assertTrue(persona.contains("历史: 2 条  摘要: 概要：") && persona.contains("从「陈月：汤咸了」"), persona);

        BelvaRelConfig.INSTANCE.historySummaryEnabled.set(false);
        game.run("王铁柱，第 5 件事");
        game.until("«王铁柱»");
        assertTrue(game.run("/belvarel persona 王铁柱").contains("历史: 2 条"));
    }
}
