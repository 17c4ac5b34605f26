/*
 * Keeps a set of named API-setting profiles and tracks which one is active, mirroring them to a
 * JSON file under the Forge config directory. A lazily created single instance loads the file
 * once, filling anything missing from the current settings, and each mutating method rewrites the
 * file after changing the map or the active name. All public instance methods synchronize on that
 * one instance, so the map and the active name are read and changed together. Only switchTo pushes
 * a profile's values into the live config, through ConfigApplier.apply.
 */
package com.belvarel.config;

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
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Named "profiles" of API settings, persisted independently of the main Forge
 * config in {@code config/belvarel-profiles.json}. The file is seeded from
 * the current settings when it is missing or empty, so it is never empty.
 */
public final class ProfileStore {

    /**
     * Key of the profile that is seeded when no usable profile is loaded.
     */
    public static final String DEFAULT_NAME = "默认";

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final Path FILE = FMLPaths.CONFIGDIR.get().resolve("belvarel-profiles.json");

    /**
     * Created on the first get() call and null until then.
     */
    private static ProfileStore instance;

    /** name -> values, insertion-ordered so the list stays stable. */
    private final Map<String, ConfigApplier.Values> profiles = new LinkedHashMap<>();
    /**
     * Kept as a key of profiles once load() finishes; create, delete and switchTo each leave it
     * naming an existing entry.
     */
    private String active = DEFAULT_NAME;

    private ProfileStore() {}

    /**
     * Synchronizing on the class makes load() run only once, even if several threads call this
     * first.
     */
    public static synchronized ProfileStore get() {
        if (instance == null) {
            ProfileStore s = new ProfileStore();
            s.load();
            instance = s;
        }
        return instance;
    }

    /**
     * Any read or parse failure discards every profile read so far, so a partly bad file is
     * rebuilt rather than merged. Afterwards the map holds at least one profile and active names
     * one of them. For example, active "X" with profiles A and B on disk becomes A. The file is
     * rewritten only when such a repair or seeding happened.
     */
    private void load() {
        boolean seeded = false;
        try {
            if (Files.exists(FILE)) {
                JsonElement root = JsonParser.parseString(Files.readString(FILE, StandardCharsets.UTF_8));
                if (root.isJsonObject()) {
                    JsonObject obj = root.getAsJsonObject();
                    JsonElement a = obj.get("active");
                    if (a != null && !a.isJsonNull()) active = a.getAsString();
                    JsonElement ps = obj.get("profiles");
                    if (ps != null && ps.isJsonObject()) {
                        for (Map.Entry<String, JsonElement> e : ps.getAsJsonObject().entrySet()) {
                            if (e.getValue().isJsonObject()) {
                                profiles.put(e.getKey(), readValues(e.getValue().getAsJsonObject()));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            BelvaRel.LOGGER.warn("[BelvaRel] 配置档文件损坏，将重建：{}", e.toString());
            profiles.clear();
        }
        if (profiles.isEmpty()) {
            profiles.put(DEFAULT_NAME, ConfigApplier.current());
            active = DEFAULT_NAME;
            seeded = true;
        }
        // Also covers an active name from a file whose profiles were all skipped or discarded.
        if (!profiles.containsKey(active)) {
            active = profiles.keySet().iterator().next();
            seeded = true;
        }
        if (seeded) save();
    }

    private static ConfigApplier.Values readValues(JsonObject o) {
        // Each key that is absent or null in the stored object takes its value from the live
        // config at load time.
        ConfigApplier.Values fallback = ConfigApplier.current();
        return new ConfigApplier.Values(
                str(o, "apiUrl", fallback.apiUrl()),
                str(o, "apiKey", fallback.apiKey()),
                str(o, "model", fallback.model()),
                str(o, "modelPersonality", fallback.modelPersonality()),
                str(o, "modelChat", fallback.modelChat()),
                str(o, "temperature", fallback.temperature()),
                // save() writes the record's component names; older key names are still accepted
                str(o, "timeout", str(o, "timeoutSeconds", fallback.timeout())),
                str(o, "retries", str(o, "maxRetries", fallback.retries())),
                bool(o, "disableThinking", fallback.disableThinking()),
                str(o, "localFallbackUrl", fallback.localFallbackUrl()));
    }

    private static String str(JsonObject o, String k, String def) {
        JsonElement e = o.get(k);
        // A value of the wrong JSON kind makes getAsString throw, and load() catches that and
        // treats the file as damaged.
        return (e == null || e.isJsonNull()) ? def : e.getAsString();
    }

    private static boolean bool(JsonObject o, String k, boolean def) {
        JsonElement e = o.get(k);
        return (e == null || e.isJsonNull()) ? def : e.getAsBoolean();
    }

    /**
     * Builds the whole document from memory each time, so the file reflects the full current map.
     * A write failure is only logged, and the in-memory change stays in effect.
     */
    public synchronized void save() {
        JsonObject root = new JsonObject();
        root.addProperty("active", active);
        JsonObject ps = new JsonObject();
        for (Map.Entry<String, ConfigApplier.Values> e : profiles.entrySet()) {
            ps.add(e.getKey(), GSON.toJsonTree(e.getValue()));
        }
        root.add("profiles", ps);
        try {
            Path parent = FILE.getParent();
            if (parent != null) Files.createDirectories(parent);
            Files.writeString(FILE, GSON.toJson(root), StandardCharsets.UTF_8);
        } catch (IOException e) {
            BelvaRel.LOGGER.warn("[BelvaRel] 写配置档失败: {}", e.toString());
        }
    }

    public synchronized List<String> names() {
        // Returns a copy in insertion order, so callers can iterate over it while profiles are
        // added or removed.
        return new ArrayList<>(profiles.keySet());
    }

    public synchronized String activeName() {
        return active;
    }

    public synchronized ConfigApplier.Values activeValues() {
        // Finds an entry because active is kept as a key by load() and by every mutating method.
        return profiles.get(active);
    }

    public synchronized boolean exists(String name) {
        // Trims the name the same way create() does, so a name with surrounding spaces matches the
        // stored key.
        return profiles.containsKey(name == null ? "" : name.trim());
    }

    /** Creates a new profile from the given values and makes it active. False if the name is blank/duplicate. */
    public synchronized boolean create(String name, ConfigApplier.Values values) {
        String n = name == null ? "" : name.trim();
        if (n.isEmpty() || profiles.containsKey(n)) return false;
        profiles.put(n, values);
        active = n;
        save();
        return true;
    }

    /** Deletes a profile. Refuses to delete the last remaining one. */
    public synchronized boolean delete(String name) {
        // The size check keeps at least one profile, so active can always be moved to another
        // entry.
        if (profiles.size() <= 1 || !profiles.containsKey(name)) return false;
        profiles.remove(name);
        // The first remaining profile in insertion order becomes active.
        if (name.equals(active)) active = profiles.keySet().iterator().next();
        save();
        return true;
    }

    /** Overwrites the active profile with the given values (does not apply to the Forge config). */
    public synchronized void updateActive(ConfigApplier.Values values) {
        profiles.put(active, values);
        save();
    }

    /** Applies a profile to the Forge config and makes it active. */
    public synchronized boolean switchTo(String name) {
        ConfigApplier.Values v = profiles.get(name);
        if (v == null) return false;
        // Applied before active changes, so if apply throws, the active name and the file stay as
        // they were.
        ConfigApplier.apply(v);
        active = name;
        save();
        return true;
    }

    public synchronized int size() {
        return profiles.size();
    }
}
