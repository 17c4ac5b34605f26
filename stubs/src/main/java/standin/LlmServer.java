// Stand-in for an OpenAI-compatible LLM endpoint, not a real model: answers are computed from the request text.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves an OpenAI-style HTTP API on the loopback address: start binds the port and routes every
 * /v1/ request to handle, which checks the Bearer key, answers GET /v1/models from the configured
 * list and passes POST chat completions to chat. chat stores the raw body in lastRequest,
 * validates the JSON, model and max_tokens, collects each message's string content and builds the
 * reply with answer. answer uses the last 可发言的人： speaker list and 【玩家发言】 line across all messages:
 * without speakers it gives a plain summary, without a player line scripted unprompted turns,
 * otherwise one reaction per speaker, the first with an action only if that action name also
 * appears elsewhere in the prompt. Replies and errors all go out through send as UTF-8 JSON, and
 * handle closes the exchange in its finally block.
 */
public final class LlmServer {
    // the action types of BelvaRelConfig.actionTypes, then a target and an optional count
    private static final Pattern ACTION = Pattern.compile("(send_message|fetch_resource|request_repair"
            + "|request_upgrade|assign_job)\\s*[:：]?\\s*([^\\s，。,;；！!？?]+)(?:\\s*[x×*]?\\s*(\\d+))?");
    private static final String[] REACTIONS = {"觉得这话有道理", "想了想，点了点头", "觉得值得记下来", "有些不同的看法"};
    // "本段闲聊共 2 个来回（4 句）": how many lines the prompt asks for
    private static final Pattern LINES = Pattern.compile("（(\\d+) 句）");

    private final HttpServer server;
    private final String key;
    private final List<String> models;
    private volatile String lastRequest = "";

    private LlmServer(HttpServer server, String key, List<String> models) {
        this.server = server;
        // A null or blank key makes the stub skip the Authorization check altogether, unlike the
        // real API, which rejects requests without a valid key.
        this.key = key == null || key.isBlank() ? null : key.strip();
        this.models = List.copyOf(models);
    }

    public static LlmServer start(int port, String key, List<String> models) {
        HttpServer hs;
        try {
            hs = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        LlmServer s = new LlmServer(hs, key, models);
        hs.createContext("/v1/", s::handle);
        hs.start();
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String apiUrl() {
        return "http://127.0.0.1:" + port() + "/v1";
    }

    /** The body of the last chat completion request (what the mod sent). */
    public String lastRequest() {
        return lastRequest;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        String key = args.length > 1 ? args[1] : null;
        List<String> models = Arrays.asList((args.length > 2 ? args[2] : "belva-mini,belva-large").split(","));
        LlmServer s = start(port, key, models);
        System.out.println("LLM stand-in: apiUrl=" + s.apiUrl() + " model=" + models.get(0));
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/+$", "");
            String method = ex.getRequestMethod();
            boolean chat = path.equals("/v1/chat/completions");
            if (key != null && !("Bearer " + key).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                error(ex, 401, "invalid_api_key", "Incorrect API key provided.");
            } else if (path.equals("/v1/models") && method.equals("GET")) {
                JsonArray data = new JsonArray();
                models.forEach(m -> data.add(obj("id", m, "object", "model")));
                send(ex, 200, obj("object", "list", "data", data));
            } else if (chat && method.equals("POST")) {
                chat(ex, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            } else {
                error(ex, 404, "not_found", "Unknown route: " + method + " " + path);
            }
        } catch (RuntimeException e) {
            error(ex, 500, "server_error", e.toString());
        } finally {
            ex.close();
        }
    }

    private void chat(HttpExchange ex, String body) throws IOException {
        lastRequest = body;
        JsonObject req;
        String model;
        int max;
        try {
            req = JsonParser.parseString(body).getAsJsonObject();
            req.getAsJsonArray("messages").size();
            model = req.has("model") ? req.get("model").getAsString() : "";
            max = req.has("max_tokens") ? req.get("max_tokens").getAsInt() : Integer.MAX_VALUE;
        } catch (Exception e) {
            error(ex, 400, "invalid_request_error", "Malformed request body: " + e);
            return;
        }
        if (!models.contains(model)) {
            error(ex, 404, "model_not_found", "The model `" + model + "` does not exist.");
            return;
        }
        List<String> contents = new ArrayList<>();
        for (JsonElement m : req.getAsJsonArray("messages")) {
            JsonElement c = m.isJsonObject() ? m.getAsJsonObject().get("content") : null;
            contents.add(c != null && c.isJsonPrimitive() ? c.getAsString() : "");
        }
        String answer = answer(contents);
        boolean cut = answer.length() > max;
        // The cut is by characters, whereas the real API limits generated tokens; a max_tokens of
        // zero or below yields an empty answer with finish_reason length.
        if (cut) answer = answer.substring(0, Math.max(0, max));

        // usage counts characters: all message contents in, the answer out
        int pt = contents.stream().mapToInt(String::length).sum();
        JsonArray choices = new JsonArray();
        choices.add(obj("index", 0, "message", obj("role", "assistant", "content", answer),
                "finish_reason", cut ? "length" : "stop"));
        // Unlike real chat completion objects, this response carries no id or created field.
        send(ex, 200, obj("object", "chat.completion", "model", model, "choices", choices,
                "usage", obj("prompt_tokens", pt, "completion_tokens", answer.length(),
                        "total_tokens", pt + answer.length(), "prompt_tokens_details", obj("cached_tokens", 0))));
    }

    /** The answer text: a speaker array when speakers are listed, else a short plain sentence. */
    private static String answer(List<String> contents) {
        List<String> speakers = new ArrayList<>();
        String player = null;
        StringBuilder offered = new StringBuilder();
        for (String c : contents) {
            int i = c.lastIndexOf("可发言的人：");
            if (i >= 0) {
                speakers.clear();
                int end = c.indexOf('。', i);
                for (String n : c.substring(i + 6, end < 0 ? c.length() : end).split("、")) {
                    if (!n.isBlank()) speakers.add(n.strip());
                }
            }
            int m = c.lastIndexOf("【玩家发言】");
            if (m >= 0) {
                String t = c.substring(m + 6).strip();
                int nl = t.indexOf('\n');
                String line = nl < 0 ? t : t.substring(0, nl).strip();
                int colon = line.indexOf('：');
                player = colon >= 0 && colon <= 24 ? line.substring(colon + 1).strip() : line;
                // the marker line itself does not offer actions
                offered.append(c, 0, m).append(nl < 0 ? "" : t.substring(nl)).append('\n');
            } else {
                offered.append(c).append('\n');
            }
        }
        String last = contents.isEmpty() ? "" : contents.get(contents.size() - 1);
        if (speakers.isEmpty()) return plain(last);
        if (player == null) return unprompted(last, speakers);
        String text = player;

        JsonObject action = null;
        Matcher am = ACTION.matcher(text);
        while (action == null && am.find()) {
            if (!offered.toString().contains(am.group(1))) continue;
            action = obj("type", am.group(1), "target", am.group(2),
                    "count", am.group(3) == null ? 1 : Integer.parseInt(am.group(3)));
        }
        JsonArray out = new JsonArray();
        for (int i = 0; i < speakers.size(); i++) {
            String name = speakers.get(i);
            int h = name.codePoints().sum() + text.length() + i;
            StringBuilder line = new StringBuilder("听到你说「").append(shorten(text, 24)).append("」，")
                    .append(name).append(REACTIONS[h % REACTIONS.length]);
            if (text.endsWith("？") || text.endsWith("?")) line.append("，这个问题得好好回答");
            if (text.length() > 24) line.append("（你说了").append(text.length()).append("个字）");
            line.append('。');
            if (i == 0 && action != null) {
                line.append("这就去办：").append(am.group(1)).append(' ').append(am.group(2))
                        .append('×').append(action.get("count")).append('。');
                out.add(obj("speaker", name, "line", line.toString(), "action", action));
            } else {
                out.add(obj("speaker", name, "line", line.toString()));
            }
        }
        return out.toString();
    }

    /**
     * Lines nobody asked for (no 【玩家发言】): each speaker's from its own 【人物：NAME】 状态 line and the
     * 【世界】 line; one speaker greets the player, several take turns, "（N 句）" lines in all.
     */
    private static String unprompted(String last, List<String> speakers) {
        String world = lineAfter(last, "【世界】");
        Matcher n = LINES.matcher(last);
        int count = n.find() ? Integer.parseInt(n.group(1)) : speakers.size();
        JsonArray out = new JsonArray();
        for (int i = 0; i < count; i++) {
            String name = speakers.get(i % speakers.size());
            int p = last.indexOf("【人物：" + name + "】");
            String[] status = lineAfter(p < 0 ? "" : last.substring(p), "\n状态：").split("\\s*[·;；]\\s*");
            String line;
            if (speakers.size() == 1) {
                line = "你好呀！" + world + "。我这会儿" + String.join("、", status) + "，过来跟你打个招呼。";
            } else {
                line = (i == 0 ? world + "。" : "") + speakers.get((i + 1) % speakers.size()) + "，我这会儿"
                        + status[i / speakers.size() % status.length] + (i == count - 1 ? "，回头再聊。" : "，你呢？");
            }
            out.add(obj("speaker", name, "line", line));
        }
        return out.toString();
    }

    /** The rest of the line after marker ("" without it). */
    private static String lineAfter(String text, String marker) {
        int i = text.indexOf(marker);
        if (i < 0) return "";
        int end = text.indexOf('\n', i + marker.length());
        return text.substring(i + marker.length(), end < 0 ? text.length() : end).strip();
    }

    /** Plain text from the last message: its line count and first/last content lines quoted. */
    private static String plain(String last) {
        List<String> lines = new ArrayList<>();
        for (String l : last.split("\n")) {
            String t = l.strip();
            if (!t.isEmpty() && !t.matches("【[^】]*】")) lines.add(t);
        }
        if (lines.isEmpty()) return "（没有可回应的内容）";
        String first = shorten(lines.get(0), 30);
        if (lines.size() == 1) return "收到「" + first + "」。";
        return "概要：共" + lines.size() + "行，从「" + first + "」说到「" + shorten(lines.get(lines.size() - 1), 30) + "」。";
    }

    private static String shorten(String s, int max) {
        return s.length() <= max ? s : s.substring(0, max) + "…";
    }

    private static void error(HttpExchange ex, int status, String code, String message) throws IOException {
        send(ex, status, obj("error", obj("message", message,
                "type", status == 401 ? "authentication_error" : "invalid_request_error", "code", code)));
    }

    /** A JSON object from key/value pairs (values: JsonElement, Number or String). */
    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v instanceof JsonElement e ? e
                    : v instanceof Number n ? new JsonPrimitive(n) : new JsonPrimitive(String.valueOf(v)));
        }
        return o;
    }

    private static void send(HttpExchange ex, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
