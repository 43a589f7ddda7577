// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A section held in memory: ordered keys, values, child sections and the comments of each key. */
public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final Map<String, List<String>> comments = new LinkedHashMap<>();
    private final Map<String, List<String>> inlineComments = new LinkedHashMap<>();
    private final Configuration root;
    private final String fullPath;

    /** For the root itself, which is its own root. */
    protected MemorySection() {
        this.root = (Configuration) this;
        this.fullPath = "";
    }

    protected MemorySection(Configuration root, String fullPath) {
        this.root = root;
        this.fullPath = fullPath;
    }

    public String getCurrentPath() { return fullPath; }

    private String child(String path) { return fullPath.isEmpty() ? path : fullPath + "." + path; }

    /** The section holding the last part of the path, created on the way if asked; else null. */
    private MemorySection parentOf(String path, boolean create) {
        MemorySection s = this;
        int dot;
        // Paths always split on '.', whereas Bukkit splits on the path separator set in the root's
        // options, which can be changed.
        while ((dot = path.indexOf('.')) >= 0) {
            String key = path.substring(0, dot);
            Object next = s.map.get(key);
            if (!(next instanceof MemorySection)) {
                if (!create) return null;
                next = new MemorySection(root, s.child(key));
                s.map.put(key, next);
            }
            s = (MemorySection) next;
            path = path.substring(dot + 1);
        }
        return s;
    }

    private static String last(String path) { return path.substring(path.lastIndexOf('.') + 1); }

    private Object defaultOf(String path) {
        Configuration defaults = root.getDefaults();
        return defaults == null || defaults == root ? null : defaults.get(child(path));
    }

    @Override public Set<String> getKeys(boolean deep) {
        Set<String> out = new LinkedHashSet<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            out.add(e.getKey());
            if (deep && e.getValue() instanceof MemorySection s) {
                for (String k : s.getKeys(true)) out.add(e.getKey() + "." + k);
            }
        }
        return out;
    }

    @Override public boolean contains(String path) { return get(path) != null; }
    @Override public boolean isSet(String path) { return get(path, null) != null; }

    @Override public Object get(String path) { return get(path, defaultOf(path)); }

    @Override public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        MemorySection s = parentOf(path, false);
        Object v = s == null ? null : s.map.get(last(path));
        return v == null ? def : v;
    }

    @Override public void set(String path, Object value) {
        if (value == null) {
            MemorySection s = parentOf(path, false);
            if (s != null) {
                String key = last(path);
                s.map.remove(key);
                s.comments.remove(key);
                s.inlineComments.remove(key);
            }
            return;
        }
        if (value instanceof ConfigurationSection section) value = toMap(section);
        // A Map, or a section copied through toMap, becomes a new child section here. Bukkit
        // stores a Map value unchanged, so getConfigurationSection gives null for that path there.
        if (value instanceof Map<?, ?> m) {
            createSection(path, m);
            return;
        }
        // An empty path is not rejected here and ends up as a key of this section. Bukkit throws
        // IllegalArgumentException for an empty path in set and createSection.
        parentOf(path, true).map.put(last(path), value);
    }

    @Override public ConfigurationSection createSection(String path) {
        MemorySection parent = parentOf(path, true);
        String key = last(path);
        MemorySection s = new MemorySection(root, parent.child(key));
        parent.map.put(key, s);
        return s;
    }

    @Override public ConfigurationSection createSection(String path, Map<?, ?> values) {
        ConfigurationSection s = createSection(path);
        for (Map.Entry<?, ?> e : values.entrySet()) {
            if (e.getValue() != null) s.set(String.valueOf(e.getKey()), e.getValue());
        }
        return s;
    }

    private static Map<String, Object> toMap(ConfigurationSection section) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String key : section.getKeys(false)) {
            Object v = section.get(key, null);
            out.put(key, v instanceof ConfigurationSection s ? toMap(s) : v);
        }
        return out;
    }

    @Override public String getString(String path) {
        Object v = get(path);
        return v == null || v instanceof ConfigurationSection ? null : v.toString();
    }
    @Override public String getString(String path, String def) {
        Object v = get(path, def);
        return v == null || v instanceof ConfigurationSection ? def : v.toString();
    }
    @Override public int getInt(String path) { return get(path) instanceof Number n ? n.intValue() : 0; }
    @Override public int getInt(String path, int def) { return get(path, def) instanceof Number n ? n.intValue() : def; }
    @Override public boolean getBoolean(String path) { return get(path) instanceof Boolean b && b; }
    @Override public boolean getBoolean(String path, boolean def) { return get(path, def) instanceof Boolean b ? b : def; }
    @Override public double getDouble(String path) { return get(path) instanceof Number n ? n.doubleValue() : 0; }
    @Override public double getDouble(String path, double def) { return get(path, def) instanceof Number n ? n.doubleValue() : def; }
    @Override public long getLong(String path) { return get(path) instanceof Number n ? n.longValue() : 0; }
    @Override public long getLong(String path, long def) { return get(path, def) instanceof Number n ? n.longValue() : def; }
    @Override public List<?> getList(String path) { return get(path) instanceof List<?> l ? l : null; }
    @Override public List<?> getList(String path, List<?> def) { return get(path, def) instanceof List<?> l ? l : def; }

    @Override public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list == null) return out;
        for (Object o : list) {
            if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) {
                out.add(String.valueOf(o));
            }
        }
        return out;
    }

    @Override public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list == null) return out;
        for (Object o : list) if (o instanceof Map<?, ?> m) out.add(m);
        return out;
    }

    @Override public boolean isString(String path) { return get(path) instanceof String; }
    @Override public boolean isInt(String path) { return get(path) instanceof Integer; }
    @Override public boolean isLong(String path) { return get(path) instanceof Long; }
    @Override public boolean isDouble(String path) { return get(path) instanceof Double; }
    @Override public boolean isBoolean(String path) { return get(path) instanceof Boolean; }
    @Override public boolean isList(String path) { return get(path) instanceof List; }
    @Override public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }

    /** This config's own section, or else the defaults' section at the same path. */
    @Override public ConfigurationSection getConfigurationSection(String path) {
        // When only the defaults hold a section at path, this returns the defaults' own section
        // object. Bukkit instead creates an empty section at path in this configuration and
        // returns that.
        return get(path) instanceof ConfigurationSection s ? s : null;
    }

    @Override public List<String> getComments(String path) { return commentsOf(path, true); }
    @Override public List<String> getInlineComments(String path) { return commentsOf(path, false); }

    private List<String> commentsOf(String path, boolean block) {
        MemorySection s = parentOf(path, false);
        List<String> c = s == null ? null : (block ? s.comments : s.inlineComments).get(last(path));
        return c == null ? Collections.emptyList() : Collections.unmodifiableList(c);
    }

    @Override public void setComments(String path, List<String> lines) { putComments(path, lines, true); }
    @Override public void setInlineComments(String path, List<String> lines) { putComments(path, lines, false); }

    private void putComments(String path, List<String> lines, boolean block) {
        MemorySection s = parentOf(path, false);
        if (s == null || !s.map.containsKey(last(path))) return;
        Map<String, List<String>> target = block ? s.comments : s.inlineComments;
        if (lines == null || lines.isEmpty()) target.remove(last(path));
        else target.put(last(path), new ArrayList<>(lines));
    }

    @Override public String toString() { return getClass().getSimpleName() + "[path='" + fullPath + "']"; }
}
