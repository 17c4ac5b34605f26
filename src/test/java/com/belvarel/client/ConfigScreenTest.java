/*
 * Drives the backend settings screen through the test client: opening it, saving fields, testing
 * the connection, picking a fetched model and managing profiles. Tests run by @Order and share one
 * TestGame, so each depends on what earlier ones saved, such as the API URL and model stored in
 * test 2. Widgets are addressed by their index in the :screen dump, and results are checked both
 * on screen and in the config and profile files.
 */
package com.belvarel.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.belvarel.TestGame;

/** 后端设置界面：三个入口、编辑保存、测试连接与拉取模型、配置档、用量行。 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConfigScreenTest
{
    static TestGame c;
    static String api;

    @BeforeAll
    static void start() throws Exception
    {
        // The stats file is written before the game starts, so the usage line has known totals to
        // show.
        Files.createDirectories(TestGame.GAME_DIR.resolve("config"));
        Files.writeString(TestGame.GAME_DIR.resolve("config/belvarel-stats.json"),
            "{\"requests\":12,\"promptTokens\":3456,\"completionTokens\":789}");
        // Not configured, so the API URL comes only from what the screen saves in test 2.
        c = new TestGame();
        api = c.llm.apiUrl();
    }

    private static String config() throws Exception
    {
        return Files.readString(TestGame.GAME_DIR.resolve("config/belvarel-common.toml"));
    }

    private static String profiles() throws Exception
    {
        return Files.readString(TestGame.GAME_DIR.resolve("config/belvarel-profiles.json"));
    }

    @Test
    @Order(1)
    void opensFromPauseMenuKeyCommandAndModsList()
    {
        c.run(":esc");
        assertTrue(c.run(":screen").contains("#4 Button \"BelvaRel 后端设置…\""));
        c.run(":click 4");
        final String s = c.run(":screen");
        assertTrue(s.contains("(BackendConfigScreen)"));
        // 3456 input tokens are shown as 3.5k, while 789 is shown unchanged.
        assertTrue(s.contains("累计用量：12 次请求，输入 3.5k token，输出 789 token"), s);
        c.run(":close");
        // Closing the settings screen returns to the pause menu it was opened from.
        assertTrue(c.run(":screen").contains("(PauseScreen)"));
        c.run(":close");
        c.run(":key key.belvarel.config");
        c.run(":wait 1");
        assertTrue(c.run(":screen").contains("(BackendConfigScreen)"));
        c.run(":close");
        assertTrue(c.run(":screen").contains("no screen open"));
        c.run("/belvarel config");
        c.run(":wait 1");
        assertTrue(c.run(":screen").contains("(BackendConfigScreen)"));
        c.run(":close");
        c.run(":mods");
        assertTrue(c.run(":screen").contains("(BackendConfigScreen)"));
        c.run(":close");
    }

    @Test
    @Order(2)
    void savesAndRefusesAnEmptyApiUrl() throws Exception
    {
        c.run("/belvarel config");
        c.run(":wait 1");
        // Field 3 is the API URL and field 6 the model; button 19 saves.
        c.run(":type 3 " + api);
        c.run(":type 6 belva-mini");
        c.run(":wait 1");
        c.run(":click 19");
        assertTrue(c.run(":screen").contains("已保存"));
        assertTrue(config().contains("apiUrl = \"" + api + "\""));
        // The URL is written to the TOML config, while the model goes to the profiles file.
        assertTrue(profiles().contains("\"model\": \"belva-mini\""));

        // Typing nothing clears the URL field.
        c.run(":type 3");
        c.run(":click 19");
        assertTrue(c.run(":screen").contains("API 地址不能为空"));
        c.run(":wait 1");
        assertTrue(c.run(":screen").contains("#19 Button \"保存\" (inactive)"));
        assertTrue(c.run(":click 19").contains("not taken"));
        // The refused save left the stored URL as it was.
        assertTrue(config().contains("apiUrl = \"" + api + "\""));
        c.run(":close");
    }

    @Test
    @Order(3)
    void testsConnectionAndPicksAFetchedModel()
    {
        c.run("/belvarel config");
        c.run(":wait 1");
        c.run(":click 18");
        // Button 18 tests the connection using the saved URL and model.
        c.untilScreen("连接成功：belva-mini");
        c.run(":click 9");
        final String list = c.untilScreen("(ModelSelectScreen)");
        assertTrue(list.contains("#0.0 entry \"belva-large\""), list);
        c.run(":click 0.0");
        final String s = c.run(":screen");
        // Picking from the fetched list fills field 8 and leaves the model in field 6 unchanged.
        assertTrue(s.contains("#8 EditBox = \"belva-large\""), s);
        assertTrue(s.contains("#6 EditBox = \"belva-mini\""), s);
        c.run(":close");
    }

    @Test
    @Order(4)
    void createsSwitchesAndDeletesProfiles() throws Exception
    {
        c.run("/belvarel config");
        c.run(":wait 1");
        // Button 1 asks for a new profile name, and the new profile becomes the active one.
        c.run(":click 1");
        assertTrue(c.run(":screen").contains("(TextPromptScreen)"));
        c.run(":type 0 备用");
        c.run(":click 1");
        c.run(":wait 1");
        assertTrue(c.run(":screen").contains("配置档: 备用"));
        assertTrue(profiles().contains("\"active\": \"备用\""));

        c.run(":click 0");
        c.run(":wait 1");
        assertTrue(c.run(":screen").contains("已切换到配置档「默认」"));
        assertTrue(profiles().contains("\"active\": \"默认\""));

        c.run(":click 2");
        assertTrue(c.run(":screen").contains("(ConfirmScreen)"));
        // Confirming deletes the active 默认 profile, and 备用 becomes active.
        c.run(":click 0");
        c.run(":wait 1");
        assertTrue(c.run(":screen").contains("配置档: 备用"));
        assertFalse(profiles().contains("\"默认\""));

        c.run(":click 2");
        final String s = c.run(":screen");
        assertTrue(s.contains("至少要保留一个配置档"), s);
        // With one profile left, delete is refused without opening a confirm dialog, so the dump
        // holds exactly one settings screen. The -1 limit keeps trailing empty parts, so the count
        // is correct even when the match is at the end.
        assertEquals(1, s.split("\\(BackendConfigScreen\\)", -1).length - 1);
        c.run(":close");
    }
}
