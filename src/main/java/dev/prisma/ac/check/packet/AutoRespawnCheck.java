package dev.prisma.ac.check.packet;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.util.Clock;

/**
 * Autorespawn: a respawn request arriving sooner than the configured delay after death is
 * suspicious, since the death-screen buttons stay disabled for a while.
 */
public final class AutoRespawnCheck extends Check {

    private volatile long deathAt;
    private volatile boolean immediate;

    public AutoRespawnCheck(PlayerData data) {
        super(data, "Packet", "autorespawn");
    }

    /** Immediate respawns have no death screen to delay. */
    public void onDeath(boolean immediateRespawn) {
        this.deathAt = Clock.millis();
        this.immediate = immediateRespawn;
    }

    public void onRespawnRequest() {
        long died = this.deathAt;
        // Clearing this on every request means only the first request after a death is judged. A
        // request with no recorded death is skipped.
        this.deathAt = 0;
        if (!isEnabled() || died == 0 || this.immediate) return;
        // Bedrock clients are not judged.
        if (data.isBedrockClient()) return;
        long since = Clock.millis() - died;
        // Respawns long after death are ignored.
        if (since > 60_000) return;
        long min = (long) setting("minMs", 700);
        // With the defaults, an early respawn adds 1 against maxBuffer 0.5. A respawn after 700 ms
        // or more removes the reward of 0.5.
        if (since < min) {
            increaseBuffer(1, setting("maxBuffer", 0.5), Lang.t("rinasce ", "respawns ") + since + Lang.t(" ms dopo la morte (i pulsanti", " ms after death (the buttons")
                    + Lang.t(" della schermata di morte restano spenti per 1000 ms)", " of the death screen stay disabled for 1000 ms)"));
        } else {
            decreaseBuffer(setting("reward", 0.5));
        }
    }
}
