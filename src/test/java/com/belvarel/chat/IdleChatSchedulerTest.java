/*
 * Tests chat started by colonists: idle pairs talking to each other, and a colonist addressing the
 * player, both on a timer and through /belvarel commands. The game and config are shared, so each
 * test switches its feature off at the end.
 */
package com.belvarel.chat;

import com.belvarel.TestGame;
import com.belvarel.config.BelvaRelConfig;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** 空闲时的闲聊与主动搭话：定时触发、命令触发、两次被无视冷却翻倍、回应后成为班底。 */
class IdleChatSchedulerTest {
    private static TestGame game;
    private static final BelvaRelConfig CFG = BelvaRelConfig.INSTANCE;

    @BeforeAll
    static void start() {
        game = new TestGame().configured();
    }

    @Test
    void idleColonistsChatOnTheTimerAndOnCommand() {
        CFG.npcChatEnabled.set(true);
        // The timer pairs 林小雨 with 苏婉清, a relative, ahead of the other idle colonists.
        assertTrue(game.until("«林小雨（闲聊）»").contains("«苏婉清（闲聊）»")); // 亲属优先配对
        game.run(":wait 400");
        assertTrue(game.run("/belvarel npc").contains("已触发：苏婉清 ↔ 林小雨"));
        // Two exchanges make four lines, and the last one closes the chat with this phrase.
        game.until("回头再聊"); // 两个来回 = 4 句，最后一句收尾
        game.run(":wait 400");
        CFG.npcChatEnabled.set(false);
        assertTrue(game.run("/belvarel npc").contains("npcChatEnabled = false"));
    }

    @Test
    void ignoredTwiceDoublesTheCooldownAndAnAnswerMakesThePartner() {
        CFG.npcInitiateEnabled.set(true);
        game.run(":wait 1");
        game.until("«林小雨»"); // 离玩家最近的空闲殖民者
        // After 2400 ticks with no player reply, the initiation counts as ignored.
        game.run(":wait 2400");
        assertEquals(1, game.state("林小雨").ignoredInitiations());
        assertTrue(game.run("/belvarel initiate").contains("已触发主动搭话：林小雨"));
        game.run(":wait 2400");
        // A second ignored initiation doubles the cooldown multiplier to 2.
        assertEquals(2, game.state("林小雨").initiateCooldownMultiplier());

        game.run("/belvarel initiate");
        game.until("«林小雨»");
        game.run("好呀，你说");
        String out = game.until("«林小雨» 听到你说「好呀，你说」");
        assertFalse(out.contains("«林晓风»"), out); // 只由搭话者接话
        // Answering resets the ignored count to 0.
        assertEquals(0, game.state("林小雨").ignoredInitiations());
        CFG.npcInitiateEnabled.set(false);
    }
}
