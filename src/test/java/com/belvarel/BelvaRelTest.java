/*
 * Checks two behaviours across a restart with the same game directory. The missing-backend hint
 * appears on the first start but not after the restart. A citizen's chat history, written through
 * /belvarel say, is still listed by /belvarel persona afterwards, with a personality already
 * generated.
 */
package com.belvarel;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** 模组启动后：未配置后端的提示每个存档只给一次；殖民者的状态在重启后还在。 */
class BelvaRelTest {
    private static final String HINT = "还没有配置 AI 后端";

    @Test
    void loginHintOncePerSaveAndColonistStateSurvivesARestart() {
        TestGame game = new TestGame();
        assertTrue(game.output().contains(HINT));
        // before marks where the new start's output begins, so only that output is searched for
        // the hint.
        int before = restart(game);
        assertFalse(game.output().substring(before).contains(HINT));

        game.configured();
        game.run("/belvarel say \"苏婉清\" 记住我哦");
        game.until("«苏婉清»（低声）");
        restart(game);
        String persona = game.run("/belvarel persona 苏婉清");
        assertTrue(persona.contains("历史: 2 条") && persona.contains("玩家：记住我哦")
                && !persona.contains("（尚未生成）"), persona);
    }

    private static int restart(TestGame game) {
        game.host.stop();
        int mark = game.output().length();
        game.start(Path.of("stubs/world.json"));
        return mark;
    }
}
