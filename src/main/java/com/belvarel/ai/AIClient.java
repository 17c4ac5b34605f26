/*
 * Sends chat requests to an OpenAI-style chat/completions endpoint and turns the replies into
 * Result values, without ever completing them with an error. chat builds the URL and token budget,
 * send builds the JSON body and drops the thinking fields after a 400, and attempt performs the
 * POST with a fixed number of immediate retries. Above them, chat retries a truncated reply once
 * with double the budget and, for other failures, tries the configured local fallback endpoint
 * once. The client shares its executor, its HttpClient and the remembered endpoint that rejected
 * thinking fields across every call. Echo mode bypasses the network and returns canned replies
 * built from the prompt text.
 */
package com.belvarel.ai;

import com.belvarel.BelvaRel;
import com.belvarel.config.BelvaRelConfig;
import com.belvarel.stats.UsageStats;
import com.google.gson.Gson;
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
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 极简 OpenAI 兼容客户端：用 JDK 自带的 HttpClient。
 * 所有请求异步发出，executor 专用于网络，不占主线程。
 */
public final class AIClient {

    public record Msg(String role, String content) {}

    /** ok=false 时 error 为人类可读原因。 */
    public record Result(boolean ok, String content, int promptTokens, int completionTokens, String error,
                         boolean truncated, int reasoningChars, int cachedTokens) {
        /**
         * A truncated result always has ok false and keeps the token counts; cachedTokens of -1
         * means the endpoint reported no cache figure.
         */
        static Result success(String content, int pt, int ct, int reasoningChars, int cachedTokens) {
            return new Result(true, content, pt, ct, "", false, reasoningChars, cachedTokens);
        }
        public static Result failure(String error) {
            return new Result(false, "", 0, 0, error, false, 0, -1);
        }
        /** finish_reason=length：输出被上限掐了一刀，正文肯定不完整。 */
        static Result truncated(String error, int pt, int ct, int reasoningChars, int cachedTokens) {
            return new Result(false, "", pt, ct, error, true, reasoningChars, cachedTokens);
        }
    }

    private static final Gson GSON = new Gson();

    /** 总预算在正文上限之外多留的余量。 */
    private static final int THINKING_RESERVE = 900;

    /** 拒绝过「关思考」字段的端点 URL；运行期记住，之后对它不再发送这些字段。 */
    private volatile String noThinkingFieldsUrl;

    /**
     * Two daemon threads run the HttpClient's async work and callbacks, so network I/O stays off
     * the caller's thread and these threads do not keep the JVM running.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "BelvaRel-AI");
        t.setDaemon(true);
        return t;
    });
    private final HttpClient http = HttpClient.newBuilder()
            .executor(executor)
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /**
     * @param maxTokens  正文目标上限。总预算 = maxTokens + {@link #THINKING_RESERVE}；
     *                   仍 finish_reason=length 就按两倍重试一次。
     * @param disableThinking 请求中附带关闭思考阶段的字段。
     */
    public CompletableFuture<Result> chat(List<Msg> messages, String model, int maxTokens, double temperature, boolean disableThinking) {
        BelvaRelConfig cfg = BelvaRelConfig.INSTANCE;
        // Echo mode skips the endpoint checks, the retries and the fallback entirely.
        if (cfg.debugEchoMode.get()) {
            return CompletableFuture.completedFuture(echo(messages));
        }

        String base = cfg.apiUrl.get();
        // A missing URL or model fails at once, without retries and without trying the local
        // fallback.
        if (base == null || base.isBlank() || model == null || model.isBlank()) {
            return CompletableFuture.completedFuture(Result.failure("后端未配置（apiUrl / model 为空）"));
        }
        // One trailing slash is dropped, so bases ending in /v1/ and in /v1 both give
        // .../v1/chat/completions.
        String url = (base.endsWith("/") ? base.substring(0, base.length() - 1) : base) + "/chat/completions";

        // Example: maxTokens 300 gives a budget of 1200, and a truncated reply is retried once
        // with 2400.
        int budget = maxTokens + THINKING_RESERVE;
        // attempts includes the first try: maxRetries 2 gives 3 tries, and a negative setting
        // still gives 1.
        int attempts = Math.max(1, cfg.maxRetries.get() + 1);
        // The thinking fields are left out if this exact base string already rejected them during
        // this run.
        boolean thinkingOff = disableThinking && !base.equals(noThinkingFieldsUrl);
        return send(url, base, messages, model, budget, temperature, thinkingOff, attempts, cfg)
                .thenCompose(r -> {
                    // Truncation is checked before the fallback, so a truncated reply is retried
                    // on the main endpoint and whatever that returns is final, even if it fails
                    // again.
                    if (!r.ok() && r.truncated()) {
                        int bigger = budget * 2;
                        BelvaRel.LOGGER.warn("[BelvaRel] 输出被 max_tokens={} 截断，改用 {} 重试一次", budget, bigger);
                        return send(url, base, messages, model, bigger, temperature, thinkingOff,
                                Math.max(1, attempts - 1), cfg);
                    }
                    String fb = cfg.localFallbackUrl.get();
                    // Only failures that were not truncated reach the fallback, which gets a
                    // single try with the same model and budget.
                    if (!r.ok() && fb != null && !fb.isBlank()) {
                        BelvaRel.LOGGER.warn("[BelvaRel] 主端点失败（{}），改用本地兜底端点重发一次: {}", r.error(), fb);
                        String fbBase = fb.endsWith("/") ? fb.substring(0, fb.length() - 1) : fb;
                        return send(fbBase + "/chat/completions", fb, messages, model, budget, temperature,
                                disableThinking && !fb.equals(noThinkingFieldsUrl), 1, cfg)
                                .thenApply(f -> f.ok() ? f : r); // 兜底也失败时报主端点的错
                    }
                    return CompletableFuture.completedFuture(r);
                });
    }

    private CompletableFuture<Result> send(String url, String base, List<Msg> messages, String model,
                                           int budget, double temperature, boolean thinkingOff,
                                           int attempts, BelvaRelConfig cfg) {
        // The body is built once here and reused unchanged by every retry inside attempt.
        return attempt(url, buildBody(messages, model, budget, temperature, thinkingOff),
                        attempts, 0, cfg, System.nanoTime())
                .thenCompose(r -> {
                    // Any HTTP 400 sent with the thinking fields counts as a rejection of them,
                    // and it arrives only after attempt has used all its tries. The volatile field
                    // holds a single base, so a second rejecting endpoint replaces the first.
                    if (!r.ok() && thinkingOff && r.error().startsWith("HTTP 400")) {
                        noThinkingFieldsUrl = base;
                        BelvaRel.LOGGER.warn("[BelvaRel] 端点拒绝「关思考」字段，去掉后重试（此后本端点不再发送）: {}", r.error());
                        return attempt(url, buildBody(messages, model, budget, temperature, false),
                                Math.max(1, attempts - 1), 0, cfg, System.nanoTime());
                    }
                    return CompletableFuture.completedFuture(r);
                });
    }

    private CompletableFuture<Result> attempt(String url, String body, int attempts, int done,
                                              BelvaRelConfig cfg, long startNanos) {
        // The per-request timeout comes from config; the 10-second connect timeout is fixed on the
        // client.
        HttpRequest.Builder rb = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(Duration.ofSeconds(cfg.timeoutSeconds.get()))
                .header("Content-Type", "application/json; charset=utf-8")
                .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
        String key = cfg.apiKey.get();
        // Authorization is sent only when a non-blank key is configured.
        if (key != null && !key.isBlank()) rb.header("Authorization", "Bearer " + key);

        return http.sendAsync(rb.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                .thenCompose(resp -> {
                    // Any 2xx is parsed and returned as is, so empty, truncated or malformed
                    // replies are never retried here.
                    if (resp.statusCode() >= 200 && resp.statusCode() < 300) {
                        Result r = parse(resp.body());
                        logTokens(cfg, r, startNanos);
                        return CompletableFuture.completedFuture(r);
                    }
                    String err = "HTTP " + resp.statusCode() + ": " + shorten(resp.body(), 200);
                    // done counts finished tries. With attempts 3, done 0 and 1 retry (logged as
                    // 1/2 and 2/2) and done 2 returns the failure; startNanos carries over, so the
                    // logged time spans every try.
                    if (done + 1 < attempts) {
                        BelvaRel.LOGGER.warn("[BelvaRel] 请求失败，重试 {}/{}: {}", done + 1, attempts - 1, err);
                        return attempt(url, body, attempts, done + 1, cfg, startNanos);
                    }
                    return CompletableFuture.completedFuture(Result.failure(err));
                })
                .exceptionallyCompose(ex -> {
                    // Exceptions such as timeouts or refused connections use the same retry count;
                    // their message may be null, so String.valueOf keeps the error text non-null.
                    String err = String.valueOf(ex.getMessage());
                    if (done + 1 < attempts) {
                        BelvaRel.LOGGER.warn("[BelvaRel] 请求异常，重试 {}/{}: {}", done + 1, attempts - 1, err);
                        return attempt(url, body, attempts, done + 1, cfg, startNanos);
                    }
                    BelvaRel.LOGGER.warn("[BelvaRel] 请求最终失败: {}", err);
                    return CompletableFuture.completedFuture(Result.failure(err));
                });
    }

    private static String buildBody(List<Msg> messages, String model, int maxTokens, double temperature,
                                    boolean disableThinking) {
        JsonObject root = new JsonObject();
        root.addProperty("model", model);
        root.addProperty("temperature", temperature);
        root.addProperty("max_tokens", maxTokens);
        root.addProperty("stream", false);
        JsonArray arr = new JsonArray();
        for (Msg m : messages) {
            JsonObject o = new JsonObject();
            o.addProperty("role", m.role());
            o.addProperty("content", m.content());
            arr.add(o);
        }
        root.add("messages", arr);
        if (disableThinking) {
            // 不同端点关思考的字段不同，一并发送；被 400 拒绝时由 send 去掉后重试。
            JsonObject thinking = new JsonObject();
            thinking.addProperty("type", "disabled");
            root.add("thinking", thinking);
            root.addProperty("enable_thinking", false);
            root.addProperty("reasoning_effort", "minimal");
        }
        return GSON.toJson(root);
    }

    private static Result parse(String responseBody) {
        try {
            JsonElement rootEl = JsonParser.parseString(responseBody);
            if (!rootEl.isJsonObject()) return Result.failure("响应不是 JSON 对象");
            JsonObject root = rootEl.getAsJsonObject();
            String content = "";
            String reasoning = "";
            String finishReason = "";
            // Only the first choice is read; no choices leaves content empty, which ends as a
            // failure below.
            JsonElement choices = root.get("choices");
            if (choices != null && choices.isJsonArray() && !choices.getAsJsonArray().isEmpty()) {
                JsonObject choice = choices.getAsJsonArray().get(0).getAsJsonObject();
                JsonElement fr = choice.get("finish_reason");
                if (fr != null && !fr.isJsonNull()) finishReason = fr.getAsString();
                JsonElement msg = choice.get("message");
                if (msg != null && msg.isJsonObject()) {
                    JsonElement c = msg.getAsJsonObject().get("content");
                    if (c != null && !c.isJsonNull()) content = c.getAsString();
                    // 记下推理内容的长度，便于判断推理吃了多少字。
                    JsonElement rc = msg.getAsJsonObject().get("reasoning_content");
                    if (rc != null && !rc.isJsonNull()) reasoning = rc.getAsString();
                }
            }
            // cached starts at -1 so a reply without usage is logged as having no cache figure.
            int pt = 0, ct = 0, cached = -1;
            JsonElement usage = root.get("usage");
            if (usage != null && usage.isJsonObject()) {
                JsonObject u = usage.getAsJsonObject();
                if (u.has("prompt_tokens")) pt = u.get("prompt_tokens").getAsInt();
                if (u.has("completion_tokens")) ct = u.get("completion_tokens").getAsInt();
                cached = readCachedTokens(u);
            }
            boolean truncated = "length".equals(finishReason);
            // Empty content with finish_reason length becomes truncated, so chat retries with a
            // bigger budget; any other empty reply is a plain failure.
            if (content.isEmpty()) {
                String note = "响应中没有可用内容（finish_reason=" + finishReason
                        + ", completion_tokens=" + ct + ", 推理内容=" + reasoning.length() + " 字）";
                return truncated ? Result.truncated(note, pt, ct, reasoning.length(), cached)
                        : Result.failure(note);
            }
            // Text that was cut off is dropped rather than returned half-finished.
            if (truncated) {
                return Result.truncated("输出被截断，正文不完整（completion_tokens="
                        + ct + ", 推理内容=" + reasoning.length() + " 字）", pt, ct, reasoning.length(), cached);
            }
            return Result.success(content, pt, ct, reasoning.length(), cached);
        } catch (Exception e) {
            return Result.failure("解析响应失败: " + e.getMessage());
        }
    }

    /**
     * 读前缀缓存命中 token 数：先看 prompt_cache_hit_tokens，再看 prompt_tokens_details.cached_tokens；
     * 都没有（或读不出）时返回 -1。
     */
    private static int readCachedTokens(JsonObject usage) {
        // If this field is present but unreadable, the lookup falls through to
        // prompt_tokens_details.
        if (usage.has("prompt_cache_hit_tokens")) {
            try { return usage.get("prompt_cache_hit_tokens").getAsInt(); } catch (Exception ignored) {}
        }
        JsonElement details = usage.get("prompt_tokens_details");
        if (details != null && details.isJsonObject()) {
            JsonObject d = details.getAsJsonObject();
            if (d.has("cached_tokens")) {
                try { return d.get("cached_tokens").getAsInt(); } catch (Exception ignored) {}
            }
        }
        return -1;
    }

    /** 调试回声：从消息内容里挖出【玩家发言】，连同可发言的人一起回显成等效回复。 */
    private static Result echo(List<Msg> messages) {
        String playerText = "";
        List<String> speakers = new ArrayList<>();
        for (Msg m : messages) {
            String c = m.content();
            if (c == null) continue;
            // Speakers come from the first message that lists them; later lists are ignored.
            if (speakers.isEmpty()) collectSpeakers(c, speakers);
            int marker = c.lastIndexOf("【玩家发言】");
            // Each message containing the marker overwrites playerText, so the last marker of the
            // last such message wins; +6 skips the six marker characters.
            if (marker >= 0) playerText = extractPlayerText(c.substring(marker + 6));
        }
        String line = "[自测回声] " + shorten(playerText, 60);
        // Echo results report zero tokens and -1 cached and never pass through logTokens, so usage
        // stats do not count them.
        if (speakers.isEmpty()) return Result.success(line, 0, 0, 0, -1);

        // 有发言人时回显成多人格式：每人一条相同台词。
        JsonArray arr = new JsonArray();
        for (String name : speakers) {
            JsonObject o = new JsonObject();
            o.addProperty("speaker", name);
            o.addProperty("line", line);
            arr.add(o);
        }
        return Result.success(GSON.toJson(arr), 0, 0, 0, -1);
    }

    /** 把"可发言的人：A、B。"里的名字捞出来。 */
    private static void collectSpeakers(String content, List<String> out) {
        String marker = "可发言的人：";
        int i = content.indexOf(marker);
        if (i < 0) return;
        // The list ends at the first full-width period after the marker, or at the end of the
        // text; "可发言的人：A、 B、、C。" gives A, B, C.
        int end = content.indexOf('。', i);
        if (end < 0) end = content.length();
        for (String s : content.substring(i + marker.length(), end).split("、")) {
            String t = s.strip();
            if (!t.isEmpty()) out.add(t);
        }
    }

    /** 调试回声：从"【玩家发言】"之后取出第一行，再拿掉"名：话"的名头。 */
    private static String extractPlayerText(String afterMarker) {
        String t = afterMarker.strip();
        int nl = t.indexOf('\n');
        if (nl >= 0) t = t.substring(0, nl).strip();      // 只取第一行
        int colon = t.indexOf('：');                       // 去掉靠前的"名："前缀
        // A full-width colon counts as a name prefix only at index 24 or earlier, so "A：你好" gives
        // "你好" while a later colon stays in the text.
        if (colon >= 0 && colon <= 24) t = t.substring(colon + 1).strip();
        return t;
    }

    private static void logTokens(BelvaRelConfig cfg, Result r, long startNanos) {
        // 始终计数，不受 log-tokens 开关影响
        if (r.promptTokens() > 0 || r.completionTokens() > 0) {
            UsageStats.record(r.promptTokens(), r.completionTokens());
        }
        if (!cfg.logTokens.get()) return;
        long elapsedMs = (System.nanoTime() - startNanos) / 1_000_000L;
        BelvaRel.LOGGER.info("[BelvaRel] tokens: prompt={}, completion={}, 耗时={}ms",
                r.promptTokens(), r.completionTokens(), elapsedMs);
        // 命中率 = 命中数 / 本次 prompt。有上报才打，没有就明说。
        if (r.cachedTokens() >= 0) {
            // Integer percent: 300 cached out of 1200 prompt tokens logs 25%, and a zero prompt
            // count logs 0 instead of dividing.
            int pct = r.promptTokens() > 0 ? r.cachedTokens() * 100 / r.promptTokens() : 0;
            BelvaRel.LOGGER.info("[BelvaRel] 前缀缓存命中 {}/{}（{}%）", r.cachedTokens(), r.promptTokens(), pct);
        } else {
            BelvaRel.LOGGER.info("[BelvaRel] 该端点不上报前缀缓存命中数，无法据此判断静态前缀是否生效");
        }
        if (r.reasoningChars() > 0) {
            BelvaRel.LOGGER.info("[BelvaRel] 注意：本次含 {} 字推理内容（照样计费，且不出现在台词里）", r.reasoningChars());
        }
        // The raw reply is logged only for successful results.
        if (r.ok()) BelvaRel.LOGGER.info("[BelvaRel] 原始回复: {}", r.content());
    }

    private static String shorten(String s, int max) {
        if (s == null) return "";
        // With max 200, a longer string keeps its first 200 characters plus "…"; null becomes
        // empty.
        return s.length() <= max ? s : s.substring(0, max) + "…";
    }

    public void shutdown() {
        // Interrupts running tasks and drops queued ones, so requests still pending may never
        // complete.
        executor.shutdownNow();
    }
}
