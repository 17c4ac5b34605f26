/*
 * Turns a model's raw reply into an ordered list of Spoken lines, each with an optional speaker
 * and an optional ActionIntent. parse drives the pipeline. It strips Markdown fences, then tries
 * tryParseJson on the text, then tries it again on a copy with quotes and commas repaired, then
 * tries regexSalvage, and it returns at the first stage that adds anything. tryParseJson cuts out
 * a JSON span with extractJson and passes every top-level value through collectAny, collectArray
 * and collectObject. Those resolve field aliases by priority via firstString and readAction. Every
 * stage appends to the same list that parse passes in, so a later stage runs only while that list
 * is still empty.
 */
package com.belvarel.ai;

import com.belvarel.BelvaRel;
import com.belvarel.action.ActionIntent;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 从模型输出里取出这一轮要说的台词，按顺序尝试以下办法，哪一种取到结果就返回：
 *
 * <ol>
 *   <li>原文直接 JSON 解析</li>
 *   <li>单引号 → 双引号、删除数组/对象末尾多余的逗号，再试</li>
 *   <li>正则兜底：在 {...} 块里按字段名取引号内的字符串</li>
 * </ol>
 *
 * 三种办法都失败时：文本看起来像 JSON 就丢弃并返回空列表，否则把整段文本当作一条台词。
 *
 * 兼容格式（字段名可为中文或英文）：
 * <ul>
 *   <li>{@code {"speaker":"X","line":"..."}}</li>
 *   <li>{@code [{...}, {...}]}（JSON 数组）</li>
 *   <li>{@code {"lines":[{...}, {...}]}}（一个外层对象包着若干条台词）</li>
 *   <li>被 Markdown 代码块围起来的输出。</li>
 * </ul>
 */
public final class ReplyParser {

    /** 解析后的一条台词。speaker 可能为 null。 */
    public record Spoken(String speaker, String line, ActionIntent action) {
        /**
         * Convenience constructor for lines without an action; string-array elements,
         * regex-salvaged lines and the plain-text fallback are all built this way.
         */
        public Spoken(String speaker, String line) {
            this(speaker, line, null);
        }
    }

    /**
     * 动作字段别名，只在嵌套的 action 对象里查找（{@code "action":{"type":"CHECK_BUILDINGS"}}），
     * 数组顺序就是优先级。
     */
    private static final String[] ACTION_TYPE_KEYS = {"type", "action", "类型", "行动"};
    /**
     * Target and note are optional: readAction passes null for them when none of these keys holds
     * a primitive. "content" also appears in LINE_KEYS, but these keys are only looked up inside
     * the nested action object, so the two never compete.
     */
    private static final String[] ACTION_TARGET_KEYS = {"target", "object", "item", "building", "content", "目标", "对象"};
    private static final String[] ACTION_NOTE_KEYS = {"note", "reason", "why", "原因", "说明"};

    /** speaker / line 可以有的所有字段名别名，排序就是优先级。 */
    private static final String[] SPEAKER_KEYS = {"speaker", "name", "who", "character", "role", "角色", "说话者", "姓名", "人物"};
    private static final String[] LINE_KEYS = {"line", "text", "content", "reply", "dialogue", "speech", "台词", "内容", "回复", "发言"};
    /**
     * "dialogue" and "回复" are also in LINE_KEYS; when such a key holds an array, collectAny treats
     * it as a wrapper list, while firstString skips it because it only accepts primitives.
     */
    private static final String[] ARRAY_KEYS = {"lines", "replies", "dialogue", "dialogues", "messages", "speakers", "对话", "回复"};

    /** 取单个 {...} 对象块的正则（不嵌套，只用于正则兜底）。 */
    private static final Pattern OBJECT_BLOCK = Pattern.compile("\\{([^{}]*)}");

    private ReplyParser() {
    }

    /** 入口：任何输入都返回一个（可能为空的）列表。 */
    public static List<Spoken> parse(String raw) {
        List<Spoken> out = new ArrayList<>(4);
        if (raw == null || raw.isBlank()) {
            return out;
        }
        // Fences are removed before every stage, so ```json ... ``` wrappers never reach the JSON
        // reader, the salvage regex or the plain-text fallback.
        String text = stripFences(raw).strip();

        // 直接 JSON 解析，有就返回。
        tryParseJson(text, out);
        if (!out.isEmpty()) {
            return out;
        }

        // 再试一次：单引号 → 双引号、删掉 JSON 中多余的逗号。
        String fixed = text.replace('\'', '"').replaceAll(",\\s*([}\\]])", "$1");
        tryParseJson(fixed, out);
        if (!out.isEmpty()) {
            return out;
        }

        // 正则兜底：JSON 解析器处理不了的脏输入，直接从对象块里取字段。
        regexSalvage(text, out);
        if (!out.isEmpty()) {
            return out;
        }

        // 什么都取不到：像 JSON 的文本直接丢弃，不把原始 JSON 当台词发出去；
        // 否则当作一条没有说话人的纯文本台词。
        if (looksLikeJson(text)) {
            BelvaRel.LOGGER.warn("[BelvaRel] 无法解析模型输出，已丢弃（请查看上一条「原始回复」日志）");
            return out;
        }
        // Any other reply, such as plain prose, becomes one line with a null speaker and no
        // action.
        out.add(new Spoken(null, text));
        return out;
    }

    /** 借助 Gson 的宽松模式处理非标准 JSON，可连续读取多个顶层值。 */
    private static void tryParseJson(String text, List<Spoken> out) {
        // A null here means no bracket pair worth parsing was found, so this attempt adds nothing.
        String json = extractJson(text);
        if (json == null) {
            return;
        }
        try {
            JsonReader reader = new JsonReader(new StringReader(json));
            // Lenient mode accepts unquoted names, single quotes and several concatenated
            // top-level values, which the loop below reads one at a time until END_DOCUMENT.
            reader.setLenient(true);
            while (reader.peek() != JsonToken.END_DOCUMENT) {
                collectAny(JsonParser.parseReader(reader), out);
            }
            reader.close();
        } catch (Exception e) {
            BelvaRel.LOGGER.debug("[BelvaRel] JSON 解析失败: {}", e.getMessage());
        }
    }

    /** 分类收集：可能是 数组/对象/包着数组的对象 三种外形。 */
    private static void collectAny(JsonElement el, List<Spoken> out) {
        if (el == null || el.isJsonNull()) {
            return;
        }
        if (el.isJsonArray()) {
            collectArray(el.getAsJsonArray(), out);
        } else if (el.isJsonObject()) {
            JsonObject o = el.getAsJsonObject();
            // 外层对象是否包着台词数组？是就取数组里的台词。
            for (String key : ARRAY_KEYS) {
                JsonElement inner = o.get(key);
                if (inner != null && inner.isJsonArray()) {
                    collectArray(inner.getAsJsonArray(), out);
                    if (!out.isEmpty()) {
                        return;
                    }
                }
            }
            collectObject(o, out);
        }
    }

    private static void collectArray(JsonArray arr, List<Spoken> out) {
        // Nested arrays and nulls in the array are skipped; numbers and booleans count as
        // primitives and become text, e.g. [1] yields the line "1".
        for (JsonElement e : arr) {
            if (e.isJsonObject()) {
                collectObject(e.getAsJsonObject(), out);
            } else if (e.isJsonPrimitive()) {
                // 字符串数组：每个元素当作一条没有说话人的台词。
                String s = e.getAsString().strip();
                if (!s.isEmpty()) {
                    out.add(new Spoken(null, s));
                }
            }
        }
    }

    /**
     * Speaker and line are resolved independently, each from the first alias holding a primitive,
     * e.g. {"name":"Ann","text":"Hi"} gives speaker Ann and line Hi.
     */
    private static void collectObject(JsonObject o, List<Spoken> out) {
        String speaker = firstString(o, SPEAKER_KEYS);
        String line = firstString(o, LINE_KEYS);
        ActionIntent action = readAction(o);
        if (line != null && !line.isBlank()) {
            out.add(new Spoken(speaker, line.strip(), action));
            return;
        }
        // 没有 line，但有动作：把这个动作挂到上一条台词上（没有上一条就新建一条空台词）。
        if (action != null) {
            if (!out.isEmpty()) {
                Spoken last = out.get(out.size() - 1);
                out.set(out.size() - 1, new Spoken(last.speaker(), last.line(), action));
            } else {
                out.add(new Spoken(speaker, "", action));
            }
        }
    }

    /** 读取嵌套的 action 对象；没有 action 对象或缺少 type 时返回 null。 */
    private static ActionIntent readAction(JsonObject o) {
        // Only the literal key "action" is read here; the ACTION_* alias lists apply to the fields
        // inside it. A string value such as "action":"X" yields null.
        JsonElement a = o.get("action");
        if (a != null && a.isJsonObject()) {
            JsonObject ao = a.getAsJsonObject();
            String type = firstString(ao, ACTION_TYPE_KEYS);
            if (type != null && !type.isBlank()) {
                String target = firstString(ao, ACTION_TARGET_KEYS);
                String note = firstString(ao, ACTION_NOTE_KEYS);
                // count stays 0 when the field is absent, is not a primitive, or cannot be
                // converted, e.g. "count":"many" lands in the catch; "count":"3" converts to 3.
                int count = 0;
                JsonElement c = ao.get("count");
                if (c != null && c.isJsonPrimitive()) {
                    try {
                        count = c.getAsInt();
                    } catch (Exception ignored) {
                        count = 0;
                    }
                }
                return new ActionIntent(type.strip(), target, count, note);
            }
        }
        return null;
    }

    /**
     * Returns the value of the first alias that holds a primitive, so objects, arrays and JSON
     * null are passed over and a later alias can still match. It returns null when no alias
     * matches. Numbers and booleans come back as their text.
     */
    private static String firstString(JsonObject o, String[] keys) {
        for (String key : keys) {
            JsonElement e = o.get(key);
            if (e != null && !e.isJsonNull() && e.isJsonPrimitive()) {
                return e.getAsString();
            }
        }
        return null;
    }

    /**
     * 最后一层兜底：用正则只处理「{...}」小块之内的字段，
     * 只认字段名 + 引号内的内容，不要求整体是合法 JSON。
     */
    private static void regexSalvage(String text, List<Spoken> out) {
        // Only innermost brace pairs match, so in {"lines":[{...},{...}]} each inner object is
        // scanned as its own block. Blocks without a line alias are dropped, and actions are never
        // read on this path.
        Matcher blocks = OBJECT_BLOCK.matcher(text);
        while (blocks.find()) {
            String body = blocks.group(1);
            String speaker = firstRegexValue(body, SPEAKER_KEYS);
            String line = firstRegexValue(body, LINE_KEYS);
            if (line != null && !line.isBlank()) {
                out.add(new Spoken(speaker, line.strip()));
            }
        }
    }

    /** 在对象块内按字段名优先级，取一个 "key": "value" 的字符串值。 */
    private static String firstRegexValue(String body, String[] keys) {
        for (String key : keys) {
            // The key may be bare or wrapped in either quote, the colon may be ASCII or
            // full-width, and the value is the shortest quoted run followed by a comma or the end
            // of the block. Example: for the body "speaker":"Ann", "line":"Hi" the speaker lookup
            // returns Ann. The pattern is compiled anew for each key on each call.
            Matcher m = Pattern.compile(
                    "[\"']?" + Pattern.quote(key) + "[\"']?\\s*[:：]\\s*[\"']([\\s\\S]*?)[\"']\\s*(?:,|$)").matcher(body);
            if (m.find()) {
                return unescape(m.group(1)).strip();
            }
        }
        return null;
    }

    /** 剥掉 ``` 代码块围栏。 */
    private static String stripFences(String raw) {
        // Each ``` is removed together with any letters right after it (a tag such as json) and
        // the whitespace that follows, so ```json\n{...}\n``` becomes {...} plus trailing
        // whitespace, which parse strips.
        return raw.replaceAll("(?s)```[a-zA-Z]*\\s*", "").replace("```", "");
    }

    /**
     * 从回复里抽出 JSON：数组「[...]」或对象「{...}」，谁先开头取谁；不带引号的「[...]」是文字里的括号，不算数组。
     * 找不到成对的 [ ] 或 { } 时返回 null。
     */
    private static String extractJson(String text) {
        int arrStart = text.indexOf('[');
        int arrEnd = text.lastIndexOf(']');
        int objStart = text.indexOf('{');
        int objEnd = text.lastIndexOf('}');
        // objFirst needs a complete brace pair that starts before the first '['. With no '[' at
        // all, arrStart is -1 and objFirst is false, but the array branch is skipped too, so the
        // object branch handles it.
        boolean objFirst = objStart >= 0 && objEnd > objStart && objStart < arrStart;
        // An array span is used only if it contains a quote, so prose like "see [1]" is not
        // treated as JSON. Example: in ok [{"line":"a"}] the '[' at index 3 precedes the '{' at 4,
        // quotes are present, and [{"line":"a"}] is returned. The span runs from the first '[' to
        // the last ']'.
        if (arrStart >= 0 && arrEnd > arrStart && !objFirst
                && text.substring(arrStart, arrEnd).matches("(?s).*[\"'].*")) {
            return text.substring(arrStart, arrEnd + 1);
        }
        // Takes the first '{' through the last '}', which can cover several objects; the lenient
        // reader then reads them as separate top-level values.
        if (objStart >= 0 && objEnd > objStart) {
            return text.substring(objStart, objEnd + 1);
        }
        return null;
    }

    /** 文字是否看起来更像 JSON 而不是一段自然语言台词？ */
    private static boolean looksLikeJson(String text) {
        String t = text.strip();
        // Only the first and last characters of the stripped text are checked, so leading prose
        // followed by JSON counts as prose.
        return (t.startsWith("[") && t.endsWith("]")) || (t.startsWith("{") && t.endsWith("}"));
    }

    private static String unescape(String s) {
        // Escaped quotes and backslashes are restored, and escaped newlines and tabs become
        // spaces, so a salvaged line stays on one chat line.
        return s.replace("\\\"", "\"").replace("\\n", " ").replace("\\t", " ").replace("\\\\", "\\");
    }
}
