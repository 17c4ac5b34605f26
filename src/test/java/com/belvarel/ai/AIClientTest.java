/*
 * Drives AIClient against a loopback HTTP stub that answers each POST to /v1/chat/completions with
 * the next queued status code and finish_reason, and records every request body so tests can
 * inspect what was sent. Tests queue replies, call chat, then check the result and the recorded
 * bodies by index. The stub, the config singleton and both collections are static, so their
 * contents carry over from one test to the next.
 */
package com.belvarel.ai;

import com.belvarel.TestGame;
import com.belvarel.config.BelvaRelConfig;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** AIClient：重试、400 时去掉关思考字段、本地兜底、截断后加倍预算、自测回声。 */
class AIClientTest {
    /**
     * The config singleton is shared by every test in the JVM, so a value set in one test stays
     * set until something overwrites it.
     */
    private static final BelvaRelConfig CFG = BelvaRelConfig.INSTANCE;
    /** 端点依次给出的回应（状态码、finish_reason），以及收到的请求体。 */
    private static final Deque<Object[]> REPLIES = new ArrayDeque<>();
    private static final List<String> BODIES = new ArrayList<>();
    private static TestGame game;

    @BeforeAll
    static void start() throws Exception {
        game = new TestGame().configured();
        // Port 0 lets the system pick a free port, which is read back below to build apiUrl.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v1/chat/completions", ex -> {
            BODIES.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            Object[] r = REPLIES.poll();
            // The content and usage are the same in every reply; only the status and finish_reason
            // change.
            byte[] body = ("{\"choices\":[{\"finish_reason\":\"" + r[1] + "\",\"message\":{\"content\":\"好的\"}}],"
                    + "\"usage\":{\"prompt_tokens\":3,\"completion_tokens\":2}}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders((int) r[0], body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        // Set after TestGame has configured itself, so this stub URL replaces the one TestGame
        // installed.
        CFG.apiUrl.set("http://127.0.0.1:" + server.getAddress().getPort() + "/v1");
        // Two retries means three attempts per endpoint: with 500, 502, 200 the third attempt
        // succeeds and three bodies are recorded.
        CFG.maxRetries.set(2);
    }

    /**
     * Each call uses a fresh AIClient, so per-client memory, such as thinking fields already
     * dropped, starts empty.
     */
    private static AIClient.Result ask(Object[]... replies) {
        REPLIES.clear();
        REPLIES.addAll(List.of(replies));
        BODIES.clear();
        return new AIClient().chat(List.of(new AIClient.Msg("user", "你好")), "m", 100, 0.5, true).join();
    }

    @Test
    void retriesThenGivesUp() {
        assertTrue(ask(new Object[] {500, "stop"}, new Object[] {502, "stop"}, new Object[] {200, "stop"}).ok());
        assertEquals(3, BODIES.size());
        AIClient.Result r = ask(new Object[] {500, "stop"}, new Object[] {500, "stop"}, new Object[] {500, "stop"});
        assertFalse(r.ok());
        assertTrue(r.error().startsWith("HTTP 500"));
    }

    @Test
    void thinkingFieldsAreDroppedAfterA400AndTheBudgetDoublesAfterTruncation() {
        // One client is reused across these calls because the decision to drop the thinking fields
        // is remembered per client.
        AIClient client = new AIClient();
        REPLIES.addAll(List.of(new Object[] {400, "stop"}, new Object[] {400, "stop"}, new Object[] {400, "stop"},
                new Object[] {200, "stop"}, new Object[] {200, "stop"}));
        BODIES.clear();
        assertTrue(client.chat(List.of(new AIClient.Msg("user", "你好")), "m", 100, 0.5, true).join().ok());
        // Bodies 0 to 2 are the three attempts rejected with 400; body 3, the retry that gets 200,
        // no longer carries "thinking".
        assertTrue(BODIES.get(2).contains("\"thinking\"") && !BODIES.get(3).contains("\"thinking\""));
        client.chat(List.of(new AIClient.Msg("user", "再来")), "m", 100, 0.5, true).join(); // 此后不再发送
        assertFalse(BODIES.get(4).contains("\"thinking\""));
        // Appending "/" gives a URL that the client treats as a separate endpoint on the same
        // stub, with its own record of whether it refused the thinking fields.
        CFG.localFallbackUrl.set(CFG.apiUrl.get() + "/"); // 兜底端点另算：它没拒绝过关思考字段
        REPLIES.addAll(List.of(new Object[] {401, "stop"}, new Object[] {401, "stop"}, new Object[] {401, "stop"},
                new Object[] {500, "stop"}));
        AIClient.Result failed = client.chat(List.of(new AIClient.Msg("user", "还在吗")), "m", 100, 0.5, true).join();
        CFG.localFallbackUrl.set("");
        // Bodies 5 to 7 are the primary endpoint's three 401s; body 8 goes to the fallback and
        // still carries "thinking", while the error returned is the primary's.
        assertTrue(BODIES.get(8).contains("\"thinking\"") && failed.error().startsWith("HTTP 401"), failed.error());

        AIClient.Result r = ask(new Object[] {200, "length"}, new Object[] {200, "stop"});
        assertTrue(r.ok());
        // The 100 passed to chat appears as 1000 in the first request, and the "length" finish
        // doubles it to 2000 on the retry.
        assertTrue(BODIES.get(0).contains("\"max_tokens\":1000") && BODIES.get(1).contains("\"max_tokens\":2000"));
    }

    @Test
    void echoModeAnswersEverySpeakerWithoutTheEndpoint() {
        // No replies are queued here, so a correct result shows the stub endpoint was never
        // called.
        CFG.debugEchoMode.set(true);
        AIClient.Result r = new AIClient().chat(List.of(new AIClient.Msg("user",
                "可发言的人：阿明、小红。\n【玩家发言】 Steve：在吗\n")), "m", 100, 0.5, true).join();
        CFG.debugEchoMode.set(false);
        // Each name in the "可发言的人：" list, split on "、", gets the player's words after the echo
        // tag.
        assertEquals("[{\"speaker\":\"阿明\",\"line\":\"[自测回声] 在吗\"},{\"speaker\":\"小红\",\"line\":\"[自测回声] 在吗\"}]",
                r.content());
    }
}
