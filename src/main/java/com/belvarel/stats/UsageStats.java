/*
 * Keeps running totals of requests, prompt tokens and completion tokens across game sessions in a
 * pretty-printed JSON file in the config directory. The first call to record or line loads the
 * totals. Each record adds to them and rewrites the whole file, and line turns them into a
 * one-line localized summary. The public methods are synchronized on the class, so the shared
 * static counters and the file write happen under one lock.
 */
package com.belvarel.stats;

import com.belvarel.BelvaRel;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * 跨游戏会话累计的请求与 token 用量统计。持久化到 config/belvarel-stats.json。
 */
public final class UsageStats {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final Path FILE = FMLPaths.CONFIGDIR.get().resolve("belvarel-stats.json");

    private static boolean loaded;
    private static long requests;
    private static long promptTokens;
    private static long completionTokens;

    private UsageStats() {
    }

    private static synchronized void ensureLoaded() {
        if (loaded) {
            return;
        }
        // The flag is set before reading, so a malformed file is tried only once; after an error
        // the counters restart at zero and the next save overwrites the file.
        loaded = true;
        try {
            if (Files.exists(FILE)) {
                JsonElement root = JsonParser.parseString(Files.readString(FILE, StandardCharsets.UTF_8));
                // A root that is not an object leaves the counters at zero and logs no warning.
                if (root.isJsonObject()) {
                    JsonObject o = root.getAsJsonObject();
                    requests = getLong(o, "requests");
                    promptTokens = getLong(o, "promptTokens");
                    completionTokens = getLong(o, "completionTokens");
                }
            }
        } catch (Exception e) {
            BelvaRel.LOGGER.warn("[BelvaRel] 读取用量统计失败，将重置：{}", e.toString());
            requests = promptTokens = completionTokens = 0;
        }
    }

    private static long getLong(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // Missing or JSON-null keys count as zero; a non-numeric value throws, and ensureLoaded
        // catches it.
        return e == null || e.isJsonNull() ? 0 : e.getAsLong();
    }

    /** 累加一次请求的用量并落盘。 */
    public static synchronized void record(int prompt, int completion) {
        ensureLoaded();
        requests += 1;
        // Negative counts are clamped to zero, but the request itself is still counted.
        promptTokens += Math.max(0, prompt);
        completionTokens += Math.max(0, completion);
        save();
    }

    private static void save() {
        JsonObject o = new JsonObject();
        o.addProperty("requests", requests);
        o.addProperty("promptTokens", promptTokens);
        o.addProperty("completionTokens", completionTokens);
        try {
            Path parent = FILE.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            // If the write fails, the in-memory totals are kept and are written again by the next
            // record.
            Files.writeString(FILE, GSON.toJson(o), StandardCharsets.UTF_8);
        } catch (IOException e) {
            BelvaRel.LOGGER.warn("[BelvaRel] 写用量统计失败: {}", e.toString());
        }
    }

    /** 供设置页显示的一行汇总文本。 */
    public static synchronized Component line() {
        ensureLoaded();
        if (requests == 0) {
            return Component.m_237115_("belvarel.config.usage.none");
        }
        return Component.m_237110_("belvarel.config.usage",
                format(requests), format(promptTokens), format(completionTokens));
    }

    /**
     * For example, 1500 gives "1.5k", 2000 gives "2k" and 2_340_000 gives "2.3M".
     */
    private static String format(long n) {
        if (n < 1000) {
            return String.valueOf(n);
        }
        if (n < 1_000_000) {
            return trim(n / 1000.0) + "k";
        }
        return trim(n / 1_000_000.0) + "M";
    }

    private static String trim(double v) {
        // Locale.ROOT keeps the decimal separator a dot, so the ".0" check works in every locale.
        String s = String.format(Locale.ROOT, "%.1f", v);
        return s.endsWith(".0") ? s.substring(0, s.length() - 2) : s;
    }
}
