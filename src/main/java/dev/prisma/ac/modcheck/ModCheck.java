/*
 * Per-player mod check that passes its own enabled state, numeric settings with a supplied
 * fallback, and failure reports straight through to the methods it inherits from Check.
 */
package dev.prisma.ac.modcheck;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.PlayerData;

/** Check per-player del mod-check: espone stato, impostazioni e segnalazione. */
public final class ModCheck extends Check {

    public ModCheck(PlayerData d) {
        super(d, "Client", "modcheck");
    }

    public boolean enabled() { return isEnabled(); }

    public double value(String key, double fallback) { return setting(key, fallback); }

    public void report(String info) { fail(info); }
}
