package dev.prisma.ac.check.packet;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.math.MathUtil;

import java.util.Arrays;

/**
 * Fake lag: compares the game reply time with the network round-trip measured on TCP. Over a window of
 * samples, a median excess of at least minExcessMs with a stable low quartile counts as suspicious;
 * enough suspicious windows in a row flag.
 */
public final class FakeLagCheck extends Check {

    private double[] excess = new double[0];
    private int filled;
    private double score;
    /**
     * Volatile so the getters see the last written values even when read from another thread.
     */
    private volatile double lastTcpMs = -1;
    private volatile double lastExcessMs = Double.NaN;

    public FakeLagCheck(PlayerData data) {
        super(data, "Packet", "fakelag");
    }

    /** Last sample: round-trip measured on TCP, and extra delay against the network. */
    public double getLastTcpMs() {
        return lastTcpMs;
    }

    public double getLastExcessMs() {
        return lastExcessMs;
    }

    public void onSample(double tcpMs, double ppingMs) {
        lastTcpMs = tcpMs;
        if (tcpMs <= 0 || ppingMs < 0 || !isEnabled() || data.isBedrockClient()) {
            // NaN marks a sample that gave no usable excess.
            lastExcessMs = Double.NaN;
            return;
        }
        // Without working transactions the difference measures nothing.
        if (!data.getTransactions().isWorking()) {
            lastExcessMs = Double.NaN;
            return;
        }
        // Example: 180 ms game reply against 60 ms TCP gives 120 ms excess.
        double excess = ppingMs - tcpMs;
        lastExcessMs = excess;

        int window = Math.max(10, (int) setting("window", 30));
        // A change of the window setting discards the samples already collected.
        if (this.excess.length != window) {
            this.excess = new double[window];
            filled = 0;
        }
        this.excess[filled++] = excess;
        if (filled < window) return;
        // Windows do not overlap: the next window starts empty.
        filled = 0;

        // Median and low quartile, so single slow replies do not decide the window.
        double[] sorted = this.excess.clone();
        Arrays.sort(sorted);
        // With a window of 30, the median is sorted[15] and the low quartile is sorted[7].
        double median = sorted[sorted.length / 2];
        double quarter = sorted[sorted.length / 4];

        double min = setting("minExcessMs", 100);
        // With the defaults, a window is suspicious when the median is at least 100 ms and the low
        // quartile at least 70 ms.
        boolean suspect = median >= min && quarter >= min * setting("stableRatio", 0.7);

        data.debug(Lang.t("&7fakelag finestra: in piu' mediana ", "&7fakelag window: median excess ")
                + MathUtil.round(median, 0) + Lang.t(" ms, quarto basso ", " ms, low quartile ")
                + MathUtil.round(quarter, 0) + Lang.t(" ms (rete ", " ms (network ") + MathUtil.round(tcpMs, 0)
                + " ms)");
        if (suspect) {
            score += 1;
            // With maxBuffer 2, the third suspicious window flags, and each clean window takes
            // decay 1 off the score.
            if (score > setting("maxBuffer", 2)) {
                score = 0.0;
                fail(Lang.t("risposte ", "replies ") + Math.round(median)
                        + Lang.t(" ms piu' lente della rete per ", " ms slower than the network for ") + window
                        + Lang.t(" s (rete ", " s (network ") + Math.round(tcpMs)
                        + Lang.t(" ms, gioco ", " ms, game ") + Math.round(tcpMs + median)
                        + Lang.t(" ms): fake lag, oppure VPN/proxy/satellite sulla sua linea",
                        " ms): fake lag, or VPN/proxy/satellite on their connection"));
            }
        } else {
            score = Math.max(0.0d, score - setting("decay", 1));
        }
    }
}
