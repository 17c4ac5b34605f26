/*
 * Checks the prompts PromptBuilder assembles: which rule set the system message uses, how the
 * roster and action schema appear, and how speakers, the player line and colony events are written
 * into the user message. personas wraps the first two citizens of the first colony with fresh
 * AiState, and chat() fixes every other argument so each test varies only roster mode, roster and
 * partner. Message 0 is the system prompt and message 1 the user prompt.
 */
package com.belvarel.ai;

import com.belvarel.TestGame;
import com.belvarel.config.BelvaRelConfig;
import com.belvarel.snapshot.ColonistSnapshot;
import com.belvarel.state.AiState;
import com.belvarel.state.AiStateStore;
import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColonyManager;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** PromptBuilder 自己的规则：说话规则档位、名册、行动说明、自测回声的标记。 */
class PromptBuilderTest {
    private static TestGame game;
    private static List<PromptBuilder.Persona> personas;
    private static final BelvaRelConfig CFG = BelvaRelConfig.INSTANCE;

    @BeforeAll
    static void start() {
        game = new TestGame().configured();
        List<ICitizenData> citizens = IColonyManager.getInstance().getColonies(game.host.level()).get(0)
                .getCitizenManager().getCitizens();
        // Two personas are needed so the tests can check the order of the speaker list.
        personas = citizens.subList(0, 2).stream()
                .map(c -> new PromptBuilder.Persona(ColonistSnapshot.of(c), new AiState(c.getUUID(), c.getName())))
                .toList();
    }

    private static String system() {
        return chat("nearby", List.of(), null).get(0).content();
    }

    /**
     * The event at tick 0, seen at now = 2 × TICKS_PER_DAY, is rendered as "2 天前".
     */
    private static List<AIClient.Msg> chat(String rosterMode, List<String> roster, String partner) {
        return PromptBuilder.playerChatMessages(personas, "Steve", "你们好", "晨曦镇", "第 1 天", 6,
                rosterMode, roster, List.of(new AiStateStore.ColonyEvent(0, "晨曦镇", "遭到袭击")),
                2 * AiStateStore.TICKS_PER_DAY, partner);
    }

    @Test
    void writingRulesFollowTheSettingAndTheEndpointHost() {
        CFG.writingRules.set("auto");
        assertEquals("lite", PromptBuilder.resolvedRulesName()); // 127.0.0.1
        assertFalse(system().contains("7. "));
        CFG.apiUrl.set("http://localhost:11434/v1");
        assertEquals("lite", PromptBuilder.resolvedRulesName());
        CFG.apiUrl.set("https://llm.example.com/v1");
        assertEquals("full", PromptBuilder.resolvedRulesName());
        assertTrue(system().contains("11. "));
        // Restores the stub URL, because later tests share this config.
        CFG.apiUrl.set(game.llm.apiUrl());
        CFG.writingRules.set("full");
        assertEquals("full", PromptBuilder.resolvedRulesName());
        CFG.writingRules.set("auto");
    }

    @Test
    void rosterOffKeepsOnlyTheInstruction() {
        // With roster "off" the names are left out, but the instruction not to deny others stays.
        String off = chat("off", List.of("王铁柱", "陈月"), null).get(1).content();
        String nearby = chat("nearby", List.of("王铁柱", "陈月"), null).get(1).content();
        assertTrue(off.contains("不要否认") && nearby.contains("不要否认"));
        assertFalse(off.contains("王铁柱"));
        assertTrue(nearby.contains("王铁柱、陈月"));
    }

    @Test
    void actionsAreDescribedOnlyWhenEnabledAndWhitelisted() {
        // Only whitelisted types are described; fetch_resource is absent because it is not in this
        // list.
        CFG.actionTypes.set(List.of("send_message", "request_upgrade"));
        String on = system();
        assertTrue(on.contains("send_message") && on.contains("request_upgrade") && on.contains("\"action\""));
        assertFalse(on.contains("fetch_resource"));
        // Prompts for NPC-to-NPC chat and for initiations do not carry the action schema.
        assertFalse(PromptBuilder.npcChatMessages(personas, "晨曦镇", "", 2, List.of(), List.of(), 0)
                .get(0).content().contains("\"action\"")); // 只有玩家对话的回复会被执行
        assertFalse(PromptBuilder.initiateMessages(personas.get(0), "晨曦镇", "", List.of(), List.of(), 0)
                .get(0).content().contains("\"action\""));
        // Turning actions off removes the schema from player chat as well; the flag is switched
        // back on for later tests.
        CFG.actionsEnabled.set(false);
        assertFalse(system().contains("\"action\""));
        CFG.actionsEnabled.set(true);
    }

    @Test
    void everyPromptNamesItsSpeakersAndThePlayerLine() {
        String a = personas.get(0).snapshot().name();
        String b = personas.get(1).snapshot().name();
        String user = chat("nearby", List.of(), b).get(1).content();
        // The partner b is listed before a, although personas holds a first.
        assertTrue(user.contains("可发言的人：" + b + "、" + a + "。"), user); // 正在说话的人先接
        assertTrue(user.contains("【玩家发言】 Steve：你们好"));
        assertTrue(user.contains("2 天前：遭到袭击"));
        assertTrue(PromptBuilder.npcChatMessages(personas, "晨曦镇", "", 2, List.of(), List.of(), 0)
                .get(1).content().contains("可发言的人：" + a + "、" + b + "。"));
        assertTrue(PromptBuilder.initiateMessages(personas.get(0), "晨曦镇", "", List.of(), List.of(), 0)
                .get(1).content().contains("可发言的人：" + a + "。"));
    }
}
