// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.permissions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

/**
 * The permission logic a player or the console delegates to. A node's value comes from the
 * attachments (later ones win), else from the declared default for an operator or not; children of
 * a granted node follow it (a false child is inverted), for defaults and attachments alike.
 */
public class PermissibleBase {
    private final Permissible owner;
    private final BooleanSupplier op;
    private final List<PermissionAttachment> attachments = new ArrayList<>();
    private Map<String, Boolean> effective = new HashMap<>();
    private String stamp = "";

    public PermissibleBase(Permissible owner, BooleanSupplier op) {
        this.owner = owner;
        this.op = op;
    }

    public synchronized boolean isPermissionSet(String name) {
        return recalculate().containsKey(name.toLowerCase(Locale.ROOT));
    }

    public synchronized boolean hasPermission(String name) {
        String node = name.toLowerCase(Locale.ROOT);
        Boolean set = recalculate().get(node);
        if (set != null) return set;
        PluginManager pm = manager();
        Permission declared = pm == null ? null : pm.getPermission(node);
        return (declared == null ? Permission.DEFAULT_PERMISSION : declared.getDefault()).getValue(op.getAsBoolean());
    }

    public synchronized PermissionAttachment addAttachment(Plugin plugin, String name, boolean value) {
        // Bukkit throws IllegalArgumentException here when the plugin is disabled; this stub
        // attaches regardless.
        PermissionAttachment a = new PermissionAttachment(plugin, owner);
        a.setPermission(name, value);
        attachments.add(a);
        return a;
    }

    public synchronized void removeAttachment(PermissionAttachment attachment) {
        if (!attachments.remove(attachment)) throw new IllegalArgumentException("Given attachment is not part of Permissible object " + owner);
    }

    private static PluginManager manager() {
        return Bukkit.getServer() == null ? null : Bukkit.getPluginManager();
    }

    /** The nodes set by defaults and attachments, recomputed when anything they depend on changed. */
    private Map<String, Boolean> recalculate() {
        PluginManager pm = manager();
        boolean isOp = op.getAsBoolean();
        // Bukkit recomputes only when recalculatePermissions runs. This stub instead checks, on
        // every query, a stamp made of the op status, the manager's change count and each
        // attachment's change count.
        StringBuilder now = new StringBuilder().append(isOp).append('/').append(pm == null ? 0 : pm.permissionChanges());
        for (PermissionAttachment a : attachments) now.append('/').append(System.identityHashCode(a)).append(':').append(a.changes());
        if (now.toString().equals(stamp)) return effective;
        Map<String, Boolean> out = new HashMap<>();
        if (pm != null) {
            // Nodes on by default first, then their children, so a parent's child entry wins
            // over the child's own default.
            List<Permission> on = new ArrayList<>();
            for (Permission p : pm.getPermissions()) if (p.getDefault().getValue(isOp)) on.add(p);
            for (Permission p : on) out.put(p.getName(), true);
            for (Permission p : on) {
                for (Map.Entry<String, Boolean> child : p.getChildren().entrySet()) grant(out, pm, child.getKey(), child.getValue(), 1);
            }
        }
        for (PermissionAttachment a : attachments) {
            for (Map.Entry<String, Boolean> e : a.getPermissions().entrySet()) grant(out, pm, e.getKey(), e.getValue(), 0);
        }
        effective = out;
        stamp = now.toString();
        return out;
    }

    private static void grant(Map<String, Boolean> out, PluginManager pm, String node, boolean value, int depth) {
        out.put(node, value);
        Permission p = pm == null || depth > 32 ? null : pm.getPermission(node);
        if (p == null) return;
        for (Map.Entry<String, Boolean> child : p.getChildren().entrySet()) {
            grant(out, pm, child.getKey(), child.getValue() == value, depth + 1);
        }
    }
}
