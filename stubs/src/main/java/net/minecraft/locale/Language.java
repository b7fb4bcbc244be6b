// Stand-in for the game and its loader (stubs/, see README): only what the mod calls.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import net.minecraft.network.chat.Component;

/** en_us translations from assets/&lt;namespace&gt;/lang/en_us.json on the classpath, namespace taken from the key. */
public final class Language {
    private static final Map<String, Map<String, String>> BY_NAMESPACE = new HashMap<>();

    private Language() {}

    public static String translate(String key, Object[] args) {
        String template = null;
        // The key is looked up only in the en_us files of namespaces named by one of its
        // dot-separated parts, unlike the game, which merges every loaded language file into one
        // table.
        for (String part : key.split("\\.")) {
            template = load(part).get(key);
            if (template != null) break;
        }
        if (template == null) return key;
        Object[] shown = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            shown[i] = args[i] instanceof Component c ? c.getString() : String.valueOf(args[i]);
        }
        // String.format reads every format specifier, while the game fills in only %s and %n$s.
        return String.format(Locale.ROOT, template, shown);
    }

    private static synchronized Map<String, String> load(String namespace) {
        return BY_NAMESPACE.computeIfAbsent(namespace, ns -> {
            Map<String, String> entries = new HashMap<>();
            if (!ns.matches("[a-z0-9_.-]+")) return entries;
            try (InputStream in = Language.class.getClassLoader().getResourceAsStream("assets/" + ns + "/lang/en_us.json")) {
                if (in == null) return entries;
                JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : root.entrySet()) entries.put(e.getKey(), e.getValue().getAsString());
            } catch (Exception e) {
                throw new IllegalStateException("Broken language file of " + ns, e);
            }
            return entries;
        });
    }
}
