package dev.prisma.ac.check.aim;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.data.RotationUpdate;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.math.MathUtil;
import dev.prisma.ac.ml.rnn.RnnModel;
import dev.prisma.ac.ml.rnn.RnnService;
import dev.prisma.ac.platform.Platform;
import dev.prisma.ac.util.Clock;

import java.util.function.DoubleConsumer;

/**
 * Collects rotation deltas over whole windows in combat and scores them off-thread. It fails only
 * when enough of the latest window scores pass the threshold.
 */
public final class AimRnnCheck extends Check {

    // delta di yaw e pitch della finestra in corso
    private double[] yaw = new double[150];
    private double[] pitch = new double[150];
    private int size;
    // probabilità delle ultime finestre: una sola oltre soglia non basta.
    private final double[] history = new double[8];
    private int historyCount;
    private int historyNext;
    public static volatile DoubleConsumer testProbabilities;

    public AimRnnCheck(PlayerData data) {
        super(data, "Aim", "rnn");
    }

    @Override
    public void onRotation(RotationUpdate update) {
        if (!isEnabled()) return;
        if (!data.isInCombat((long) setting("combatWindow", 3000))) {
            size = 0;
            return;
        }

        // cinematico, virata del server o veicolo rompono la continuità della finestra.
        if (data.getCinematic().isCinematic() || data.viewTurnedByServer() || data.isInVehicle()) {
            size = 0;
            return;
        }

        RnnModel model = RnnService.model();
        if (model == null) return; // niente modello: check spento finché non c'è

        // The window is clamped to 40..600, so a setting of 1000 gives 600.
        int window = (int) Math.max(40, Math.min(600, setting("window", 150)));
        // A size change drops the partial window collected so far.
        if (yaw.length != window) { // la taglia della finestra è cambiata
            yaw = new double[window];
            pitch = new double[window];
            size = 0;
        }

        yaw[size] = update.getDeltaYaw();
        pitch[size] = update.getDeltaPitch();
        if (++size < window) return;
        size = 0;

        // The task runs later while the arrays refill from index 0, so it needs its own copies.
        double[] y = yaw.clone();
        double[] p = pitch.clone();
        // finestra non normalizzabile: niente giudizio
        if (!RnnModel.normalize(y, p, setting("speedNorm", 0.0))) return;

        // The model is captured here, so the threshold used in judge comes from the same model
        // that scored the window.
        RnnService.submit(() -> judge(model, model.probability(y, p)));
    }

    // synchronized: chiamato in modo asincrono dai task inviati a RnnService
    synchronized void judge(RnnModel model, double p) {
        DoubleConsumer probe = testProbabilities;
        if (probe != null) probe.accept(p);

        // piattaforma non più in esecuzione: niente verdetti
        Platform platform = Platform.get();
        if (platform != null && !platform.isRunning()) return;

        double custom = setting("threshold", 0.6);
        // A threshold of 0 or below falls back to the model's own threshold.
        double threshold = custom > 0 ? custom : model.getThreshold();
        // tra le ultime finestre quante erano sopra soglia
        int size = (int) Math.max(1, Math.min(history.length, setting("history", 2)));
        int hits = (int) Math.max(1, Math.min(size, setting("needed", 2)));
        history[historyNext] = p;
        historyNext = (historyNext + 1) % history.length;
        historyCount = Math.min(historyCount + 1, history.length);

        int over = 0;
        int limit = Math.min(size, historyCount);
        for (int i = 1; i <= limit; i++) {
            // i=1 is the probability written just above, and higher i walks back to older entries.
            double q = history[(historyNext - i + history.length) % history.length];
            if (q > threshold) over++;
        }
        data.debug("&7rnn p=" + MathUtil.round(p, 3) + Lang.t(" sopra soglia ", " above threshold ") + over + "/" + limit);

        if (over < hits) return;

        // senza standalone serve un altro flag di mira recente
        boolean standalone = setting("standalone", 1) >= 0.5;
        long alone = Clock.millis() - data.getLastAimFlag();
        // A last aim flag of 0 counts as no other aim flag at all.
        if (!standalone && (data.getLastAimFlag() == 0 || alone > (long) setting("corroborateMs", 60_000))) {
            data.debug("&7rnn: " + over + "/" + limit + Lang.t(" sopra soglia, ma nessun altro check di mira: non segnala", " above threshold, but no other aim check: not flagging"));
            return;
        }

        // dopo un flag la storia riparte da zero
        historyCount = 0;
        fail("p=" + MathUtil.round(p, 3) + " " + over + "/" + limit + Lang.t(" finestre sopra ", " windows above ")
            + MathUtil.round(threshold, 3) + Lang.t(" (rete MX)", " (MX network)"));
    }

}
