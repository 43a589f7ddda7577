package dev.prisma.ac.staff;

import dev.prisma.ac.log.StaffAudit;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Audit facade for staff actions. The write logic lives in
 * {@link StaffAudit}: this class resolves the staff name and UUID
 * for the various callers.
 */
public final class Audit {

    /**
     * Only static helpers; no instances.
     */
    private Audit() {}

    /** Sender of a command + action. */
    public static void log(CommandSender sender, String action, String target, String detail) {
        // Non-player senders, such as the console, are logged with their sender name and a null
        // UUID.
        StaffAudit.log(sender.getName(),
                sender instanceof Player player ? player.getUniqueId() : null,
                action, target, detail);
    }

    /** Staff by name + action. Resolves the UUID if online. */
    public static void log(String staff, String action, String target, String detail) {
        // Exact name match only. Offline staff are logged with a null UUID, and a null name is
        // logged as "?".
        Player online = staff == null ? null : Bukkit.getPlayerExact(staff);
        StaffAudit.log(staff == null ? "?" : staff,
                online == null ? null : online.getUniqueId(),
                action, target, detail);
    }

    /** Staff by UUID + action: null means the console. */
    public static void log(UUID staff, String action, String target, String detail) {
        Player online = staff == null ? null : Bukkit.getPlayer(staff);
        // An offline staff member is logged under the UUID string in place of a name.
        String name = staff == null ? "CONSOLE" : online != null ? online.getName() : staff.toString();
        StaffAudit.log(name, staff, action, target, detail);
    }
}
