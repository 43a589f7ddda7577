/*
 * Static entry point for other plugins, letting them exempt players from checks, query exemption
 * and total violation level, and list check names. Each call finds the player's data through the
 * running plugin instance and returns a neutral answer when the plugin or the player's data is
 * missing. Exemptions go to the player's check gate with the current clock time. When auditing is
 * on, they are logged under the name of the calling plugin, found by walking the call stack.
 */
package dev.prisma.ac.api;

import dev.prisma.ac.PrismaPlugin;
import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.CheckGate;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.log.StaffAudit;
import dev.prisma.ac.util.Clock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class PrismaAPI {

    private PrismaAPI() {}

    public static boolean isAvailable() {
        PrismaPlugin plugin = PrismaPlugin.getInstance();
        return plugin != null && plugin.isEnabled();
    }

    public static boolean exempt(Player player, String checkOrCategory, long millis) {
        PlayerData data = data(player);
        // No data means nothing was exempted, so the caller sees false.
        if (data == null) return false;
        data.getGate().exempt(checkOrCategory, millis, Clock.millis());
        StaffAudit audit = StaffAudit.get();
        // The exemption has already been applied; auditing only decides whether it is also logged.
        if (audit != null && audit.isEnabled()) StaffAudit.apiExempt(caller(), player.getName(), checkOrCategory, millis);
        return true;
    }

    /**
     * Caches the owning plugin's name for each class; getProvidingPlugin throws for classes not
     * loaded by a plugin, and those are recorded as "?".
     */
    private static final ClassValue<String> PLUGIN_OF = new ClassValue<>() {
        @Override protected String computeValue(Class<?> type) {
            try {
                return JavaPlugin.getProvidingPlugin(type).getName();
            } catch (RuntimeException notAPlugin) {
                return "?";
            }
        }
    };

    private static String caller() {
        // RETAIN_CLASS_REFERENCE is needed for getDeclaringClass, which throws without it. The
        // first frame outside this plugin's own package is taken as the caller.
        Class<?> type = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
                .walk(frames -> (Class) frames.map(StackWalker.StackFrame::getDeclaringClass)
                        .filter(c -> !c.getName().startsWith("dev.prisma.ac."))
                        .findFirst().orElse(null));
        // If every frame belongs to this plugin, the call is attributed to PrismaAC itself.
        return type == null ? "PrismaAC" : PLUGIN_OF.get(type);
    }

    public static boolean exempt(Player player, long millis) {
        return exempt(player, "*", millis);
    }

    public static void unexempt(Player player, String checkOrCategory) {
        PlayerData data = data(player);
        if (data != null) data.getGate().unexempt(checkOrCategory);
    }

    public static boolean isExempt(Player player, String check) {
        PlayerData data = data(player);
        // Without data the player is reported as exempt, since no check runs for them.
        if (data == null) return true;
        String name = CheckGate.key(check);
        String category = "";
        for (Check c : data.getChecks()) {
            // The category stays empty if no check of this player has the given name.
            if (c.getName().equals(name)) { category = c.getCategory(); break; }
        }
        return data.getGate().blocks(name, category, Clock.millis());
    }

    public static double getViolationLevel(Player player) {
        PlayerData data = data(player);
        return data == null ? 0 : data.getTotalVl();
    }

    public static List<String> getCheckNames() {
        PrismaPlugin plugin = PrismaPlugin.getInstance();
        if (plugin == null || plugin.getStaff() == null) return Collections.emptyList();
        List<String> names = new ArrayList<>();
        plugin.getStaff().getEditor().getChecks().forEach(info -> names.add(info.name()));
        return names;
    }

    private static PlayerData data(Player player) {
        PrismaPlugin plugin = PrismaPlugin.getInstance();
        return plugin == null || player == null ? null : plugin.getDataManager().get(player.getUniqueId());
    }
}
