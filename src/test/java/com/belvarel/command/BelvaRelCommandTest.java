/*
 * Runs /belvarel subcommands in a shared TestGame and checks their output text, including how
 * presets change the effective values and how persona data is shown and cleared.
 */
package com.belvarel.command;

import com.belvarel.TestGame;
import com.belvarel.config.BelvaRelConfig;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** /belvarel 的各个子命令，以及档位改变的生效值。 */
class BelvaRelCommandTest {
    private static TestGame game;

    @BeforeAll
    static void start() {
        game = new TestGame().configured();
    }

    /**
     * Runs the command once and requires every given fragment; a failure message includes the full
     * output.
     */
    private static void shows(String command, String... parts) {
        String out = game.run(command);
        for (String part : parts) {
            assertTrue(out.contains(part), command + " → " + out);
        }
    }

    @Test
    void infoBuildingsAndOrders() {
        // Of the five colonists within 48 blocks, 3 are idle and 1 is asleep.
        shows("/belvarel", "后端: " + game.llm.apiUrl() + " / belva-mini", "附近 48 格内: 殖民者 5 名（空闲 3，睡觉 1）");
        shows("/belvarel buildings", "晨曦镇 的建筑（6 座）", "建筑工小屋  2/5 级  @8,64,4");
        shows("/belvarel orders", "（当前没有工单）");
        game.run("/belvarel say \"林晓风\" 帮我 request_repair 仓库");
        game.until("已为 仓库 提交维修请求");
        // The repair requested through say shows up as an order that nobody has claimed.
        shows("/belvarel orders", "REPAIR  仓库  等级 1→1  @-8,64,2  待认领");
        long now = game.host.level().m_46467_();
        // Moving the second value three 24000-tick days past the first makes info report day 4.
        game.host.level().setTime(now, now + 3 * 24000L); // 睡过三夜：dayTime 走到 gameTime 前面
        shows("/belvarel info", "世界: 第 4 天 ");
    }

    @Test
    void presetsChangeTheEffectiveValues() {
        BelvaRelConfig.INSTANCE.preset.set("cheap");
        shows("/belvarel info", "maxTokens=80  进提示词轮数=5");
        BelvaRelConfig.INSTANCE.preset.set("quality");
        shows("/belvarel info", "maxTokens=300  进提示词轮数=15");
        BelvaRelConfig.INSTANCE.preset.set("balanced");
        // Ends on balanced, so later tests see the usual values.
        shows("/belvarel info", "maxTokens=150  进提示词轮数=6");
    }

    @Test
    void personaAndRepersona() {
        game.run("/belvarel say \"王铁柱\" 你好");
        game.until("«王铁柱»（低声）");
        String persona = game.run("/belvarel persona 王铁柱");
        assertTrue(!persona.contains("（尚未生成）") && persona.contains("玩家：你好"), persona);
        // The 2 records are the player's "你好" and the whispered reply.
        shows("/belvarel repersona 王铁柱", "已清空 王铁柱 的性格与 2 条对话记录");
        shows("/belvarel persona 王铁柱", "性格: （尚未生成）", "历史: 0 条");
        shows("/belvarel repersona all", "已清空全部");
    }

    @Test
    void sayRefusesWhatTheDialogCannotSend() {
        // 201 characters exceed the 200-character limit, the same limit the dialog enforces.
        shows("/belvarel say \"苏婉清\" " + "话".repeat(201), "内容过长（上限 200 字）");
        shows("/belvarel say \"无名氏\" 你好", "没有找到殖民者「无名氏」");
    }
}
