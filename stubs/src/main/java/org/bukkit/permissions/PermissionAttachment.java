// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.permissions;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.plugin.Plugin;

/** Permissions a plugin set on one permissible. */
public class PermissionAttachment {
    private final Plugin plugin;
    private final Permissible permissible;
    private final Map<String, Boolean> permissions = new LinkedHashMap<>();
    private int changes;

    public PermissionAttachment(Plugin plugin, Permissible permissible) {
        this.plugin = plugin;
        this.permissible = permissible;
    }

    public Plugin getPlugin() { return plugin; }
    public Permissible getPermissible() { return permissible; }
    public Map<String, Boolean> getPermissions() { return Collections.unmodifiableMap(permissions); }

    public void setPermission(String name, boolean value) {
        permissions.put(name.toLowerCase(Locale.ROOT), value);
        // This only counts the change. Bukkit's attachment recalculates its permissible's
        // permissions at once, while here the holder sees the new count on its next query.
        changes++;
    }

    public void unsetPermission(String name) {
        permissions.remove(name.toLowerCase(Locale.ROOT));
        changes++;
    }

    /** Counts changes, so the holder knows when to recompute. */
    int changes() { return changes; }

    public boolean remove() {
        try {
            permissible.removeAttachment(this);
            return true;
        } catch (IllegalArgumentException notAttached) {
            return false;
        }
    }
}
