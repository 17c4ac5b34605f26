// Stand-in for Forge 1.20.1, not Forge itself: one mod config file (night-config TOML, autosaved) bound to its spec.
package net.minecraftforge.fml.config;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;
import java.util.Locale;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.loading.FMLPaths;

public class ModConfig {
    public enum Type { COMMON }

    private final ForgeConfigSpec spec;
    private final String fileName;
    private CommentedFileConfig file;

    public ModConfig(Type type, ForgeConfigSpec spec, String modId) {
        this.spec = spec;
        this.fileName = modId + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml";
    }

    /** Reads the file (created when missing) and hands it to the spec, which corrects and saves it. */
    public void load() {
        file = CommentedFileConfig.builder(FMLPaths.CONFIGDIR.get().resolve(fileName), TomlFormat.instance())
                .sync().preserveInsertionOrder().autosave().writingMode(WritingMode.REPLACE).build();
        file.load();
        spec.acceptConfig(file);
    }

    public void close() {
        spec.acceptConfig(null);
        if (file != null) {
            file.close();
        }
    }
}
