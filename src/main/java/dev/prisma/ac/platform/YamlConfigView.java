package dev.prisma.ac.platform;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Un file YAML letto senza Bukkit (testi della GUI, model.yml), per percorsi con i punti.
 * Solo lettura: si carica una volta e non cambia piu'.
 */
public final class YamlConfigView implements ConfigView {

    private final Map<String, Object> root;

    private YamlConfigView(Map<String, Object> root) {
        this.root = root;
    }

    public static YamlConfigView empty() {
        return new YamlConfigView(Collections.emptyMap());
    }

    /** Legge il YAML; un file rotto lancia un'eccezione, uno vuoto da' una vista vuota. */
    public static YamlConfigView load(Reader reader) {
        // SafeConstructor builds only plain maps, lists and scalars, never arbitrary classes.
        Object data = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
        if (data == null) return empty();
        if (!(data instanceof Map<?, ?> map)) throw new IllegalArgumentException("YAML root is not a map");
        return new YamlConfigView(tree(map));
    }

    /** Keys become strings ("1:" and "true:" are keys too), nested maps the same. */
    private static Map<String, Object> tree(Map<?, ?> map) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : map.entrySet()) {
            Object v = e.getValue();
            out.put(String.valueOf(e.getKey()), v instanceof Map<?, ?> child ? tree(child) : v);
        }
        return Collections.unmodifiableMap(out);
    }

    private Object get(String path) {
        Object at = root;
        for (String part : path.split("\\.")) {
            if (!(at instanceof Map<?, ?> map)) return null;
            at = map.get(part);
        }
        return at;
    }

    @Override
    public boolean isSet(String path) {
        return get(path) != null;
    }

    @Override
    public String getString(String path, String fallback) {
        Object v = get(path);
        return v == null || v instanceof Map ? fallback : String.valueOf(v);
    }

    @Override
    public boolean getBoolean(String path, boolean fallback) {
        return get(path) instanceof Boolean b ? b : fallback;
    }

    @Override
    public int getInt(String path, int fallback) {
        return get(path) instanceof Number n ? n.intValue() : fallback;
    }

    @Override
    public long getLong(String path, long fallback) {
        return get(path) instanceof Number n ? n.longValue() : fallback;
    }

    @Override
    public double getDouble(String path, double fallback) {
        return get(path) instanceof Number n ? n.doubleValue() : fallback;
    }

    @Override
    public boolean isNumber(String path) {
        return get(path) instanceof Number;
    }

    @Override
    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        // Scalars (numbers too, as in model.yml's weights) become text; nested maps and lists
        // are skipped.
        if (get(path) instanceof List<?> list) {
            for (Object v : list) {
                if (v instanceof String || v instanceof Number || v instanceof Boolean || v instanceof Character) {
                    out.add(String.valueOf(v));
                }
            }
        }
        return out;
    }

    @Override
    public ConfigView section(String path) {
        // Leaves and missing paths give null, which isSection relies on.
        return get(path) instanceof Map<?, ?> map ? new YamlConfigView(castTree(map)) : null;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castTree(Map<?, ?> map) {
        return (Map<String, Object>) map;
    }

    @Override
    public Set<String> keys() {
        return root.keySet();
    }
}
