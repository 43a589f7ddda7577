package dev.prisma.ac.staff.test;

import dev.prisma.ac.PrismaPlugin;

import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * Una prova attiva su un giocatore. Viene avanzata una volta al tick;
 * quando ritorna true ha finito.
 */
abstract class ActiveTest {

    /**
     * The plugin reference is shared so that subclasses can reach the staff alert service through
     * report.
     */
    protected final PrismaPlugin plugin;
    protected final Player target;
    /** Chi ha lanciato la prova, null se automatica. */
    protected final UUID staff;
    protected final boolean automatic;
    protected final long startedAt;

    /** Qualcosa ha danneggiato il bersaglio mentre la prova era in corso. */
    protected boolean disturbed;

    ActiveTest(PrismaPlugin plugin, Player target, UUID staff, boolean automatic) {
        this.plugin = plugin;
        this.target = target;
        this.staff = staff;
        this.automatic = automatic;
        // This is wall-clock time taken at construction. The now passed to tick comes from
        // Clock.millis() instead.
        this.startedAt = System.currentTimeMillis();
    }

    abstract String name();

    /** Un passo. Ritorna true quando la prova e' conclusa. */
    abstract boolean tick(long now);

    /** Fermata della prova, con il motivo. */
    abstract void abort(String reason);

    /**
     * Chiamato quando un colpo sta per uccidere il bersaglio. Se ritorna true
     * la prova si ferma subito (il totem e' tornato in mano).
     */
    boolean onLethalDamage() {
        // By default the test keeps running and the lethal hit is left alone.
        return false;
    }

    protected void report(String message) {
        // A test with no staff author is reported as automatic even if the automatic flag is
        // false.
        plugin.getStaff().getAlerts().report(
                staff, automatic || staff == null, message);
    }
}
