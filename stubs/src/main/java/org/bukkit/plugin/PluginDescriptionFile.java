// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.plugin;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** What a plugin's plugin.yml declares. */
public class PluginDescriptionFile {
    private final String name;
    private final String main;
    private final String version;
    private final String description;
    private final String apiVersion;
    private final List<String> authors;
    private final List<String> depend;
    private final List<String> softDepend;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private final List<Permission> permissions = new ArrayList<>();

    /** Reads plugin.yml; name, main and version are required. */
    public PluginDescriptionFile(Reader reader) throws InvalidDescriptionException {
        Map<?, ?> map;
        try {
            Object root = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
            if (!(root instanceof Map<?, ?> m)) throw new InvalidDescriptionException("plugin.yml is not a map");
            map = m;
        } catch (RuntimeException e) {
            throw new InvalidDescriptionException("Invalid plugin.yml: " + e.getMessage());
        }
        name = required(map, "name").replace(' ', '_');
        if (!name.matches("[A-Za-z0-9_.-]+")) throw new InvalidDescriptionException("name '" + name + "' contains invalid characters.");
        // Bukkit rejects a main class inside the org.bukkit namespace; this stub accepts it.
        main = required(map, "main");
        version = required(map, "version");
        // Keys such as load, loadbefore, prefix and website are ignored here, unlike Bukkit, which
        // reads them.
        description = map.get("description") == null ? null : String.valueOf(map.get("description"));
        apiVersion = map.get("api-version") == null ? null : String.valueOf(map.get("api-version"));
        List<String> a = strings(map.get("authors"));
        if (map.get("author") != null) a.add(0, String.valueOf(map.get("author")));
        authors = Collections.unmodifiableList(a);
        depend = Collections.unmodifiableList(strings(map.get("depend")));
        softDepend = Collections.unmodifiableList(strings(map.get("softdepend")));
        if (map.get("commands") instanceof Map<?, ?> cmds) {
            for (Map.Entry<?, ?> e : cmds.entrySet()) {
                Map<String, Object> props = new LinkedHashMap<>();
                if (e.getValue() instanceof Map<?, ?> p) p.forEach((k, v) -> props.put(String.valueOf(k), v));
                commands.put(String.valueOf(e.getKey()), Collections.unmodifiableMap(props));
            }
        }
        if (map.get("permissions") instanceof Map<?, ?> perms) {
            PermissionDefault fallback = map.get("default-permission") == null ? Permission.DEFAULT_PERMISSION
                    : PermissionDefault.getByName(String.valueOf(map.get("default-permission")));
            for (Map.Entry<?, ?> e : perms.entrySet()) readPermission(String.valueOf(e.getKey()), e.getValue(), fallback);
        }
    }

    /** A node, and its children given as maps (declared in place) as permissions of their own. */
    private void readPermission(String node, Object value, PermissionDefault fallback) throws InvalidDescriptionException {
        Map<?, ?> props = value instanceof Map<?, ?> m ? m : Map.of();
        PermissionDefault def = fallback;
        if (props.get("default") != null) {
            def = PermissionDefault.getByName(String.valueOf(props.get("default")));
            if (def == null) throw new InvalidDescriptionException("'default' of " + node + " is not a valid value");
        }
        Map<String, Boolean> children = new LinkedHashMap<>();
        Object c = props.get("children");
        if (c instanceof List<?> list) {
            for (Object child : list) children.put(String.valueOf(child), true);
        } else if (c instanceof Map<?, ?> map) {
            for (Map.Entry<?, ?> e : map.entrySet()) {
                if (e.getValue() instanceof Boolean b) {
                    children.put(String.valueOf(e.getKey()), b);
                } else if (e.getValue() instanceof Map<?, ?>) {
                    readPermission(String.valueOf(e.getKey()), e.getValue(), def);
                    children.put(String.valueOf(e.getKey()), true);
                } else {
                    throw new InvalidDescriptionException("Child '" + e.getKey() + "' of " + node + " is not true, false or a map");
                }
            }
        }
        Object d = props.get("description");
        permissions.add(new Permission(node, d == null ? null : String.valueOf(d), def, children));
    }

    private static String required(Map<?, ?> map, String key) throws InvalidDescriptionException {
        Object v = map.get(key);
        if (v == null) throw new InvalidDescriptionException(key + " is not defined");
        return String.valueOf(v);
    }

    private static List<String> strings(Object o) {
        List<String> out = new ArrayList<>();
        if (o instanceof List<?> l) for (Object x : l) out.add(String.valueOf(x));
        else if (o != null) out.add(String.valueOf(o));
        return out;
    }

    public String getName() { return name; }
    public String getMain() { return main; }
    public String getVersion() { return version; }
    public String getFullName() { return name + " v" + version; }
    public String getDescription() { return description; }
    public String getAPIVersion() { return apiVersion; }
    public List<String> getAuthors() { return authors; }
    public List<String> getDepend() { return depend; }
    public List<String> getSoftDepend() { return softDepend; }
    /** Command name to its properties (description, usage, aliases, permission ...). */
    public Map<String, Map<String, Object>> getCommands() { return Collections.unmodifiableMap(commands); }
    public List<Permission> getPermissions() { return Collections.unmodifiableList(permissions); }
}
