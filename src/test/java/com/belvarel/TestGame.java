/*
 * Runs the mod inside an in-process console Host whose calls execute on the test thread, together
 * with an LlmServer on loopback, and collects all printed output into one UTF-8 buffer. run, until
 * and untilScreen read slices of that buffer by offset. until and untilScreen advance the host
 * tick by tick against a 10-second wall-clock limit.
 */
package com.belvarel;

import com.belvarel.config.BelvaRelConfig;
import com.belvarel.state.AiState;
import com.belvarel.state.AiStateStore;
import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColonyManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import standin.Host;
import standin.LlmServer;

import static org.junit.jupiter.api.Assertions.fail;

/** 测试用的一局游戏：本 JVM 内的控制台宿主（调用线程即游戏线程）+ 回环上的 LLM 替身，输出全部收集。 */
public final class TestGame {
    /** 每个测试类一个 JVM、一个游戏目录。 */
    public static final Path GAME_DIR = gameDir();

    /**
     * The server outlives host restarts, so the URL set by configured() stays valid. It is created
     * with two model names, and configured() selects belva-mini.
     */
    public final LlmServer llm = LlmServer.start(0, null, List.of("belva-mini", "belva-large"));
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    public Host host;
    /**
     * This is the buffer length just before the last run call. until only searches text after it.
     */
    private int mark;

    public TestGame() {
        this(Path.of("stubs/world.json"));
    }

    public TestGame(Path world) {
        start(world);
    }

    private static Path gameDir() {
        try {
            Path dir = Files.createTempDirectory("belvarel-test");
            // GAME_DIR is a static field, so this runs once per JVM on first use of TestGame,
            // before any Host exists. Every host restart then reuses the same directory.
            System.setProperty("belvarel.gameDir", dir.toString());
            return dir;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** 起（或重启）宿主。 */
    public void start(Path world) {
        // Each start replaces host but writes to the same buffer, so output() holds the whole
        // session and callers compare offsets.
        host = new Host("com.belvarel.BelvaRel", world, GAME_DIR, new PrintStream(bytes, true, StandardCharsets.UTF_8));
    }

    /** 把后端指向 LLM 替身；自发的闲聊与搭话先关掉，免得干扰别的测试。 */
    public TestGame configured() {
        BelvaRelConfig cfg = BelvaRelConfig.INSTANCE;
        cfg.apiUrl.set(llm.apiUrl());
        cfg.model.set("belva-mini");
        cfg.npcChatEnabled.set(false);
        // These are switched off so spontaneous chat and greetings cannot add output or history
        // that tests do not expect.
        cfg.npcInitiateEnabled.set(false);
        return this;
    }

    /** 按名字取殖民者的 AI 状态（还没有时为 null）。 */
    public AiState state(String name) {
        // Only the first colony of the host's level is searched.
        for (ICitizenData c : IColonyManager.getInstance().getColonies(host.level()).get(0)
                .getCitizenManager().getCitizens()) {
            if (c.getName().equals(name)) {
                return AiStateStore.get(host.level()).get(c.getUUID());
            }
        }
        return null;
    }

    public String output() {
        // ByteArrayOutputStream synchronises its write methods on itself, so locking on bytes
        // reads a consistent snapshot.
        synchronized (bytes) {
            return bytes.toString(StandardCharsets.UTF_8);
        }
    }

    /** 一行控制台输入；返回它当场带来的输出。 */
    public String run(String line) {
        mark = output().length();
        host.line(line);
        return output().substring(mark);
    }

    /** 逐 tick 推进，直到上一行输入之后的输出含有 needle（10 秒为限）；返回那段输出。 */
    public String until(String needle) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            // mark is updated only by run, so until also sees output printed during that run call
            // itself.
            String since = output().substring(mark);
            if (since.contains(needle)) {
                return since;
            }
            tickAndNap();
        }
        // fail throws, so the return only satisfies the compiler.
        return fail("没有等到「" + needle + "」，输出：\n" + output().substring(mark));
    }

    /** 逐 tick 推进，直到 :screen 打出的界面含有 text（10 秒为限）；返回那次界面。 */
    public String untilScreen(String text) {
        long end = System.currentTimeMillis() + 10_000;
        String screen = "";
        while (System.currentTimeMillis() < end) {
            int from = output().length();
            // Each poll issues a fresh :screen and checks only that command's output, so an
            // earlier screen cannot satisfy the wait.
            host.line(":screen");
            screen = output().substring(from);
            if (screen.contains(text)) {
                return screen;
            }
            tickAndNap();
        }
        return fail("界面上没有等到「" + text + "」：\n" + screen);
    }

    private void tickAndNap() {
        host.tick();
        try {
            // The short sleep keeps the loop from spinning at full speed between ticks.
            Thread.sleep(2);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException cleared.
            Thread.currentThread().interrupt();
        }
    }
}
