// Stand-in for Minecraft 1.20.1 (net.minecraft), not Minecraft itself: literal/translated text with siblings.
package net.minecraft.network.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");
    private static Map<String, String> lang;

    private final String text;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    /** withStyle */
    public MutableComponent m_130940_(ChatFormatting f) {
        // The formatting is ignored and no style is kept, so for example sendFailure's red never
        // shows; Minecraft's component stores the style.
        return this;
    }

    /** withStyle(...) */
    public MutableComponent m_130944_(ChatFormatting... fs) {
        for (ChatFormatting f : fs) {
            m_130940_(f);
        }
        return this;
    }

    /** append */
    public MutableComponent m_7220_(Component c) {
        siblings.add(c);
        return this;
    }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(key == null ? text : format(translate(key), args));
        for (Component s : siblings) {
            sb.append(s.getString());
        }
        return sb.toString();
    }

    /** Fills %s and %1$s like TranslatableContents; a bad template is shown as it is. */
    private static String format(String template, Object[] args) {
        StringBuilder out = new StringBuilder();
        Matcher m = ARG.matcher(template);
        int pos = 0, next = 0;
        while (m.find()) {
            out.append(template, pos, m.start());
            pos = m.end();
            if ("%".equals(m.group(2))) {
                out.append('%');
                continue;
            }
            if (!"s".equals(m.group(2))) {
                return template;
            }
            int i = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            if (i < 0 || i >= args.length) {
                return template;
            }
            Object a = args[i];
            out.append(a instanceof Component c ? c.getString() : String.valueOf(a));
        }
        return out.append(template.substring(pos)).toString();
    }

    private static synchronized String translate(String key) {
        if (lang == null) {
            lang = loadLanguage();
        }
        return lang.getOrDefault(key, key);
    }

    /** Reads every assets/<ns>/lang/zh_cn.json on the class path. */
    private static Map<String, String> loadLanguage() {
        // Only zh_cn files are loaded, with no en_us fallback beneath them, so a key missing from
        // them prints as the key itself.
        Map<String, String> map = new HashMap<>();
        ClassLoader cl = MutableComponent.class.getClassLoader();
        try {
            TreeSet<String> namespaces = new TreeSet<>();
            for (URL root : Collections.list(cl.getResources("assets"))) {
                if ("file".equals(root.getProtocol())) {
                    try (Stream<Path> dirs = Files.list(Path.of(root.toURI()))) {
                        dirs.forEach(d -> namespaces.add(d.getFileName().toString()));
                    }
                } else if (root.openConnection() instanceof JarURLConnection jar) {
                    jar.getJarFile().stream().map(e -> e.getName())
                            .filter(n -> n.matches("assets/[^/]+/lang/zh_cn\\.json"))
                            .forEach(n -> namespaces.add(n.split("/")[1]));
                }
            }
            for (String ns : namespaces) {
                // Namespaces are read in alphabetical order, so a key defined in two of them takes
                // the later namespace's text; in Minecraft the resource pack order decides.
                for (URL u : Collections.list(cl.getResources("assets/" + ns + "/lang/zh_cn.json"))) {
                    try (InputStreamReader r = new InputStreamReader(u.openStream(), StandardCharsets.UTF_8)) {
                        JsonObject o = JsonParser.parseReader(r).getAsJsonObject();
                        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                            map.put(e.getKey(), e.getValue().getAsString());
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot load language files", e);
        }
        return map;
    }
}
