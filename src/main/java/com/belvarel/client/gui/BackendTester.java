/*
 * Checks a backend's reachability away from the client thread. test posts a one-token chat request
 * and reports the round-trip time or the HTTP error, and fetchModels downloads the model list and
 * returns its ids sorted. Both build requests through send, which joins the base URL to a path and
 * attaches the bearer key. Both run on a fresh daemon thread, then hand their result record to the
 * caller's callback on the Minecraft client thread. Each failure, exceptions included, reaches the
 * callback as a result with ok false and a translated message.
 */
package com.belvarel.client.gui;

import com.belvarel.BelvaRel;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * 独立连通性测试：
 * 1) {@link #test} → 主模型一次极小的非流式请求，验证 API 地址 / 密钥 / 模型可用。
 * 2) {@link #fetchModels} → GET {baseUrl}/models，解析 OpenAI 兼容的模型列表供用户选择。
 *
 * <p>两者都在守护线程中执行，完成后把结果回调切回主线程，不阻塞 UI。
 */
public final class BackendTester {

    /** 模型列表拉取结果：成功时 ok=true 且附带排序后的模型 id 列表 */
    public record ModelsResult(boolean ok, List<String> models, Component message) {}

    /** 测试结果：ok 表示连通性正常，附带提示文案 */
    public record TestResult(boolean ok, Component message) {}

    /**
     * One shared client for all requests. Connection attempts give up after 10 seconds, and
     * redirects are followed except from HTTPS to HTTP under the NORMAL policy.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /**
     * Static utility; never instantiated.
     */
    private BackendTester() {}

    /** 测试主模型连通性：发送 max_tokens=1 的最小聊天请求，验证地址 / 密钥 / 模型 */
    public static void test(String apiUrl, String apiKey, String model, int timeoutSeconds,
                            Consumer<TestResult> callback) {
        Async.run(() -> {
            // Timed from before the request is built, so the reported milliseconds include
            // connection setup and the full response.
            long start = System.currentTimeMillis();
            try {
                JsonObject body = new JsonObject();
                body.addProperty("model", model);
                // One token with stream false keeps the reply minimal; only the status code of a
                // success is inspected, never its body.
                body.addProperty("max_tokens", 1);
                body.addProperty("stream", false);
                JsonArray messages = new JsonArray();
                JsonObject user = new JsonObject();
                user.addProperty("role", "user");
                user.addProperty("content", "ping");
                messages.add(user);
                body.add("messages", messages);

                HttpResponse<String> resp = send(apiUrl, apiKey, timeoutSeconds,
                        "/chat/completions", body.toString());
                long elapsed = System.currentTimeMillis() - start;
                // Any 2xx counts as success. Other statuses report the code and at most the first
                // 120 characters of the body.
                if (resp.statusCode() >= 200 && resp.statusCode() < 300) {
                    postTest(callback, new TestResult(true,
                            Component.m_237110_("belvarel.config.test.ok", model, String.valueOf(elapsed))));
                } else {
                    postTest(callback, new TestResult(false,
                            Component.m_237110_("belvarel.config.test.http",
                                    String.valueOf(resp.statusCode()), shorten(resp.body(), 120))));
                }
            } catch (Exception e) {
                BelvaRel.LOGGER.warn("[BelvaRel] 测试连接失败: {}", e.toString());
                // String.valueOf turns a null exception message into the text "null".
                postTest(callback, new TestResult(false,
                        Component.m_237110_("belvarel.config.test.fail", String.valueOf(e.getMessage()))));
            }
        });
    }

    /** 拉取模型列表：GET {baseUrl}/models，解析 { "data": [ {"id": "..."}, ... ] } */
    public static void fetchModels(String apiUrl, String apiKey, int timeoutSeconds,
                                   Consumer<ModelsResult> callback) {
        Async.run(() -> {
            try {
                // A null body makes send issue a GET.
                HttpResponse<String> resp = send(apiUrl, apiKey, timeoutSeconds, "/models", null);
                if (resp.statusCode() < 200 || resp.statusCode() >= 300) {
                    postModels(callback, new ModelsResult(false, List.of(),
                            Component.m_237110_("belvarel.config.test.http",
                                    String.valueOf(resp.statusCode()), shorten(resp.body(), 120))));
                    return;
                }
                List<String> ids = parseModelIds(resp.body());
                // A 2xx reply with no usable ids is still reported as a failure, so the caller
                // only gets a non-empty list with ok true.
                if (ids.isEmpty()) {
                    postModels(callback, new ModelsResult(false, List.of(),
                            Component.m_237115_("belvarel.config.models.empty")));
                    return;
                }
                postModels(callback, new ModelsResult(true, ids,
                        Component.m_237110_("belvarel.config.models.ok", String.valueOf(ids.size()))));
            } catch (Exception e) {
                BelvaRel.LOGGER.warn("[BelvaRel] 拉取模型列表失败: {}", e.toString());
                postModels(callback, new ModelsResult(false, List.of(),
                        Component.m_237110_("belvarel.config.models.fail", String.valueOf(e.getMessage()))));
            }
        });
    }

    /** 统一的 HTTP 发送：path 拼到去掉末尾斜杠的基础地址后；body 为 null 则发 GET */
    private static HttpResponse<String> send(String apiUrl, String apiKey, int timeoutSeconds,
                                             String path, String jsonBody) throws Exception {
        // The request timeout is clamped to at least 5 seconds, so 0 or a negative value becomes 5
        // while 30 stays 30. It applies on top of the client's 10-second connect limit.
        HttpRequest.Builder builder = HttpRequest.newBuilder()
                .uri(URI.create(join(apiUrl, path)))
                .timeout(Duration.ofSeconds(Math.max(5, timeoutSeconds)))
                .header("Accept", "application/json");
        // A blank key sends no Authorization header; otherwise the key is trimmed before use.
        if (apiKey != null && !apiKey.isBlank()) {
            builder.header("Authorization", "Bearer " + apiKey.trim());
        }
        if (jsonBody == null) {
            builder.GET();
        } else {
            builder.header("Content-Type", "application/json; charset=utf-8")
                    .POST(HttpRequest.BodyPublishers.ofString(jsonBody, StandardCharsets.UTF_8));
        }
        // Sent synchronously. Its only callers run on Async threads, so the wait blocks that
        // thread and not the client.
        return HTTP.send(builder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
    }

    /**
     * Removes one trailing slash, so a base ending in /v1/ plus /models yields /v1/models rather
     * than a double slash. A null base becomes empty.
     */
    private static String join(String base, String path) {
        String trimmed = base == null ? "" : base.trim();
        if (trimmed.endsWith("/")) trimmed = trimmed.substring(0, trimmed.length() - 1);
        return trimmed + path;
    }

    /** 从 OpenAI 风格 {@code { "data": [ { "id": "gpt-4" }, ... ] }} 中抽出全部 id 并排序 */
    private static List<String> parseModelIds(String body) {
        // Collects ids leniently: a non-object root, a missing or non-array data field, non-object
        // entries and null ids are all skipped. A parse error is logged, and the ids gathered
        // before it are kept.
        List<String> out = new ArrayList<>();
        try {
            JsonElement root = JsonParser.parseString(body);
            if (!root.isJsonObject()) return out;
            JsonElement data = root.getAsJsonObject().get("data");
            if (data == null || !data.isJsonArray()) return out;
            for (JsonElement e : data.getAsJsonArray()) {
                if (!e.isJsonObject()) continue;
                JsonElement id = e.getAsJsonObject().get("id");
                if (id != null && !id.isJsonNull()) {
                    out.add(id.getAsString());
                }
            }
        } catch (Exception e) {
            BelvaRel.LOGGER.warn("[BelvaRel] 解析模型列表失败: {}", e.toString());
        }
        // Uses plain String order, so uppercase ids sort before lowercase ones, and duplicates
        // stay.
        out.sort(String::compareTo);
        return out;
    }

    private static void postTest(Consumer<TestResult> callback, TestResult result) {
        // Runs the callback on the client thread, so it may change screens and widgets.
        Minecraft.m_91087_().execute(() -> callback.accept(result));
    }

    private static void postModels(Consumer<ModelsResult> callback, ModelsResult result) {
        Minecraft.m_91087_().execute(() -> callback.accept(result));
    }

    /**
     * Cuts text longer than max to its first max characters plus an ellipsis. A 300-character body
     * becomes 120 characters and an ellipsis; null becomes empty.
     */
    private static String shorten(String text, int max) {
        if (text == null) return "";
        return text.length() <= max ? text : text.substring(0, max) + "…";
    }

    /** 在守护线程中执行异步测试 */
    private static final class Async {
        /**
         * Starts a new daemon thread for each call, so a request still hanging at exit does not
         * keep the JVM alive.
         */
        private static void run(Runnable task) {
            Thread t = new Thread(task, "BelvaRel-ConfigTest");
            t.setDaemon(true);
            t.start();
        }
    }
}
