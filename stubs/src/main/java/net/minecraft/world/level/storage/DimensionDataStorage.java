// Stand-in for Minecraft 1.20.1 (net.minecraft), not Minecraft itself: loads/caches/saves SavedData as <dir>/<name>.dat (typed JSON).
package net.minecraft.world.level.storage;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Path dir;
    private final Map<String, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(Path dir) {
        this.dir = dir;
    }

    /** computeIfAbsent: cached, else loaded from its file, else created */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) {
        SavedData d = cache.get(name);
        if (d == null) {
            Path file = dir.resolve(name + ".dat");
            if (Files.exists(file)) {
                try {
                    // Reads plain JSON text and throws on an I/O error, unlike Minecraft, which
                    // reads gzipped NBT and, on a read failure, logs it and creates fresh data.
                    JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
                    d = load.apply((CompoundTag) Tag.fromJson(root.get("data")));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            } else {
                d = create.get();
            }
            cache.put(name, d);
        }
        return (T) d;
    }

    /** save: writes every dirty entry */
    public void m_78151_() {
        for (Map.Entry<String, SavedData> e : cache.entrySet()) {
            if (!e.getValue().m_77764_()) {
                continue;
            }
            JsonObject root = new JsonObject();
            root.add("data", e.getValue().m_7176_(new CompoundTag()).toJson());
            try {
                // Writes JSON and throws on failure, unlike Minecraft, which writes gzipped NBT
                // with a data version and logs write errors.
                Files.createDirectories(dir);
                Files.writeString(dir.resolve(e.getKey() + ".dat"), root.toString(), StandardCharsets.UTF_8);
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
            e.getValue().m_77760_(false);
        }
    }
}
