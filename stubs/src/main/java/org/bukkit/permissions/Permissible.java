// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.permissions;

import org.bukkit.plugin.Plugin;

/** Something that has permissions: operator status plus attachments. */
public interface Permissible {
    boolean isOp();

    boolean hasPermission(String name);

    PermissionAttachment addAttachment(Plugin plugin, String name, boolean value);

    void removeAttachment(PermissionAttachment attachment);
}
