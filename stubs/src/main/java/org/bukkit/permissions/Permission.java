// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.permissions;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** A declared permission node: its default and the children it grants (true) or denies (false). */
public class Permission {
    /** The default of a node nobody declared. */
    public static final PermissionDefault DEFAULT_PERMISSION = PermissionDefault.OP;

    private final String name;
    private final String description;
    private final PermissionDefault defaultValue;
    private final Map<String, Boolean> children = new LinkedHashMap<>();

    public Permission(String name, String description, PermissionDefault defaultValue, Map<String, Boolean> children) {
        this.name = name.toLowerCase(Locale.ROOT);
        this.description = description == null ? "" : description;
        this.defaultValue = defaultValue == null ? DEFAULT_PERMISSION : defaultValue;
        if (children != null) {
            children.forEach((k, v) -> this.children.put(k.toLowerCase(Locale.ROOT), v));
        }
    }

    public String getName() { return name; }
    public String getDescription() { return description; }
    public PermissionDefault getDefault() { return defaultValue; }
    public Map<String, Boolean> getChildren() { return Collections.unmodifiableMap(children); }
}
