package dev.prisma.ac.staff;

import dev.prisma.ac.PrismaPlugin;
import dev.prisma.ac.gui.Lang;

import java.util.concurrent.TimeUnit;

import org.bukkit.BanEntry;
import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

/**
 * Listener that replaces the ban kick message with the styled ban screen.
 *
 * <p>The ban entry's source tells where the ban came from: ours start with
 * "PrismaAC", optionally followed by ":STAFF". At pre-login we look up the
 * connecting name: if we find one of ours, we replace the native kick message
 * with the ban screen, with duration and how much is left. Other bans are
 * recognized by the different source and remain as Bukkit shows them.
 * A failure in our code returns null: the native message stays.</p>
 *
 * <p>The lookup runs on the main thread with a short wait; missing the
 * deadline lets the native message pass.</p>
 */
public final class BanScreenListener implements Listener {

    /** Max wait for the main thread. */
    private static final long WAIT_SECONDS = 3L;

    private final PrismaPlugin plugin;

    public BanScreenListener(PrismaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * HIGH runs after LOW and NORMAL handlers, so their denial is seen; HIGHEST and MONITOR
     * handlers run later and can still change the result.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        // Someone else already denied: don't overwrite.
        if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) return;
        String name = event.getName();
        // Already on the main thread, waiting for a main-thread task would block until the
        // timeout, so the lookup runs directly.
        String screen = Bukkit.isPrimaryThread() ? screenFor(name) : onMainThread(name);
        if (screen != null) {
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, screen);
        }
    }

    /**
     * Executes the lookup on the main thread and waits for the result:
     * null if it doesn't arrive within the deadline or fails.
     */
    private String onMainThread(String name) {
        try {
            return Bukkit.getScheduler()
                    .callSyncMethod(plugin, () -> screenFor(name))
                    .get(WAIT_SECONDS, TimeUnit.SECONDS);
        } catch (Exception error) {
            // A timeout, an interruption or a failed lookup all give null, and the native kick
            // message stays.
            return null;
        }
    }

    /**
     * Builds the styled screen for a ban applied by Prisma: null if
     * there's no active entry, the source is foreign or the lookup failed.
     */
    private String screenFor(String name) {
        try {
            BanEntry<?> entry = plugin.getStaff().getPunishments().activeBan(name);
            if (entry == null || entry.getSource() == null
                    || !entry.getSource().startsWith("PrismaAC")) {
                return null;
            }
            String source = entry.getSource();
            // "PrismaAC:STAFF" -> "STAFF", "PrismaAC" alone -> generic name.
            String staff = source.contains(":")
                    ? source.substring(source.indexOf(':') + 1) : "PrismaAC";
            java.util.Date date = entry.getExpiration();
            // A ban with no expiration is shown as permanent.
            long expires = date == null ? 0 : date.getTime();
            // Floored at one minute: 20 s left, or an expiry already past, shows 60000 ms rather
            // than 0 or a negative duration.
            long left = expires == 0 ? 0 : Math.max(60_000, expires - System.currentTimeMillis());
            String duration = expires == 0
                    ? Lang.t("permanente", "permanent")
                    : Lang.english() ? Text.formatDuration(left) + " left" : "ancora " + Text.formatDuration(left);
            return plugin.getStaff().getPunishments().banScreen(
                    entry.getReason() == null ? "" : entry.getReason(), duration, expires, staff);
        } catch (RuntimeException error) {
            return null;
        }
    }
}
