package dev.prisma.ac.check.movement;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.PlayerData;

/**
 * The long-window deficit companion of {@link TimerCheck}: its own config branch, buffer and
 * reports, while the accounting lives in {@link TimerCheck}.
 */
public final class TimerDeficitCheck extends Check {

    public TimerDeficitCheck(PlayerData data) {
        super(data, "Movement", "timerdeficit");
    }

    /**
     * These accessors give TimerCheck this check's own enabled state, settings, buffer and reports
     * under "timerdeficit".
     */
    boolean active() { return isEnabled(); }

    double value(String key, double def) { return setting(key, def); }

    void report(String info) { fail(info); }
}
