package com.belvarel.config;

import java.util.Locale;

/**
 * Snapshot/apply bridge between the Forge config and plain text values of the
 * API settings. The Forge config is the source of truth; these values
 * represent one "profile" of API settings.
 */
public final class ConfigApplier {

    private ConfigApplier() {}

    /** A snapshot of API-related settings, numbers kept as raw text. */
    public record Values(String apiUrl, String apiKey, String model, String modelPersonality,
                         String modelChat, String temperature, String timeout, String retries,
                         boolean disableThinking, String localFallbackUrl) {}

    /** Reads the currently-saved values out of the Forge config. */
    public static Values current() {
        BelvaRelConfig cfg = BelvaRelConfig.INSTANCE;
        return new Values(
                cfg.apiUrl.get(),
                cfg.apiKey.get(),
                cfg.model.get(),
                cfg.modelPersonality.get(),
                cfg.modelChat.get(),
                String.valueOf(cfg.temperature.get()),
                String.valueOf(cfg.timeoutSeconds.get()),
                String.valueOf(cfg.maxRetries.get()),
                cfg.disableThinking.get(),
                cfg.localFallbackUrl.get());
    }

    /** @return null when valid, otherwise a translation key describing the problem. */
    public static String validate(Values v) {
        if (v.apiUrl() == null || v.apiUrl().isBlank()) return "belvarel.config.error.apiUrl.empty";
        String u = v.apiUrl().trim().toLowerCase(Locale.ROOT);
        if (!u.startsWith("http://") && !u.startsWith("https://")) return "belvarel.config.error.apiUrl.scheme";
        if (v.model() == null || v.model().isBlank()) return "belvarel.config.error.model.empty";
        return null;
    }

    /** Writes the values into the Forge config and persists the config file. Out-of-range numbers are clamped. */
    public static void apply(Values v) {
        BelvaRelConfig cfg = BelvaRelConfig.INSTANCE;
        cfg.apiUrl.set(v.apiUrl().trim());
        cfg.apiKey.set(v.apiKey() == null ? "" : v.apiKey().trim());
        cfg.model.set(v.model().trim());
        cfg.modelPersonality.set(trim(v.modelPersonality()));
        cfg.modelChat.set(trim(v.modelChat()));
        cfg.temperature.set(clampDouble(v.temperature(), 0.8, 0.0, 2.0));
        cfg.timeoutSeconds.set(clampInt(v.timeout(), 30, 5, 300));
        cfg.maxRetries.set(clampInt(v.retries(), 2, 0, 5));
        cfg.disableThinking.set(v.disableThinking());
        cfg.localFallbackUrl.set(trim(v.localFallbackUrl()));
        BelvaRelConfig.SPEC.save();
    }

    private static String trim(String s) {
        return s == null ? "" : s.trim();
    }

    private static int clampInt(String raw, int fallback, int min, int max) {
        try {
            return Math.max(min, Math.min(max, (int) Double.parseDouble(raw.trim())));
        } catch (Exception e) {
            return fallback;
        }
    }

    private static double clampDouble(String raw, double fallback, double min, double max) {
        try {
            return Math.max(min, Math.min(max, Double.parseDouble(raw.trim())));
        } catch (Exception e) {
            return fallback;
        }
    }
}
