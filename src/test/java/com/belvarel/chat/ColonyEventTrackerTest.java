/*
 * Edits the world file during the game, reloads it, and checks that the colony differences reach
 * the next chat prompt as dated events.
 */
package com.belvarel.chat;

import com.belvarel.TestGame;
import com.belvarel.config.BelvaRelConfig;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** 殖民地变化（:reload 读入）被记成事件，并出现在下一次提示词里。 */
class ColonyEventTrackerTest {

    @Test
    void reloadedChangesBecomeEventsInTheNextPrompt() throws Exception {
        // A temp copy is edited, so the shared stub file stays unchanged.
        Path world = Files.createTempFile("world", ".json");
        String json = Files.readString(Path.of("stubs/world.json"));
        Files.writeString(world, json);
        TestGame game = new TestGame(world).configured();
        BelvaRelConfig.INSTANCE.preset.set("quality"); // 提示词里带 6 条事件
        // This first read of the colony sets the baseline that later changes are compared against.
        game.run(":wait 600"); // 先建立基线
        Files.writeString(world, json.replace("\"raided\": false", "\"raided\": true")
                .replace("\"lostCitizens\": 0", "\"lostCitizens\": 1")
                .replace("\"level\": 2, \"maxLevel\": 5", "\"level\": 3, \"maxLevel\": 5")
                .replace("\"id\": 6, \"name\": \"陈月\"", "\"id\": 7, \"name\": \"周小满\", \"pos\": [30, 64, 30]"));
        game.run(":reload");
        // Gives the tracker time to compare the reloaded state with the baseline.
        game.run(":wait 200");
        game.run("林晓风，最近怎么样");
        game.until("«林晓风»");
        // lastRequest holds the prompt body that the stub received for this reply.
        String prompt = game.llm.lastRequest();
        for (String event : new String[] {"今天：遭到袭击", "有 1 名居民丧生", "建筑工小屋 升到 3 级",
                "新居民 周小满 加入", "居民 陈月 不在了"}) {
            assertTrue(prompt.contains(event), event + " 不在提示词里：" + prompt);
        }
    }
}
