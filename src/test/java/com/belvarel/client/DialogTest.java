/*
 * Tests the chat tab injected into the colonist window: opening DialogWindow, generating and
 * showing a personality, sending a line and getting the reply in the window, the distance check
 * and the length limit. Tests share one client and run by @Order, so the too-long check (order 2)
 * runs between the other two.
 */
package com.belvarel.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.belvarel.TestGame;

/** 市民窗口注入的对话入口：DialogWindow 的性格、发言与低声回话、距离门、超长输入。 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DialogTest
{
    static TestGame c;

    @BeforeAll
    static void start() throws Exception
    {
        // 王铁柱挪到远处（超出 chatRadius 16 格）
        final JsonObject world = JsonParser.parseString(Files.readString(Path.of("stubs/world.json"))).getAsJsonObject();
        // Only the first colony in the stub is searched, and any citizen there named 王铁柱 gets the
        // far position.
        for (final JsonElement e : world.getAsJsonArray("colonies").get(0).getAsJsonObject().getAsJsonArray("citizens"))
        {
            if ("王铁柱".equals(e.getAsJsonObject().get("name").getAsString()))
            {
                e.getAsJsonObject().add("pos", JsonParser.parseString("[60, 64, 60]"));
            }
        }
        // A temp copy keeps the shared stub file unchanged.
        final Path file = Files.createTempFile("world", ".json");
        Files.writeString(file, world.toString());
        c = new TestGame(file).configured();
    }

    /** 打开某市民的殖民者窗口，点注入的 Tab，回到对话窗。 */
    private static String openDialog(final String name)
    {
        c.run(":citizen " + name);
        // Waits for the injected tab button before clicking it, then returns the screen dump once
        // the dialog title appears.
        c.untilScreen("belvarel_dialog_tab ButtonImage");
        c.run(":click belvarel_dialog_tab");
        return c.untilScreen("title Text \"与 " + name + " 对话\"");
    }

    @Test
    @Order(1)
    void talksInTheWindowWithPersonality()
    {
        openDialog("林晓风");
        // Opening the dialog for a colonist who has no personality generates one, shown with the
        // "概要：" prefix.
        final String gen = c.untilScreen("personality Text \"概要：");
        c.run(":type input 你好，今天忙吗");
        c.run(":enter");
        final String s = c.untilScreen("Text \"«林晓风» ");
        assertTrue(s.contains("Text \"你：你好，今天忙吗\""), s);
        // The reply is shown in the window, not as a whisper in the chat bar.
        assertFalse(c.output().contains("«林晓风»（低声）"), "回话应进对话窗而不是聊天栏");

        // 再开一次：已有性格直接显示
        c.run(":close");
        final String line = gen.lines().filter(l -> l.contains("personality Text")).findFirst().orElseThrow();
        // A second open shows the same personality line, so it was stored rather than generated
        // again.
        assertTrue(openDialog("林晓风").contains(line));
        c.run(":close");
    }

    @Test
    @Order(3)
    void blocksInputWhenTheColonistIsFar()
    {
        openDialog("王铁柱");
        final String s = c.untilScreen("离你太远（超出 16 格）");
        // Beyond chatRadius the input box and send button are both disabled, and typing is
        // refused.
        assertTrue(s.contains("input TextFieldVanilla = \"\" (disabled)"), s);
        assertTrue(s.contains("sendBtn Button \"发送\" (disabled)"), s);
        assertTrue(c.run(":type input 在吗").contains("takes no text"));
        c.run(":enter");
        assertFalse(c.run(":screen").contains("你："));
        c.run(":close");
    }

    @Test
    @Order(2)
    void refusesATooLongLine()
    {
        openDialog("林晓风");
        // The message list's row count is saved to show that the refused line adds no row.
        final String rows = c.run(":screen").replaceAll("(?s).*ScrollingContainer \\((\\d+) rows.*", "$1");
        c.run(":type input " + "长".repeat(201));
        assertTrue(c.run(":click sendBtn").contains("说得太长了（上限 200 字）"));
        final String s = c.run(":screen");
        assertTrue(s.contains("ScrollingContainer (" + rows + " rows"), s);
        // The rejected text stays in the input box.
        assertTrue(s.contains("input TextFieldVanilla = \"" + "长".repeat(201) + "\""), s);
        c.run(":close");
    }
}
